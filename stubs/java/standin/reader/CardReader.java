/** Stand-in (stubs/) for the card reader device: the CPS and Vitale cards it holds. */
package standin.reader;

import com.raltafen.clm.cryptolib.CryptoLibException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The reader's content comes from card-reader.properties, each key overridden by the system
 * property of the same name, read on each call. The CPS card's key pair and certificate (issued by
 * a test CA) are made on first use for each idNat.
 */
public final class CardReader {

    private static final String CA_NAME = "CN=CNAM Test CA,O=Stand-in,C=FR";

    private static final Properties DEFAULTS = load();

    private static final Map<String, CpsKeys> CPS_KEYS = new ConcurrentHashMap<>();

    private static KeyPair caKeyPair;

    private static KeyPair vitaleKeyPair;

    private record CpsKeys(KeyPair keyPair, X509Certificate certificate) {
    }

    private CardReader() {
    }

    public static String get(String key) {
        return System.getProperty(key, DEFAULTS.getProperty(key));
    }

    public static KeyPair cpsKeyPair() {
        return cpsKeys().keyPair();
    }

    public static X509Certificate cpsCertificate() {
        return cpsKeys().certificate();
    }

    public static synchronized KeyPair vitaleKeyPair() {
        if (vitaleKeyPair == null) {
            vitaleKeyPair = newKeyPair();
        }
        return vitaleKeyPair;
    }

    /**
     * Checks the CPS card against a selection (idNat and/or resource, blank = any) and a PIN
     * (blank = not checked): CPS_API_001 no card, CPS_API_002 another card, CPS_API_003 wrong PIN.
     */
    public static void checkCps(String idNat, String resource, String pin) throws CryptoLibException {
        if (!Boolean.parseBoolean(get("reader.cps.present"))) {
            throw new CryptoLibException("CPS_API_001", "No CPS card in the reader");
        }
        if (StringUtils.isNotBlank(idNat) && !idNat.equals(get("reader.cps.idnat"))
                || StringUtils.isNotBlank(resource) && !resource.equals(get("reader.cps.resource"))) {
            throw new CryptoLibException("CPS_API_002", "The CPS card in the reader is not the selected one");
        }
        if (StringUtils.isNotBlank(pin) && !pin.equals(get("reader.cps.pin"))) {
            throw new CryptoLibException("CPS_API_003", "Wrong CPS PIN code");
        }
    }

    private static CpsKeys cpsKeys() {
        return CPS_KEYS.computeIfAbsent(get("reader.cps.idnat"), CardReader::issue);
    }

    /** A key pair and a certificate CN=idNat signed by the test CA, valid from yesterday for a year. */
    private static CpsKeys issue(String idNat) {
        try {
            KeyPair keyPair = newKeyPair();
            Instant now = Instant.now();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(CA_NAME),
                    BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(Duration.ofDays(365))), new X500Principal("CN=" + idNat), keyPair.getPublic());
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeyPair().getPrivate())));
            return new CpsKeys(keyPair, certificate);
        } catch (GeneralSecurityException | OperatorException e) {
            throw new IllegalStateException("Cannot issue the CPS card certificate", e);
        }
    }

    private static synchronized KeyPair caKeyPair() {
        if (caKeyPair == null) {
            caKeyPair = newKeyPair();
        }
        return caKeyPair;
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = CardReader.class.getResourceAsStream("/card-reader.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
