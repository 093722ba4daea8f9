/** Stand-in (stubs/) for the maker's security library: the RESIP daemon client. */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.utils.ResipSerializer;

import standin.daemon.ResipDaemon;

/** Hands each request to the in-process daemon stand-in, whatever the configuration or platform. */
public final class ResipDaemonClient {

    /** How the daemon is reached; all reach the same stand-in. */
    public enum Platform {
        REST,
        MOBILE
    }

    private ResipDaemonClient() {
    }

    public static DaemonResponse callDaemon(DaemonConfig config, DaemonInput input) throws CLMSecurityException {
        return ResipDaemon.handle(input);
    }

    /** Unlike the form above, throws an error answer as a CLMSecurityException (its code and label). */
    public static DaemonResponse callDaemon(DaemonInput input) throws CLMSecurityException {
        DaemonResponse response = ResipDaemon.handle(input);
        if (response.getErrorCode() != null) {
            throw new CLMSecurityException(response.getErrorCode(), response.getErrorLabel());
        }
        return response;
    }

    public static Object deserializeObject(String text, Class<?> cls) throws CLMSecurityException {
        return ResipSerializer.deserialize(text, cls);
    }
}
