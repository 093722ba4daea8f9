/** Stand-in (stubs/) for the maker's assertion library: its checked exception. */
package com.raltafen.clm.tools.assertion;

import java.util.Arrays;

import lombok.Getter;

/** An assertion failure with an error code and the arguments of its message. */
public class AssertionException extends Exception {

    private static final long serialVersionUID = 1L;

    @Getter
    private final String code;

    public AssertionException(String code, Throwable cause, Object[] args) {
        super(args == null || args.length == 0 ? code : code + " " + Arrays.toString(args), cause);
        this.code = code;
    }
}
