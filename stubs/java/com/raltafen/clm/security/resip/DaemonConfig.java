/** Stand-in (stubs/) for the maker's security library: where to reach the RESIP daemon. */
package com.raltafen.clm.security.resip;

import lombok.Setter;

/** Daemon id, server URL, configuration folder and platform (built from the resip.* parameters). */
@Setter
public class DaemonConfig {

    private String daemonId;

    private String serverUrl;

    private String configDir;

    private ResipDaemonClient.Platform platform;
}
