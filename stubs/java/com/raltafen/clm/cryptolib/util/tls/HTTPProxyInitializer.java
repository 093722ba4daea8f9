/** Stand-in (stubs/) for the maker's card library: the HTTP proxy settings. */
package com.raltafen.clm.cryptolib.util.tls;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** Proxy from the http.proxyHost / http.proxyPort parameters of the last init; NO_PROXY when unset. */
public enum HTTPProxyInitializer {

    INSTANCE;

    private String host;

    private String port;

    public static HTTPProxyInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Map<String, String> parameters) {
        host = parameters.get("http.proxyHost");
        port = parameters.get("http.proxyPort");
    }

    public Proxy getHTTPSProxy() {
        if (StringUtils.isBlank(host)) {
            return Proxy.NO_PROXY;
        }
        int proxyPort = StringUtils.isBlank(port) ? 80 : Integer.parseInt(port.trim());
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.trim(), proxyPort));
    }
}
