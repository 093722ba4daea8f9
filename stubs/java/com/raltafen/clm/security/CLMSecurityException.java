/** Stand-in (stubs/) for the maker's security library: its checked exception (code + message). */
package com.raltafen.clm.security;

import lombok.Getter;

/** A security failure with an error code. */
public class CLMSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    @Getter
    private final String code;

    public CLMSecurityException(String code, String message) {
        super(message);
        this.code = code;
    }

    public CLMSecurityException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
