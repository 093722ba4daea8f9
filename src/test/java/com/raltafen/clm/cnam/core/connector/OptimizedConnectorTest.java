/*
 * Covers the DAEMON_OPTIM and MOBILE connectors, which take the signing certificate from the
 * cps.sign.certificate parameter and have the assertion signed remotely. The set-up puts the card
 * certificate into that parameter, so the remote signature can be checked against its public key.
 * init is expected to fill the session's PS id and card category with the values of cnam.client.ps
 * and cps.categorie.carte.
 */
package com.raltafen.clm.cnam.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.tools.assertion.model.SAMLData;
import com.raltafen.clm.cnam.core.impl.CallFixture;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.reader.CardReader;

/** DAEMON_OPTIM and MOBILE: the assertion is built here and signed by the daemon (SIGN_ASSERTION). */
class OptimizedConnectorTest {

    private CNAMContext context;

    @BeforeEach
    void init() throws Exception {
        context = CallFixture.reset();
        // getEncoded gives the DER form of the certificate, and Base64 turns it into a string
        // parameter.
        context.getParameters().putAll(Map.of("cnam.client.ps", CallFixture.PS, "cps.pin.code", "1234",
                "cps.categorie.carte", "80",
                "cps.sign.certificate", Base64.getEncoder().encodeToString(CardReader.cpsCertificate().getEncoded())));
    }

    @AfterEach
    void reset() {
        CallFixture.reset();
    }

    /**
     * The mode must be set before Connector.get, which picks the connector from it.
     */
    private Connector connector(String mode) {
        context.getSecurityContext().setCpsAccessModeFromName(mode);
        return Connector.get(context);
    }

    @Test
    void optimizedInitTakesTheCertificateAndTheRemoteSignatureValidates() throws Exception {
        // each mode has its own remote signing call
        for (String mode : List.of("DAEMON_OPTIM", "MOBILE")) {
            // One context serves both modes, so the second init replaces what the first stored;
            // the mode is passed as the failure message of each assertion.
            Connector connector = connector(mode);
            connector.init(context);
            X509Certificate certificate = context.getSecurityContext().getKeyStoreInfo().getSignatureCertificate();
            assertEquals(CardReader.cpsCertificate(), certificate, mode);
            assertEquals(CallFixture.PS, context.getCpsSessionInfo().getInfosPS().getIdNatPS(), mode);
            assertEquals("80", context.getCpsSessionInfo().getInfosCarte().getCategorieCarte(), mode);

            SAMLData assertion = connector.getAssertion(Map.of("codeSpecialiteAMO", "01"), context);
            assertTrue(CallFixture.signatureValid(assertion.getAssertionPS(), certificate.getPublicKey()), mode);
            assertEquals(CallFixture.PS, ConnectorFixture.text(assertion, "NameID"), mode);
            // The assertion issuer is the certificate issuer's distinguished name in the RFC 2253
            // form that getName returns.
            assertEquals(certificate.getIssuerX500Principal().getName(), assertion.getAssertionPSIssuer(), mode);
        }
    }

    @Test
    void optimizedErrors() throws Exception {
        Connector connector = connector("MOBILE");
        connector.init(context);
        // The PIN changes after init, so the failure only appears at signing time in getAssertion,
        // with the daemon's CPS_API_003 and the mobile connection message.
        context.getParameters().put("cps.pin.code", "0000");
        CNAMException e = assertThrows(CNAMException.class, () -> connector.getAssertion(Map.of(), context));
        assertEquals("CNAM_TECHNICAL_ERROR", e.getErrorCode());
        assertEquals("CPS_API_003", e.getDetailCode());
        assertTrue(e.getMessage().contains(MobileConnector.ERREUR_DE_CONNEXION_MOBILE));

        // Replacing the certificate parameter with this value makes init fail with
        // CNAM_CORE_CERT_002 rather than a technical error.
        context.getParameters().put("cps.sign.certificate", "bm90IGEgY2VydGlmaWNhdGU=");
        e = assertThrows(CNAMException.class, () -> connector.init(context));
        assertEquals("CNAM_CORE_CERT_002", e.getErrorCode());
    }
}
