package com.raltafen.clm.cnam.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Checked base of the CNAM exceptions: error code, detail code and label from the web service
 * fault, and the raw request / response text of the failed call.
 */
public class CNAMException extends Exception {

    private static final long serialVersionUID = 2687411234592330841L;

    private String errorCode;

    private String detailCode;

    private String detailLabel;

    private String logIn;

    private String logOut;

    public CNAMException(String message) {
        super(message);
    }

    public CNAMException(String message, Throwable cause) {
        super(message, cause);
    }

    public CNAMException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The bundle's label for the code with the params put in; a code the bundle lacks gives the
     * code itself.
     */
    public static String getErrorLabel(ResourceBundle bundle, String code, String... params) {
        try {
            return MessageFormat.format(bundle.getString(code), (Object[]) params);
        } catch (MissingResourceException | NullPointerException e) {
            return code;
        }
    }

    public CNAMException withDetailCode(String detailCode) {
        this.detailCode = detailCode;
        return this;
    }

    public CNAMException withDetailLabel(String detailLabel) {
        this.detailLabel = detailLabel;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(String detailCode) {
        this.detailCode = detailCode;
    }

    public String getDetailLabel() {
        return detailLabel;
    }

    public void setDetailLabel(String detailLabel) {
        this.detailLabel = detailLabel;
    }

    public String getLogIn() {
        return logIn;
    }

    public void setLogIn(String logIn) {
        this.logIn = logIn;
    }

    public String getLogOut() {
        return logOut;
    }

    public void setLogOut(String logOut) {
        this.logOut = logOut;
    }
}
