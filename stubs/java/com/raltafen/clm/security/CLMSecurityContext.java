/** Stand-in (stubs/) for the maker's security library: the process-wide security context. */
package com.raltafen.clm.security;

import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.remote.DirectAuthenticationData;

import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One context per process: CPS access mode (STANDARD until set), card frame flag, initialized flag
 * and the source that initialized it, key store info, and the applet's direct authentication data
 * (held only in DIRECT mode, null otherwise).
 */
public final class CLMSecurityContext {

    /** Who initialized the context last. */
    public enum Source {
        CNAM
    }

    private static final CLMSecurityContext INSTANCE = new CLMSecurityContext();

    @Getter
    private CPSAccessMode cpsAccessMode = CPSAccessMode.STANDARD;

    @Setter
    private boolean cpsFrameEnabled = true;

    @Getter
    @Setter
    private boolean initialized;

    @Getter
    @Setter
    private Source source;

    @Getter
    @Setter
    private CPSKeyStoreInfo keyStoreInfo;

    @Getter
    private DirectAuthenticationData directAuthenticationData;

    private CLMSecurityContext() {
    }

    public static CLMSecurityContext get() {
        return INSTANCE;
    }

    /** Updates the access mode in place from cps.access.mode when given (no frame in the stand-in). */
    public static void initFromMap(Map<String, String> parameters) {
        INSTANCE.setCpsAccessModeFromName(parameters.get("cps.access.mode"));
    }

    /** Mode by constant name, any case; a null, blank or unknown name leaves the mode unchanged. */
    public void setCpsAccessModeFromName(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        try {
            cpsAccessMode = CPSAccessMode.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return;
        }
        if (cpsAccessMode != CPSAccessMode.DIRECT) {
            directAuthenticationData = null;
        } else if (directAuthenticationData == null) {
            directAuthenticationData = new DirectAuthenticationData();
        }
    }
}
