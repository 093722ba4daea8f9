/** Stand-in (stubs/) for the maker's Vitale card middleware (MICA): its checked exception. */
package com.raltafen.clm.mica;

/** A MICA failure, e.g. the expected Vitale card is not in the reader. */
public class MicaException extends Exception {

    private static final long serialVersionUID = 1L;

    public MicaException(String message) {
        super(message);
    }
}
