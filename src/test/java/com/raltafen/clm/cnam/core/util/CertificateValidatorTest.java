/*
 * Tests CertificateValidator on a throwaway PKI built once per class. It consists of RSA key pairs
 * for a CA and for leaves, a CRL signed by the CA that revokes serial 66 and is published on an
 * in-memory LDAP server on a free local port, and a JKS trust store holding the CA certificate.
 * Outcomes are read from the error code of the CNAMException the validator throws.
 */
package com.raltafen.clm.cnam.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cnam.core.CNAMException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CertificateValidatorTest {

    private static final String CA = "CN=Test CA,O=Test,C=FR";
    private static final long DAY = 86_400_000L;
    /**
     * Fixed once at class load; every validity window and CRL date is NOW offset by whole or half
     * days.
     */
    private static final long NOW = System.currentTimeMillis();

    @TempDir
    static Path dir;

    private static InMemoryDirectoryServer ldap;
    private static String crlUrl;
    private static KeyPair caKeys;
    private static KeyPair keys;
    private static CertificateValidator validator;
    private static X509CRL crl;

    /**
     * With ca true, the subject key is caKeys' and critical basic constraints plus
     * keyCertSign|cRLSign key usage are added; otherwise the subject key is keys' and neither
     * extension is set. The issuer name and signer key are chosen independently, which lets tests
     * pair a name with a different key.
     */
    private static X509Certificate cert(String subject, String issuer, PrivateKey signer, long serial, long from,
            long to, boolean ca) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial), new Date(from), new Date(to), new X500Name(subject),
                ca ? caKeys.getPublic() : keys.getPublic());
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        // Every certificate points at the local LDAP server, never at the default remote one
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(
                    new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * A leaf named after its serial, e.g. CN=PS 65, issued and signed by the test CA.
     */
    private static X509Certificate leaf(long serial, long from, long to) throws Exception {
        return cert("CN=PS " + serial, CA, caKeys.getPrivate(), serial, from, to, false);
    }

    /**
     * Fails unless the call throws CNAMException, and returns its error code for comparison.
     */
    private static String code(Executable call) {
        return assertThrows(CNAMException.class, call).getErrorCode();
    }

    @BeforeAll
    static void caTrustStoreAndCrl() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        keys = generator.generateKeyPair();

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
        // With no schema, the CRL entry's certificateRevocationList;binary attribute is stored
        // without schema checks.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        crlUrl = "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=test";

        // Valid from a day ago until a day ahead, so the CRL is current while tests run; serial 66
        // was revoked half a day ago for key compromise.
        X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name(CA), new Date(NOW - DAY));
        crlBuilder.setNextUpdate(new Date(NOW + DAY));
        crlBuilder.addCRLEntry(BigInteger.valueOf(66), new Date(NOW - DAY / 2), CRLReason.keyCompromise);
        crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        byte[] crlBytes = crl.getEncoded();
        // The base entry dc=test has to exist before cn=crl can be added beneath it; the CRL is
        // stored DER-encoded.
        ldap.add(new Entry("dc=test", new Attribute("objectClass", "domain"), new Attribute("dc", "test")));
        ldap.add(new Entry("cn=crl,dc=test", new Attribute("cn", "crl"),
                new Attribute("certificateRevocationList;binary", crlBytes)));

        // The trusted CA is self-signed with serial 1 and valid one day either side of NOW.
        validator = trusting(cert(CA, CA, caKeys.getPrivate(), 1, NOW - DAY, NOW + DAY, true));
    }

    private static CertificateValidator trusting(X509Certificate ca) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        // Each call writes a new file with password secret, since the validator is built from a
        // path and a password.
        Path file = Files.createTempFile(dir, "trust", ".jks");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            trustStore.store(out, "secret".toCharArray());
        }
        return new CertificateValidator(file.toString(), "secret");
    }

    @AfterAll
    static void stopLdap() {
        // Closes the server and its open connections after all tests.
        ldap.shutDown(true);
    }

    @Test
    void trustedCertificatePassesAndRevokedOneIsRefused() throws Exception {
        // Serial 65 is not on the CRL and passes; serial 66 is listed and gives CNAM_CORE_017.
        validator.verifyIsTrustedAndNotRevoked(leaf(65, NOW - DAY, NOW + DAY));
        assertEquals("CNAM_CORE_017", code(() -> validator.verifyIsTrustedAndNotRevoked(leaf(66, NOW - DAY, NOW + DAY))));
    }

    @Test
    void selfSignedOrUnknownSignerIsRefused() throws Exception {
        // Signed by its own key under its own name, which the store does not hold: CNAM_CORE_018.
        X509Certificate self = cert("CN=Self", "CN=Self", keys.getPrivate(), 2, NOW - DAY, NOW + DAY, false);
        assertEquals("CNAM_CORE_018", code(() -> validator.verifyIsTrustedAndNotRevoked(self)));
        // Signed with the CA key but naming an issuer the store lacks: CNAM_CORE_019.
        X509Certificate unknown = cert("CN=PS", "CN=Other CA", caKeys.getPrivate(), 3, NOW - DAY, NOW + DAY, false);
        assertEquals("CNAM_CORE_019", code(() -> validator.verifyIsTrustedAndNotRevoked(unknown)));
    }

    @Test
    void aTrustedCertificateWithoutKeyUsageSignsNothing() throws Exception {
        // Built with ca false, this anchor has the CA's name but no basic constraints or key
        // usage, and its subject key is keys' rather than caKeys'. The leaf then gets
        // CNAM_CORE_019 and the CRL gets CNAM_CORE_020.
        CertificateValidator noKeyUsage = trusting(cert(CA, CA, caKeys.getPrivate(), 7, NOW - DAY, NOW + DAY, false));
        assertEquals("CNAM_CORE_019", code(() -> noKeyUsage.verifyIsTrustedAndNotRevoked(leaf(65, NOW - DAY, NOW + DAY))));
        assertEquals("CNAM_CORE_020", code(() -> noKeyUsage.verifyCrlIsTrusted(crl)));
    }

    @Test
    void validityPeriodIsChecked() throws Exception {
        // Inside its window a certificate passes; one that ended a day ago gives CNAM_CORE_025,
        // and one starting tomorrow gives CNAM_CORE_026.
        validator.checkValidity(leaf(4, NOW - DAY, NOW + DAY));
        assertEquals("CNAM_CORE_025", code(() -> validator.checkValidity(leaf(5, NOW - 2 * DAY, NOW - DAY))));
        assertEquals("CNAM_CORE_026", code(() -> validator.checkValidity(leaf(6, NOW + DAY, NOW + 2 * DAY))));
    }
}
