/** Stand-in (stubs/) for the maker's security library: the kinds of PS assertion. */
package com.raltafen.clm.security.remote;

/** One PS assertion is kept per type (per group of CNAM services). */
public enum AssertionType {
    STANDARD,
    ADR,
    PEM,
    ECV,
    INS,
    PSE,
    APCV,
    TPG,
    EPU
}
