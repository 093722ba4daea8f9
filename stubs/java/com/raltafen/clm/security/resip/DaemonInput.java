/** Stand-in (stubs/) for the maker's security library: a request to the RESIP daemon. */
package com.raltafen.clm.security.resip;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The function, the card (by idnat or by resource), the PIN and the function's arguments. */
@Getter
@Setter
public class DaemonInput {

    /** What the daemon is asked to do. */
    public enum Function {
        INIT,
        CHECK,
        ASSERTION,
        SIGN_ASSERTION
    }

    private Function function;

    private String idnat;

    private String cpsResource;

    private String pinCode;

    private final List<String> args = new ArrayList<>();
}
