/** Stand-in (stubs/) for the maker's security library: how the CPS card is reached. */
package com.raltafen.clm.security;

/**
 * STANDARD card in a local reader, DAEMON / DAEMON_OPTIM / MOBILE through the RESIP daemon, PSC
 * Pro Santé Connect token, OTP, DIRECT applet, INDIRECT assertion given by the caller.
 */
public enum CPSAccessMode {
    STANDARD,
    DAEMON,
    DAEMON_OPTIM,
    MOBILE,
    PSC,
    OTP,
    DIRECT,
    INDIRECT
}
