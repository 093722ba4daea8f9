/** Stand-in (stubs/) for the RESIP daemon program: serves daemon requests on the card reader stand-in. */
package standin.daemon;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.CheckResponse;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.DaemonResponse;
import com.raltafen.clm.security.resip.InitResponse;
import com.raltafen.clm.security.resip.SignAssertionResponse;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.PSAssertionFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import standin.reader.CardReader;

/**
 * INIT, ASSERTION and SIGN_ASSERTION first check the CPS card named by idnat or resource (and the
 * PIN when given); a failure, or CHECK with no CPS card, is answered as a plain DaemonResponse with
 * the CPS_API_... code.
 * Other error codes: RESIP_001 request without function or argument, RESIP_002 signing failure,
 * and the AssertionException code when the assertion cannot be made.
 */
public final class ResipDaemon {

    /** The idNat of the CPS card of the last INIT. */
    private static String initIdNat;

    private ResipDaemon() {
    }

    public static DaemonResponse handle(DaemonInput input) {
        if (input.getFunction() == null
                || input.getFunction() == DaemonInput.Function.SIGN_ASSERTION && input.getArgs().isEmpty()) {
            return new DaemonResponse("RESIP_001", "Missing function or argument in the daemon request");
        }
        try {
            return switch (input.getFunction()) {
                case INIT -> init(input);
                case CHECK -> check(input);
                case ASSERTION -> assertion(input);
                case SIGN_ASSERTION -> sign(input);
            };
        } catch (CryptoLibException e) {
            return new DaemonResponse(e.getCode(), e.getMessage());
        } catch (AssertionException e) {
            return new DaemonResponse(e.getCode(), e.getMessage());
        } catch (GeneralSecurityException e) {
            return new DaemonResponse("RESIP_002", "Signature failed: " + e.getMessage());
        }
    }

    private static DaemonResponse init(DaemonInput input) throws CryptoLibException {
        CardReader.checkCps(input.getIdnat(), input.getCpsResource(), input.getPinCode());
        CPSKeyStoreInfo keyStoreInfo = new CPSKeyStoreInfo();
        keyStoreInfo.setSignatureCertificate(CardReader.cpsCertificate());
        initIdNat = CardReader.get("reader.cps.idnat");
        return new InitResponse(ResipSerializer.serialize(keyStoreInfo), CryptoLibWrapper.getCPSCard());
    }

    /**
     * OK, CPS_CHANGED (not the named card, or not the card of the last INIT) or VITALE_ABSENT (args:
     * serial[, resource]); CPS_API_001 when there is no CPS card.
     */
    private static DaemonResponse check(DaemonInput input) throws CryptoLibException {
        CardReader.checkCps(null, null, null);
        CPSCard card = CryptoLibWrapper.getCPSCard();
        CheckResult result = CheckResult.OK;
        try {
            CardReader.checkCps(input.getIdnat(), input.getCpsResource(), null);
            CardReader.checkCps(initIdNat, null, null);
            if (!input.getArgs().isEmpty() && StringUtils.isNotBlank(input.getArgs().get(0))) {
                if (input.getArgs().size() > 1) {
                    new MICA().testPresenceCarte(input.getArgs().get(0), input.getArgs().get(1));
                } else {
                    new MICA().testPresenceCarte(input.getArgs().get(0));
                }
            }
        } catch (CryptoLibException e) {
            result = CheckResult.CPS_CHANGED;
        } catch (MicaException e) {
            result = CheckResult.VITALE_ABSENT;
        }
        return new CheckResponse(result, card);
    }

    /** args[0] "k=v;k=v" become the attributes of the PS assertion signed with the card's key. */
    private static DaemonResponse assertion(DaemonInput input) throws CryptoLibException, AssertionException {
        CardReader.checkCps(input.getIdnat(), input.getCpsResource(), input.getPinCode());
        Map<String, String> attributes = new LinkedHashMap<>();
        if (!input.getArgs().isEmpty()) {
            for (String pair : input.getArgs().get(0).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    attributes.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String idNat = StringUtils.defaultIfBlank(input.getIdnat(), CardReader.get("reader.cps.idnat"));
        return new AssertionResponse(ResipSerializer.serialize(new PSAssertionFactory().createAssertion(
                CardReader.cpsCertificate(), CardReader.cpsKeyPair().getPrivate(), idNat, attributes)));
    }

    /** SHA256withRSA with the card's key over the UTF-8 bytes of args[0], Base64. */
    private static DaemonResponse sign(DaemonInput input) throws CryptoLibException, GeneralSecurityException {
        CardReader.checkCps(input.getIdnat(), input.getCpsResource(), input.getPinCode());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(CardReader.cpsKeyPair().getPrivate());
        signature.update(input.getArgs().get(0).getBytes(StandardCharsets.UTF_8));
        return new SignAssertionResponse(Base64.getEncoder().encodeToString(signature.sign()));
    }
}
