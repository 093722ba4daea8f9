/*
 * Tests the CPS and TLS manager bean from the application context, which works on the CNAMContext,
 * on CLMSecurityContext and on the map returned by CallFixture.parameters. Changes made to that
 * map after init are seen by later calls that are passed only the context. init reads the card,
 * fills the session and key store info and builds a TLSv1.2 context, and check, checkPS and
 * initPSParams compare the card's data with the parameters or copy it into them. The scenarios run
 * in STANDARD, DAEMON and DIRECT modes: card swaps, test against real cards, the Vitale serial and
 * the holder keys.
 */
package com.raltafen.clm.cnam.core.impl;

import static com.raltafen.clm.cnam.core.impl.CallFixture.PS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.security.remote.DirectAuthenticationData;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CPSListenerAndTLSManagerImplTest {

    /**
     * Looked up by bean name, so the test exercises the wired implementation and its
     * collaborators.
     */
    private final CPSListenerAndTLSManager manager = CNAMFactoryImpl.getApplicationContext()
            .getBean("cnam-core.cpsTlsManager", CPSListenerAndTLSManager.class);
    /**
     * JUnit creates a new instance for each test, so this is looked up again per test; tests read
     * its flags and key store info after the manager has run.
     */
    private final CLMSecurityContext security = CLMSecurityContext.get();
    private CNAMContext context;
    private Map<String, String> parameters;

    @BeforeEach
    void setUp() {
        context = CallFixture.reset();
        // A new STANDARD parameter map per test; tests change it to drive the manager.
        parameters = CallFixture.parameters("STANDARD");
    }

    @AfterEach
    void tearDown() {
        CallFixture.reset();
    }

    /**
     * Error code of the CNAMCoreException the call must throw.
     */
    private static String code(Executable executable) {
        return assertThrows(CNAMCoreException.class, executable).getErrorCode();
    }

    @Test
    void standardAndDaemonInitReadTheCard() throws Exception {
        manager.init(parameters, context);
        assertEquals(PS, context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        assertEquals(PS, security.getKeyStoreInfo().getNameId());
        assertEquals("TLSv1.2", context.getSslContext().getProtocol());
        // init marks the security context as initialised.
        assertTrue(security.isInitialized());
        // once initialized, init does not read the card again
        System.setProperty("reader.cps.present", "false");
        // With the card removed this init still succeeds, so it did not read the card; once the
        // flag is cleared the same call fails.
        manager.init(parameters, context);
        security.setInitialized(false);
        assertThrows(CNAMCoreException.class, () -> manager.init(parameters, context));

        // After a reset, DAEMON parameters with another card in the reader: init records the
        // DAEMON mode and the new id in both the session and the key store info.
        CallFixture.reset();
        System.setProperty("reader.cps.idnat", "899700000002");
        manager.init(CallFixture.parameters("DAEMON"), context);
        assertEquals("DAEMON", security.getCpsAccessMode().name());
        assertEquals("899700000002", context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        assertEquals("899700000002", security.getKeyStoreInfo().getNameId());

        // a CPS resource naming an empty slot: the daemon's error code
        security.setInitialized(false);
        Map<String, String> daemon = CallFixture.parameters("DAEMON");
        // Unlike the connectors, which wrap it as CNAM_TECHNICAL_ERROR, the manager reports the
        // daemon's CPS_API_002 as the error code itself.
        daemon.put("ressourceCPS", "CPS_READER_9");
        assertEquals("CPS_API_002", code(() -> manager.init(daemon, context)));
    }

    @Test
    void directModeUsesTheAppletData() throws Exception {
        // DIRECT takes the key store info and card from the applet data in the security context;
        // the card gets its own id so that its copy into the parameters can be traced.
        security.setCpsAccessModeFromName("DIRECT");
        DirectAuthenticationData applet = security.getDirectAuthenticationData();
        CPSKeyStoreInfo keyStoreInfo = new CPSKeyStoreInfo();
        CPSCard card = CryptoLibWrapper.getCPSCard();
        card.getInfosPS().setIdNatPS("899700000003");
        applet.setKeyStoreInfo(keyStoreInfo);
        applet.setCpsCard(card);
        parameters.put("cps.access.mode", "DIRECT");
        // This init overload takes only the parameters, and the very same key store info object
        // ends up in the security context.
        manager.init(parameters);
        assertSame(keyStoreInfo, security.getKeyStoreInfo());

        // initPSParams copies the applet card's id into both the client PS and the holder national
        // id keys, after which checkPS passes.
        manager.initPSParams(context);
        assertEquals("899700000003", parameters.get("cnam.client.ps"));
        assertEquals("899700000003", parameters.get("porteur.caracteristiquesNationales.identifiantNational.value"));
        manager.checkPS(context);
        // the category of the applet's card (80: test CPS) against a real Vitale card
        parameters.put("carte.nature", "R");
        assertEquals("CNAM_CORE_001", code(() -> manager.check(true, context)));
    }

    @Test
    void checkFollowsACardSwap() throws Exception {
        // STANDARD: reader and client PS both change to the new id, so check follows the swap,
        // empties the assertions and clears the flag; with the card then removed check throws.
        manager.init(parameters, context);
        context.getPsAssertions().put(AssertionType.STANDARD, new SAMLData());
        System.setProperty("reader.cps.idnat", "899700000002");
        parameters.put("cnam.client.ps", "899700000002");
        manager.check(false, context);
        assertEquals("899700000002", context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        assertTrue(context.getPsAssertions().isEmpty());
        assertFalse(security.isInitialized());
        System.setProperty("reader.cps.present", "false");
        assertThrows(CNAMCoreException.class, () -> manager.check(false, context));

        // DAEMON: the daemon's CHECK answers the new card, the session is initialized again
        CallFixture.reset();
        // Here only the reader id changes, yet check still refreshes both the session and the key
        // store info's name id.
        manager.init(CallFixture.parameters("DAEMON"), context);
        System.setProperty("reader.cps.idnat", "899700000002");
        manager.check(false, context);
        assertEquals("899700000002", context.getCpsSessionInfo().getInfosPS().getIdNatPS());
        assertEquals("899700000002", security.getKeyStoreInfo().getNameId());
    }

    @Test
    void checkRefusesMixedTestAndRealCards() throws Exception {
        // The STANDARD parameters pass check with the test card; setting the Vitale nature to R
        // then gives CNAM_CORE_001.
        manager.init(parameters, context);
        manager.check(true, context);
        parameters.put("carte.nature", "R");
        assertEquals("CNAM_CORE_001", code(() -> manager.check(true, context)));

        // After a new init the reader gives category 10, a real card: nature R now passes and a
        // test Vitale card gives CNAM_CORE_002.
        System.setProperty("reader.cps.categorie", "10");
        security.setInitialized(false);
        manager.init(parameters, context);
        manager.check(true, context);
        parameters.put("carte.nature", "T");
        assertEquals("CNAM_CORE_002", code(() -> manager.check(true, context)));
    }

    @Test
    void micaRefusesAnotherVitaleCard() throws Exception {
        manager.init(parameters, context);
        manager.check(true, context);
        // A serial that does not match the Vitale card fails with a message naming it; setting
        // mica.enabled to false skips the serial check.
        parameters.put("carte.identificationExterne.numSerie", "99999999");
        assertTrue(assertThrows(CNAMCoreException.class, () -> manager.check(true, context)).getMessage()
                .contains("99999999"));
        parameters.put("mica.enabled", "false");
        manager.check(true, context);
    }

    @Test
    void checkPSComparesTheConnectedPsWithTheCard() throws Exception {
        manager.init(parameters, context);
        manager.checkPS(context);
        // The connected PS comes from cnam.client.ps: a different id gives CNAM_CORE_003 with both
        // ids in the message, and no id gives CNAM_CORE_004.
        parameters.put("cnam.client.ps", "899700000009");
        CNAMCoreException other = assertThrows(CNAMCoreException.class, () -> manager.checkPS(context));
        assertEquals("CNAM_CORE_003", other.getErrorCode());
        assertEquals("Le PS connecté (899700000009) n’est pas le porteur de la CPS (" + PS + ")", other.getMessage());
        parameters.remove("cnam.client.ps");
        assertEquals("CNAM_CORE_004", code(() -> manager.checkPS(context)));
    }

    @Test
    void initPSParamsFillsTheHolderKeysFromTheCard() throws Exception {
        manager.init(parameters, context);
        // After init, initPSParams writes the holder's identity, card type, category, speciality
        // and billing id with its key into the parameter map under these keys.
        manager.initPSParams(context);
        assertEquals(PS, parameters.get("porteur.caracteristiquesNationales.identifiantNational.value"));
        assertEquals("TESTEUR", parameters.get("porteur.nomPatronymique"));
        assertEquals("TESTEUR", parameters.get("porteur.caracteristiquesNationales.nomExercice"));
        assertEquals("CAMILLE", parameters.get("porteur.prenomUsuel"));
        assertEquals("0", parameters.get("porteur.caracteristiquesNationales.typeCarte"));
        assertEquals("80", parameters.get("cps.categorie.carte"));
        assertEquals("SM54", parameters.get("cps.specialite"));
        assertEquals("12345678", parameters.get("porteur.situationExercice.situationFacturation.identifiantFacturation.value"));
        assertEquals("9", parameters.get("porteur.situationExercice.situationFacturation.identifiantFacturation.cle"));
    }
}
