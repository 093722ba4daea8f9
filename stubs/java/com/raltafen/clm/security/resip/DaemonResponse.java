/** Stand-in (stubs/) for the maker's security library: an answer of the RESIP daemon. */
package com.raltafen.clm.security.resip;

import lombok.Getter;

/** A plain DaemonResponse is an error answer (code and label); the subclasses are the results. */
@Getter
public class DaemonResponse {

    private final String errorCode;

    private final String errorLabel;

    public DaemonResponse(String errorCode, String errorLabel) {
        this.errorCode = errorCode;
        this.errorLabel = errorLabel;
    }

    protected DaemonResponse() {
        this(null, null);
    }
}
