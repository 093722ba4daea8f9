/*
 * Drives the connector Connector.get returns for the mode left in place by CallFixture.reset
 * through init, check and getAssertion, using the card reader exposed by CardReader. check must
 * follow a card swap by dropping stored assertions, clearing the initialised flag and refilling
 * the session. A card that no longer matches is reported as CNAM_TECHNICAL_ERROR, as are reader
 * errors during init.
 */
package com.raltafen.clm.cnam.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.tools.assertion.model.SAMLData;
import com.raltafen.clm.cnam.core.impl.CallFixture;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.reader.CardReader;

class StandardConnectorTest {

    private CNAMContext context;

    /**
     * Runs before and after each test; the context returned by reset is the one each test uses.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        context = CallFixture.reset();
    }

    /**
     * Sets the client PS, the PIN and the holder national id to the card's PS, then runs init;
     * every test starts from this.
     */
    private Connector initialized() throws CNAMException {
        context.getParameters().putAll(Map.of("cnam.client.ps", CallFixture.PS, "cps.pin.code", "1234",
                "porteur.caracteristiquesNationales.identifiantNational.value", CallFixture.PS));
        Connector connector = Connector.get(context);
        connector.init(context);
        return connector;
    }

    @Test
    void standardInitReadsTheCardAndSignsTheAssertion() throws Exception {
        Connector connector = initialized();
        assertEquals(CallFixture.PS, context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        // The category 80 and the certificate come from the card read by init.
        assertEquals("80", context.getCpsSessionInfo().getInfosCarte().getCategorieCarte());
        assertEquals(CardReader.cpsCertificate(), context.getSecurityContext().getKeyStoreInfo().getSignatureCertificate());

        SAMLData assertion = connector.getAssertion(Map.of("codeSpecialiteAMO", "01"), context);
        assertTrue(CallFixture.signatureValid(assertion.getAssertionPS(), CardReader.cpsCertificate().getPublicKey()));
        assertEquals(CallFixture.PS, ConnectorFixture.text(assertion, "NameID"));
        // With a single attribute, the first AttributeValue element holds its value.
        assertEquals("01", ConnectorFixture.text(assertion, "AttributeValue"));
    }

    @Test
    void standardCheckResetsTheSessionOnAnotherCard() throws Exception {
        Connector connector = initialized();
        context.getPsAssertions().put(AssertionType.STANDARD, new SAMLData());
        // While the card matches, check keeps the stored assertion; the initialised flag is set so
        // the swap below can be seen clearing it.
        context.getSecurityContext().setInitialized(true);
        connector.check(context, false);
        assertEquals(1, context.getPsAssertions().size());

        // another PS inserts his card and is now the client PS
        System.setProperty("reader.cps.idnat", "899700000002");
        // Reader id and client PS both move to the new id, so check reads the new card, drops the
        // assertions, clears the flag and refills the session.
        context.getParameters().put("cnam.client.ps", "899700000002");
        connector.check(context, false);
        assertTrue(context.getPsAssertions().isEmpty());
        assertFalse(context.getSecurityContext().isInitialized());
        assertEquals("899700000002", context.getCpsSessionInfo().getInfosPS().getIdNatPS());
    }

    @Test
    void standardCheckResetsOnAnotherCardInTheSelectedSlot() throws Exception {
        // With ressourceCPS naming a slot, another card in that slot resets the session even
        // though cnam.client.ps is unchanged; without a slot the same change is an error, as the
        // last test shows.
        context.getParameters().put("ressourceCPS", "CPS_READER_0");
        Connector connector = initialized();
        context.getPsAssertions().put(AssertionType.STANDARD, new SAMLData());
        System.setProperty("reader.cps.idnat", "899700000002");
        connector.check(context, false);
        assertTrue(context.getPsAssertions().isEmpty());
        assertEquals("899700000002", context.getCpsSessionInfo().getInfosPS().getIdNatPS());
    }

    @Test
    void standardCardErrorsAreTechnicalErrors() throws Exception {
        Connector connector = initialized();
        // check: the card in the reader is not the selected one (CPS_API_002)
        System.setProperty("reader.cps.idnat", "899700000002");
        // Only the reader id changes and no slot is selected, so check fails instead of following
        // the swap, and the reader's code is wrapped as CNAM_TECHNICAL_ERROR.
        CNAMException e = assertThrows(CNAMException.class, () -> connector.check(context, false));
        assertEquals("CNAM_TECHNICAL_ERROR", e.getErrorCode());

        // init: card removed (CPS_API_001)
        System.setProperty("reader.cps.present", "false");
        // A failing init after the card is removed is wrapped the same way.
        e = assertThrows(CNAMException.class, () -> connector.init(context));
        assertEquals("CNAM_TECHNICAL_ERROR", e.getErrorCode());
    }
}
