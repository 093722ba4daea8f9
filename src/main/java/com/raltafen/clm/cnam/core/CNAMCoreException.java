/*
 * Checked exception whose message is the label for the code in the French bundle, filled with
 * params. The code itself is kept through setErrorCode.
 */
package com.raltafen.clm.cnam.core;

import java.util.Locale;
import java.util.ResourceBundle;

public class CNAMCoreException extends CNAMException {

    private static final long serialVersionUID = -7323838127623632857L;

    /**
     * Also read by CNAMCoreRuntimeException.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
            "com.raltafen.clm.cnam.core.i18n.exception", Locale.FRENCH);

    public CNAMCoreException(String code, String... params) {
        super(getErrorLabel(BUNDLE, code, params));
        setErrorCode(code);
    }

    public CNAMCoreException(String code, Throwable cause, String... params) {
        super(getErrorLabel(BUNDLE, code, params), cause);
        setErrorCode(code);
    }

}
