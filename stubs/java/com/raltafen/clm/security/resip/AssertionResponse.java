/** Stand-in (stubs/) for the maker's security library: the RESIP daemon's answer to ASSERTION. */
package com.raltafen.clm.security.resip;

import lombok.Getter;

/** The signed PS assertion as the ResipSerializer text of a SAMLData. */
@Getter
public class AssertionResponse extends DaemonResponse {

    private final String samlData;

    public AssertionResponse(String samlData) {
        this.samlData = samlData;
    }
}
