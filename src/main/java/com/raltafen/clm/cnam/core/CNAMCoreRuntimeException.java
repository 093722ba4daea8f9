/*
 * Unchecked counterpart of CNAMCoreException. It uses the same bundle and label lookup but does
 * not store the code, only the resulting message and optional cause.
 */
package com.raltafen.clm.cnam.core;

public class CNAMCoreRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 3111484163316604221L;

    public CNAMCoreRuntimeException(String code, String... args) {
        super(CNAMException.getErrorLabel(CNAMCoreException.BUNDLE, code, args));
    }

    public CNAMCoreRuntimeException(String code, Throwable cause, String... args) {
        super(CNAMException.getErrorLabel(CNAMCoreException.BUNDLE, code, args), cause);
    }
}
