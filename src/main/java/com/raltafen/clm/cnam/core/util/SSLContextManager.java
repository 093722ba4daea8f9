package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreRuntimeException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cryptolib.util.tls.CPSTLSManager;
import com.raltafen.clm.security.tls.CLMKeyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe utilitaire de gestion du SSLContext.
 */
@Log4j2
public class SSLContextManager {

    private static final String CNAM_TECHNICAL_ERROR = "CNAM_TECHNICAL_ERROR";

    public static final String TLS = "TLS";

    private SSLContextManager() {
        // Default constructor
    }

    /**
     * Retourne le SSLContext.
     *
     * @param secureProvider The secure provider
     * @param context        the CNAMContext
     * @return le SSLContext
     */
    public static SSLContext createSSLContext(final Provider secureProvider, final CNAMContext context) {
        try {
            // A null provider lets the JVM pick the default TLS implementation.
            SSLContext sslContext = secureProvider != null ? SSLContext.getInstance(TLS, secureProvider) : SSLContext.getInstance(TLS);
            // With no certificate in the context, a CLMKeyManager is used. Otherwise a PKCS#12 key
            // store is decoded from the context, and a password must then be present.
            KeyManager[] keyManagers = StringUtils.isBlank(context.getCertificate()) ? new KeyManager[] { new CLMKeyManager() } :
                    getKeyManagerFactory(context.getCertificate(), context.getCertificatePassword()).getKeyManagers();
            // CPSTLSManager is initialised with the request parameters before it configures the
            // context. Only the first key manager is handed over.
            CPSTLSManager.INSTANCE.init(context.getParameters());
            CPSTLSManager.INSTANCE.initSSLContext(sslContext, keyManagers[0]);
            return sslContext;
        } catch (Exception exception) {
            log.error("Failed to create sslcontext {}", exception.getMessage(), exception);
            throw new CNAMCoreRuntimeException(CNAM_TECHNICAL_ERROR, exception.getMessage());
        }
    }


    /**
     * Retourne le KeyManagerFactory.
     *
     * @param keyStoreBase64 Le KeyStore encode en Base64.
     * @param password The key store password
     * @return le KeyManagerFactory
     * @throws CNAMException {@link CNAMException} si une erreur s'est produite lors de la lecture du KeyStore
     */
    private static KeyManagerFactory getKeyManagerFactory(final String keyStoreBase64, String password) throws CNAMException {
        // The same characters both open the key store and unlock its keys, so the store password
        // and the key password must be identical.
        final char[] passwordChars = password.toCharArray();
        KeyStore keyStore = loadKeyStore(keyStoreBase64, passwordChars);
        logCertificateInfo(keyStore);
        return getKeyManagerFactory(keyStore, passwordChars);
    }

    /**
     * Logs key store certificate info.
     *
     * @param keyStore The key store.
     * @throws CNAMException {@link CNAMException} in case of invalid name
     */
    private static void logCertificateInfo(final KeyStore keyStore) throws CNAMException {
        // Certificate details are parsed only for logging. When INFO is off, a certificate with an
        // unreadable subject is not detected here.
        if (!log.isInfoEnabled()) {
            return;
        }
        try {
            // Only the first alias is examined, and its certificate is assumed to be X.509. An
            // empty key store makes nextElement throw.
            var alias = keyStore.aliases().nextElement();
            // Extraction CN dans l'objet du certificat
            var subject = ((X509Certificate) keyStore.getCertificate(alias)).getSubjectX500Principal().getName();
            var ldapName = new LdapName(subject);

            // Takes the first CN in getRdns() order and falls back to "N/A" when there is none. OU
            // is handled the same way.
            var cn = ldapName.getRdns().stream()
                    .filter(rdn -> "CN".equalsIgnoreCase(rdn.getType()))
                    .map(rdn -> rdn.getValue().toString())
                    .findFirst()
                    .orElse("N/A");

            var ou = ldapName.getRdns().stream()
                    .filter(rdn -> "OU".equalsIgnoreCase(rdn.getType()))
                    .map(rdn -> rdn.getValue().toString())
                    .findFirst()
                    .orElse("N/A");
            log.info("Certificat client — CN: {}, OU: {}", cn, ou);
        } catch (GeneralSecurityException | InvalidNameException e) {
            throw new CNAMException("Failed to load client certificate : " + e.getMessage());
        }
    }

    /**
     * Loads the key store.
     *
     * @param keyStoreBase64 the KeyStore in Base64.
     * @param passwordChars the keyStore password in char array
     * @return the KeyStore
     * @throws CNAMException {@link CNAMException} si une erreur s'est produite lors de la lecture du KeyStore
     */
    private static KeyStore loadKeyStore(final String keyStoreBase64, char[] passwordChars) throws CNAMException {
        try {
            // The key store must be PKCS#12, encoded with the basic Base64 alphabet.
            KeyStore keyStore = KeyStore.getInstance("pkcs12");

            try (InputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(keyStoreBase64))) {
                keyStore.load(inputStream, passwordChars);
            }

            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new CNAMException("failed to load client keystore : " + e.getMessage());
        }
    }

    /**
     * Retourne le KeyManagerFactory.
     *
     * @param keyStore the KeyStore.
     * @param passwordChars the keyStore password in char array
     * @return The key manager factory
     * @throws CNAMException {@link CNAMException} si une erreur s'est produite lors de la creation du KeyManagerFactory
     */
    private static KeyManagerFactory getKeyManagerFactory(final KeyStore keyStore, char[] passwordChars)
            throws CNAMException {
        try {
            // Requires a security provider that offers the "SunX509" key manager algorithm.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, passwordChars);

            return keyManagerFactory;
        } catch (GeneralSecurityException e) {
            // The cause is not kept, so the caller's log shows only this message.
            throw new CNAMException("Failed to initiate KeyManagerFactory");
        }
    }

}
