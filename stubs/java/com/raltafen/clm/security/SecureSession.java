/** Stand-in (stubs/) for the maker's security library: an RSA key pair to receive a secret. */
package com.raltafen.clm.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * A fresh RSA 2048 key pair per session: the public key (Base64 of its X.509 encoding) goes to the
 * sender, who encrypts with RSA/ECB/PKCS1Padding; decrypt gives back the UTF-8 text.
 */
public final class SecureSession {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final KeyPair keyPair;

    private SecureSession(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public static SecureSession getSession() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return new SecureSession(generator.generateKeyPair());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public String decrypt(String base64) throws CLMSecurityException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CLMSecurityException("CLM_SESSION_001", "Cannot decrypt with the session key: "
                    + e.getMessage(), e);
        }
    }
}
