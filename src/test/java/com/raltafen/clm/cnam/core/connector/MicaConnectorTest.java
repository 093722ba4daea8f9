/*
 * Exercises MicaConnector.check after init in the set-up, covering two rules: a test or real CPS
 * category must agree with the nature of the Vitale card, and the Vitale serial is checked only
 * once mica.enabled is true. The category compared depends on the access mode: in the default mode
 * and DAEMON the session card's category 80 is used, while DAEMON_OPTIM and MOBILE use the
 * cps.categorie.carte parameter, here 10.
 */
package com.raltafen.clm.cnam.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cnam.core.impl.CallFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MicaConnector is created directly: Connector.get never returns it. */
class MicaConnectorTest {

    private CNAMContext context;

    private final MicaConnector connector = new MicaConnector();

    @BeforeEach
    void init() throws Exception {
        context = CallFixture.reset();
        // The context is replaced before init so init works on the one each test then changes.
        connector.init(context);
    }

    @AfterEach
    void reset() {
        CallFixture.reset();
    }

    /**
     * Error code of a check that must throw a CNAMException.
     */
    private String failure() {
        return assertThrows(CNAMException.class, () -> connector.check(context, true)).getErrorCode();
    }

    @Test
    void micaRefusesTestAndRealCardsTogetherWithTheCategoryOfTheMode() throws Exception {
        // the session card is a test CPS (category 80), the parameter says a real one
        context.setCpsSessionInfo(CryptoLibWrapper.getCPSCard());
        context.getParameters().put("cps.categorie.carte", "10");

        // Default mode: the session card's test category against a real Vitale card gives
        // CNAM_CORE_001.
        context.getParameters().put("carte.nature", "R");
        assertEquals("CNAM_CORE_001", failure());
        // DAEMON also reads the session card, so a test Vitale card passes.
        context.getSecurityContext().setCpsAccessModeFromName("DAEMON");
        context.getParameters().put("carte.nature", "T");
        connector.check(context, true);

        // DAEMON_OPTIM takes category 10 from the parameter, so a test Vitale card gives
        // CNAM_CORE_002; MOBILE does the same, so a real Vitale card passes.
        context.getSecurityContext().setCpsAccessModeFromName("DAEMON_OPTIM");
        assertEquals("CNAM_CORE_002", failure());
        context.getSecurityContext().setCpsAccessModeFromName("MOBILE");
        context.getParameters().put("carte.nature", "R");
        connector.check(context, true);
    }

    @Test
    void micaChecksTheVitaleCardOnlyWhenEnabled() throws Exception {
        // Without mica.enabled a different serial passes; once enabled it fails with
        // CNAM_TECHNICAL_ERROR, and serial 12345678 with resource VITALE_READER_0 passes.
        context.getParameters().put("carte.identificationExterne.numSerie", "87654321");
        connector.check(context, true);
        context.getParameters().put("mica.enabled", "true");
        assertEquals("CNAM_TECHNICAL_ERROR", failure());
        context.getParameters().put("carte.identificationExterne.numSerie", "12345678");
        context.getParameters().put("ressourceVitale", "VITALE_READER_0");
        connector.check(context, true);
    }
}
