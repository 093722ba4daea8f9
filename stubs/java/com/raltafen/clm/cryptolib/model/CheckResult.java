/** Stand-in (stubs/) for the maker's card library: the result of a card check. */
package com.raltafen.clm.cryptolib.model;

/** OK when the expected cards are in the reader; otherwise what is wrong. */
public enum CheckResult {
    OK,
    CPS_CHANGED,
    VITALE_ABSENT
}
