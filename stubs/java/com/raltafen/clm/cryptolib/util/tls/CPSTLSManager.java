/** Stand-in (stubs/) for the maker's card library: the TLS set-up of the SSL contexts. */
package com.raltafen.clm.cryptolib.util.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Remembers the trust store of the last init(parameters) (javax.net.ssl.trustStore and
 * javax.net.ssl.trustStorePassword) and inits SSL contexts with a key manager and that trust store
 * (the JDK default trust managers when none is set).
 */
public enum CPSTLSManager {

    INSTANCE;

    private String trustStore;

    private String trustStorePassword;

    public void init(Map<String, String> parameters) {
        trustStore = parameters.get("javax.net.ssl.trustStore");
        trustStorePassword = parameters.get("javax.net.ssl.trustStorePassword");
    }

    public void initSSLContext(SSLContext sslContext, KeyManager keyManager)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = null;
        if (trustStore != null && !trustStore.isBlank()) {
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(trustStore)) {
                keyStore.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        sslContext.init(new KeyManager[] { keyManager }, factory.getTrustManagers(), null);
    }
}
