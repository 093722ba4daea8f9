/** Stand-in (stubs/) for the maker's security library: the check of a server's TLS certificate. */
package com.raltafen.clm.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang3.StringUtils;

/**
 * For an https URL, a TLS handshake with the given context, then a PKIX check (no revocation) of
 * the server chain against the JKS trust store when one is named. An http URL has nothing to check.
 */
public class CertificateChecker {

    private final String trustStorePath;

    private final String trustStorePassword;

    public CertificateChecker(String trustStorePath, String trustStorePassword) {
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
    }

    public void checkServerCertificate(SSLContext sslContext, String url) throws CLMSecurityException {
        URI uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return;
        }
        int port = uri.getPort() < 0 ? 443 : uri.getPort();
        try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(uri.getHost(), port)) {
            socket.startHandshake();
            if (StringUtils.isBlank(trustStorePath)) {
                return;
            }
            KeyStore trustStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(trustStorePath)) {
                trustStore.load(in, trustStorePassword == null ? null : trustStorePassword.toCharArray());
            }
            PKIXParameters parameters = new PKIXParameters(trustStore);
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(socket.getSession().getPeerCertificates())), parameters);
        } catch (IOException | GeneralSecurityException e) {
            throw new CLMSecurityException("CLM_CERT_001", "Server certificate of " + url + " not trusted: "
                    + e.getMessage(), e);
        }
    }
}
