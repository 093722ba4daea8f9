/** Stand-in (stubs/) for the maker's security library: the RESIP daemon's answer to SIGN_ASSERTION. */
package com.raltafen.clm.security.resip;

import lombok.Getter;

/** The Base64 SHA256withRSA signature made with the card's key. */
@Getter
public class SignAssertionResponse extends DaemonResponse {

    private final String assertion;

    public SignAssertionResponse(String assertion) {
        this.assertion = assertion;
    }
}
