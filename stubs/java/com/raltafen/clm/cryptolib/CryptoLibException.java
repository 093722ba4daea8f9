/** Stand-in (stubs/) for the maker's card library: its checked exception (CPS_API_... code). */
package com.raltafen.clm.cryptolib;

import lombok.Getter;

/** A card access failure: CPS_API_001 no card, CPS_API_002 another card, CPS_API_003 wrong PIN. */
public class CryptoLibException extends Exception {

    private static final long serialVersionUID = 1L;

    @Getter
    private final String code;

    public CryptoLibException(String code, String message) {
        super(message);
        this.code = code;
    }
}
