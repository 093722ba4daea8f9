/*
 * Checks that Connector.get picks the connector class from the CPS access mode held in the
 * security context, and that the connector chosen for INDIRECT accepts init and check without
 * building a session but refuses to produce an assertion.
 */
package com.raltafen.clm.cnam.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.impl.CallFixture;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectorTest {

    private CNAMContext context;

    /**
     * The same method runs before and after each test, so each test starts from the context
     * returned by CallFixture.reset.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        context = CallFixture.reset();
    }

    @Test
    void accessModeSelectsTheConnector() {
        // DIRECT and INDIRECT both map to EmptyConnector; Map.of has no fixed iteration order, so
        // each mode is checked on its own and named in the failure message.
        Map<String, Class<?>> expected = Map.of("STANDARD", StandardConnector.class, "DAEMON", DaemonConnector.class,
                "DAEMON_OPTIM", DaemonOptimConnector.class, "MOBILE", MobileConnector.class,
                "PSC", PscConnector.class, "DIRECT", EmptyConnector.class, "INDIRECT", EmptyConnector.class);
        expected.forEach((mode, type) -> {
            context.getSecurityContext().setCpsAccessModeFromName(mode);
            assertInstanceOf(type, Connector.get(context), mode);
        });
        // OTP is accepted as a mode name, since the next line is reached, but Connector.get has no
        // connector for it.
        context.getSecurityContext().setCpsAccessModeFromName("OTP");
        assertThrows(UnsupportedOperationException.class, () -> Connector.get(context));
    }

    @Test
    void emptyConnectorAcceptsTheSessionButRefusesAnAssertion() throws Exception {
        context.getSecurityContext().setCpsAccessModeFromName("INDIRECT");
        Connector connector = Connector.get(context);
        connector.init(context);
        connector.check(context, true);
        assertNull(context.getCpsSessionInfo());
        CNAMException e = assertThrows(CNAMException.class, () -> connector.getAssertion(Map.of(), context));
        assertEquals("CNAM_TECHNICAL_ERROR", e.getErrorCode());
    }
}
