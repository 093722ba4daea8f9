/*
 * Drives the connector picked for the DAEMON access mode through init, check and getAssertion
 * against the card reader exposed by CardReader. Each test calls init first, which fills the
 * session info and the signature certificate that the later calls are checked against. The tests
 * cover the signed assertion and its attributes, the clearing of stored assertions when the Vitale
 * serial changes or another card is read, and how a reader error is reported.
 */
package com.raltafen.clm.cnam.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.tools.assertion.model.SAMLData;
import com.raltafen.clm.cnam.core.impl.CallFixture;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.reader.CardReader;

class DaemonConnectorTest {

    private CNAMContext context;

    private Connector connector;

    @BeforeEach
    void init() {
        context = CallFixture.reset();
        context.getSecurityContext().setCpsAccessModeFromName("DAEMON");
        // The client PS is CallFixture.PS, the national id that init is expected to read from the
        // card; the PIN is replaced in the last test to make init fail.
        context.getParameters().putAll(Map.of("cnam.client.ps", CallFixture.PS, "cps.pin.code", "1234"));
        connector = Connector.get(context);
    }

    @AfterEach
    void reset() {
        // Only resets here; the next test builds its own context in init.
        CallFixture.reset();
    }

    @Test
    void daemonInitFillsTheSessionAndTheAssertionCarriesTheAttributes() throws Exception {
        connector.init(context);
        assertEquals(CallFixture.PS, context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        assertEquals(CardReader.cpsCertificate(), context.getSecurityContext().getKeyStoreInfo().getSignatureCertificate());

        // received maps each Attribute element's Name to its text, so the final equality holds
        // only if the assertion carries exactly these two names with these values; map equality
        // ignores order.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("identifiantFacturation", "12345678");
        attributes.put("codeSpecialiteAMO", "01");
        SAMLData assertion = connector.getAssertion(attributes, context);
        // The signature is checked with the public key of the card certificate, the same
        // certificate init stored in the key store info.
        assertTrue(CallFixture.signatureValid(assertion.getAssertionPS(), CardReader.cpsCertificate().getPublicKey()));
        assertEquals(CallFixture.PS, ConnectorFixture.text(assertion, "NameID"));
        NodeList nodes = ((Element) assertion.getAssertionPS())
                .getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
        Map<String, String> received = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element attribute = (Element) nodes.item(i);
            received.put(attribute.getAttribute("Name"), attribute.getTextContent());
        }
        assertEquals(attributes, received);
    }

    @Test
    void daemonCheckClearsAssertionsWhenNotOk() throws Exception {
        connector.init(context);
        // This STANDARD assertion is what the later checks are seen to keep or clear; the first
        // check fails with CNAM_CORE_012 because no Vitale serial is set yet.
        context.getPsAssertions().put(AssertionType.STANDARD, new SAMLData());
        // the Vitale serial is mandatory for a Vitale check
        CNAMException e = assertThrows(CNAMException.class, () -> connector.check(context, true));
        assertEquals("CNAM_CORE_012", e.getErrorCode());

        context.getParameters().put("carte.identificationExterne.numSerie", "12345678");
        connector.check(context, true);
        // With serial 12345678 the stored assertion survives; changing it to 87654321 makes check
        // drop every stored assertion.
        assertEquals(1, context.getPsAssertions().size());
        context.getParameters().put("carte.identificationExterne.numSerie", "87654321");
        connector.check(context, true);
        assertTrue(context.getPsAssertions().isEmpty());
    }

    @Test
    void daemonCheckFollowsACardSwapAndARemoval() throws Exception {
        connector.init(context);
        context.getPsAssertions().put(AssertionType.STANDARD, new SAMLData());
        // another PS inserts his card and is now the client PS: the session is initialised again,
        // without the assertion of the card it had
        System.setProperty("reader.cps.idnat", "899700000002");
        // Reader id and client PS move to the same new id, so check re-reads the card, refills the
        // session and replaces the signature certificate.
        context.getParameters().put("cnam.client.ps", "899700000002");
        connector.check(context, false);
        assertTrue(context.getPsAssertions().isEmpty());
        assertEquals("899700000002", context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        assertEquals(CardReader.cpsCertificate(), context.getSecurityContext().getKeyStoreInfo().getSignatureCertificate());

        // With the card removed, check fails and carries the reader's CPS_API_001 as the detail
        // code.
        System.setProperty("reader.cps.present", "false");
        CNAMException e = assertThrows(CNAMException.class, () -> connector.check(context, false));
        assertEquals("CPS_API_001", e.getDetailCode());
    }

    @Test
    void daemonErrorBecomesATechnicalErrorWithTheDaemonCode() {
        // With PIN 0000 init fails; the daemon's code and label are kept as detail code and label
        // under the generic CNAM_TECHNICAL_ERROR.
        context.getParameters().put("cps.pin.code", "0000");
        CNAMException e = assertThrows(CNAMException.class, () -> connector.init(context));
        assertEquals("CNAM_TECHNICAL_ERROR", e.getErrorCode());
        assertEquals("CPS_API_003", e.getDetailCode());
        assertEquals("Wrong CPS PIN code", e.getDetailLabel());
    }
}
