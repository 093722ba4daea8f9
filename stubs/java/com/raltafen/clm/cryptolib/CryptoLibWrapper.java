/** Stand-in (stubs/) for the maker's card library: CPS card access over the card reader stand-in. */
package com.raltafen.clm.cryptolib;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.cryptolib.model.InfosCarte;
import com.raltafen.clm.cryptolib.model.InfosPS;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import standin.reader.CardReader;

/**
 * Process-wide selection of the card (by idNat or by resource), PIN and display mode. Every card
 * operation first checks the reader: CPS_API_001 no card, CPS_API_002 another card than the
 * selected one, CPS_API_003 wrong PIN (only a given PIN is checked). A check answers CPS_CHANGED
 * when the reader holds another card than the one last read.
 */
public final class CryptoLibWrapper {

    /** How the card frame reports errors (kept, no frame in the stand-in). */
    public enum Mode {
        DISPLAY_NO_ERRORS,
        DISPLAY_ALL_ERRORS
    }

    private static String idNat;

    private static String resource;

    private static String pin;

    /** The idNat of the card last read. */
    private static String readIdNat;

    private CryptoLibWrapper() {
    }

    /** Selects the card by idNat (drops a resource selection). */
    public static void setIdNat(String selectedIdNat) {
        idNat = selectedIdNat;
        resource = null;
    }

    public static void withIdNat(String selectedIdNat) {
        setIdNat(selectedIdNat);
    }

    /** Selects the card by reader resource (drops an idNat selection). */
    public static void setResource(String selectedResource) {
        resource = selectedResource;
        idNat = null;
    }

    public static void withResource(String selectedResource) {
        setResource(selectedResource);
    }

    public static void withPin(String pinCode) {
        pin = pinCode;
    }

    public static void setMode(Mode displayMode) {
        // no frame in the stand-in, so nothing reports errors
    }

    public static void withMode(Mode displayMode) {
        setMode(displayMode);
    }

    public static CPSCard readCard() throws CryptoLibException {
        CardReader.checkCps(idNat, resource, pin);
        readIdNat = CardReader.get("reader.cps.idnat");
        return getCPSCard();
    }

    public static CheckResult checkCard() throws CryptoLibException {
        CardReader.checkCps(idNat, resource, pin);
        return readIdNat == null || readIdNat.equals(CardReader.get("reader.cps.idnat")) ? CheckResult.OK
                : CheckResult.CPS_CHANGED;
    }

    public static X509Certificate getSignatureCertificate() throws CryptoLibException {
        CardReader.checkCps(idNat, resource, pin);
        return CardReader.cpsCertificate();
    }

    public static PrivateKey getSignaturePrivateKey() throws CryptoLibException {
        CardReader.checkCps(idNat, resource, pin);
        return CardReader.cpsKeyPair().getPrivate();
    }

    /** The CPS card in the reader, whatever the selection, or null when there is none. */
    public static CPSCard getCPSCard() {
        if (!Boolean.parseBoolean(CardReader.get("reader.cps.present"))) {
            return null;
        }
        InfosPS infosPS = new InfosPS();
        infosPS.setIdNatPS(CardReader.get("reader.cps.idnat"));
        infosPS.setNomExerc(CardReader.get("reader.cps.nom"));
        infosPS.setNomPatronym(CardReader.get("reader.cps.nom"));
        infosPS.setPrenomUsuel(CardReader.get("reader.cps.prenom"));
        infosPS.setTypeCartePS(CardReader.get("reader.cps.type"));
        infosPS.setCodeProfessionPS(Integer.valueOf(CardReader.get("reader.cps.profession")));
        infosPS.setSpecOrdRPPS(CardReader.get("reader.cps.specialite"));
        InfosCarte infosCarte = new InfosCarte();
        infosCarte.setCategorieCarte(CardReader.get("reader.cps.categorie"));
        try {
            infosCarte.setCertificateSignature(
                    Base64.getEncoder().encodeToString(CardReader.cpsCertificate().getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
        CPSCard card = new CPSCard();
        card.setInfosPS(infosPS);
        card.setInfosCarte(infosCarte);
        return card;
    }
}
