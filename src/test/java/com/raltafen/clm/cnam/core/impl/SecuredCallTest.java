/*
 * Runs the example Agent against a CnamServiceStandIn started once for the class and checks what
 * the service received: the PS and Vitale identities, when the PS assertion is reused or renewed,
 * the error when a required Vitale assertion cannot be built, and the masking of the PS in CXF
 * logs. Calls go through call, which turns the service's k=v;k=v answer into a map. The fixture is
 * reset before and after each test, so every test sets its parameters again.
 */
package com.raltafen.clm.cnam.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CxfClientFactory;
import com.raltafen.clm.security.CLMSecurityContext;

import example.SecuredCallExample.Agent;
import example.SecuredCallExample.AgentException;

import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.cnam.CnamService;
import standin.cnam.CnamServiceStandIn;

class SecuredCallTest {

    private static CnamServiceStandIn service;
    private static Agent agent;

    @BeforeAll
    static void start() throws Exception {
        service = CnamServiceStandIn.start();
        // One autowired Agent serves every test; per-test state lives in the contexts that reset
        // clears.
        agent = CallFixture.agent();
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    /**
     * Running reset on both sides keeps state from an earlier test, or from one that failed
     * mid-call, out of the next one.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        CallFixture.reset();
    }

    private Map<String, String> call(TLSActions action, Function<CnamService, String> operation) throws Exception {
        return CallFixture.fields(agent.call(service.url(), action, operation));
    }

    @Test
    void standardCallSendsTheAssertions() throws Exception {
        callsCarryTheAssertions("STANDARD");
    }

    @Test
    void daemonCallSendsTheAssertions() throws Exception {
        callsCarryTheAssertions("DAEMON");
    }

    /**
     * The same checks run in each access mode. The mode assertion shows that the cps.access.mode
     * parameter reached the security context, which reset had put back to STANDARD.
     */
    private void callsCarryTheAssertions(String mode) throws Exception {
        CallFixture.parameters(mode);
        Map<String, String> first = call(TLSActions.GET_VERSIONS_REFERENTIEL, p -> p.getVersionsReferentiel("v"));
        Map<String, String> second = call(TLSActions.GET_VERSIONS_REFERENTIEL, p -> p.getVersionsReferentiel("v"));
        assertEquals(mode, CLMSecurityContext.get().getCpsAccessMode().name());
        assertEquals("GET_VERSIONS_REFERENTIEL", first.get("action"));
        assertEquals(CallFixture.PS, first.get("ps"));
        // A referential versions call carries no Vitale assertion.
        assertNull(first.get("vitale"));
        // level 2: the cached PS assertion is sent again
        assertEquals(first.get("assertionPS"), second.get("assertionPS"));

        Map<String, String> historique = call(TLSActions.HISTORIQUE_REMBOURSEMENT, p -> p.consulterHistorique("h"));
        Map<String, String> again = call(TLSActions.HISTORIQUE_REMBOURSEMENT, p -> p.consulterHistorique("h"));
        assertEquals(CallFixture.PS, historique.get("ps"));
        // The card serial 12345678 from parameters, left-padded with zeros to twelve characters.
        assertEquals("000012345678", historique.get("vitale"));
        // level 1: a new PS assertion on each call
        assertNotEquals(second.get("assertionPS"), historique.get("assertionPS"));
        assertNotEquals(historique.get("assertionPS"), again.get("assertionPS"));
    }

    @Test
    void mandatoryVitaleAssertionWithoutSerialFails() {
        // Without the card serial, the history action, which needs a Vitale assertion, cannot get
        // one.
        CallFixture.parameters("STANDARD").remove("carte.identificationExterne.numSerie");
        AgentException e = assertThrows(AgentException.class,
                () -> agent.call(service.url(), TLSActions.HISTORIQUE_REMBOURSEMENT, p -> p.consulterHistorique("h")));
        // SAMLMessageHandler's CNAM_CORE_011 (label only) wraps CNAM_CORE_012's label; the agent's default code
        String label = new CNAMCoreException("CNAM_CORE_011", new CNAMCoreException("CNAM_CORE_012").getMessage())
                .getMessage();
        assertEquals("CNAM_CORE_000", e.getErrorCode());
        assertEquals(label, e.getMessage());
        // Pins the French text itself, so the check does not pass merely because both sides build
        // the same message.
        assertTrue(label.startsWith("Erreur lors de la création de l’assertion Vitale : Une assertion Vitale est"));
    }

    @Test
    void cxfLogMasksTheNameIdUnlessDisabled() throws Exception {
        Map<String, String> parameters = CallFixture.parameters("STANDARD");
        // With default parameters the anonymizing log sender writes the request, with the NameID
        // replaced by asterisks.
        String masked = loggedRequest("com.raltafen.regulatory.anonymization.CxfLogEventSender", this::versions);
        assertTrue(masked.contains("<saml:NameID>****</saml:NameID>"), masked);
        assertFalse(masked.contains(CallFixture.PS), masked);
        // With anonymization disabled, the request goes to the standard CXF service logger with
        // the PS in clear.
        parameters.put("shouldAnonymizeCxfLogs", "false");
        String clear = loggedRequest("org.apache.cxf.services", this::versions);
        assertTrue(clear.contains(CallFixture.PS), clear);
    }

    @Test
    void setupCxfClientLogsOnlyTheClientItSetsUp() throws Exception {
        CallFixture.parameters("STANDARD");
        // A separate client to the same service, set up through the shared CxfClientFactory, must
        // not make the agent's own request appear in clear in the CXF service log.
        JaxWsProxyFactoryBean other = new JaxWsProxyFactoryBean();
        other.setServiceClass(CnamService.class);
        other.setAddress(service.url());
        CNAMFactoryImpl.getApplicationContext().getBean(CxfClientFactory.class).setupCxfClient(other.create());
        String clear = loggedRequest("org.apache.cxf.services", this::versions);
        assertFalse(clear.contains(CallFixture.PS), clear);
    }

    /**
     * Returns Object so it can be passed as a Callable.
     */
    private Object versions() throws Exception {
        return call(TLSActions.GET_VERSIONS_REFERENTIEL, p -> p.getVersionsReferentiel("v"));
    }

    /** What the logger logged of the request of a call (the answer, which holds the PS, is cut off). */
    private String loggedRequest(String logger, Callable<?> call) throws Exception {
        StringWriter out = new StringWriter();
        // The layout writes the logger name and the message, one event per line, into the
        // StringWriter.
        WriterAppender appender = WriterAppender.newBuilder().setName("capture").setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%c %m%n").build()).build();
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Setting the level first creates a logger config for exactly this name, so the appender
        // added next is not attached to a parent config.
        Configurator.setLevel(logger, Level.INFO);
        context.getConfiguration().getLoggerConfig(logger).addAppender(appender, Level.INFO, null);
        context.updateLoggers();
        try {
            call.call();
        } finally {
            // Removing the logger config also drops the capture appender. This runs in finally, so
            // a failing call leaves no capture behind for later tests.
            context.getConfiguration().removeLogger(logger);
            context.updateLoggers();
        }
        String log = out.toString();
        // Keeps the text before the first RESP_IN marker, or the whole log when there is none;
        // e.g. "a RESP_IN b" becomes "a ".
        return log.indexOf("RESP_IN") < 0 ? log : log.substring(0, log.indexOf("RESP_IN"));
    }
}
