/*
 * Exercises PSAssertionManager and VitaleAssertionManager directly on the current thread's CNAM
 * context, after the connector has been initialised from CardReader with a PS number, PIN and
 * national id. The PS tests cover the billing attributes that typed assertions need, reuse of a
 * cached assertion per type within its lifetime and for one issuer, and the DAEMON and DIRECT
 * access modes, the latter waiting on another thread. The Vitale tests build assertions from the
 * card serial, from an APCV token, or signed for profession 21. reset runs after each test, so
 * cached assertions and reader settings do not carry over.
 */
package com.raltafen.clm.cnam.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMCoreRuntimeException;
import com.raltafen.clm.cnam.core.connector.Connector;
import com.raltafen.clm.cnam.core.impl.CallFixture;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.security.remote.DirectAuthenticationData;
import com.raltafen.clm.tools.assertion.AssertionDom;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import standin.reader.CardReader;

class AssertionManagersTest {

    /**
     * Prefix of the billing id parameters; FACT + "value" and FACT + "cle" together give the
     * identifiantFacturation attribute.
     */
    private static final String FACT = "porteur.situationExercice.situationFacturation.identifiantFacturation.";

    /**
     * JUnit makes a new instance per test, so each test gets fresh managers over the same thread
     * context.
     */
    private final CNAMContext context = CNAMContextHolder.currentContext();
    private final Map<String, String> parameters = context.getParameters();
    private final PSAssertionManager psManager = new PSAssertionManager();
    private final VitaleAssertionManager vitaleManager = new VitaleAssertionManager();

    @BeforeEach
    void readCard() throws Exception {
        parameters.putAll(Map.of("cnam.client.ps", CallFixture.PS, "cps.pin.code", "1234",
                "porteur.caracteristiquesNationales.identifiantNational.value", CallFixture.PS));
        // Runs before every test, so each one starts with the connector initialised for this
        // context.
        Connector.get(context).init(context);
    }

    @AfterEach
    void reset() {
        CallFixture.reset();
    }

    private static String text(Node assertion) {
        return AssertionDom.toText(assertion);
    }

    @Test
    void psAssertionIsSignedAndTypedOnesNeedTheBillingId() throws Exception {
        // An ADR assertion without any billing id fails with CNAM_CORE_013.
        CNAMCoreRuntimeException error = assertThrows(CNAMCoreRuntimeException.class,
                () -> psManager.getAssertion(2, AssertionType.ADR, context));
        assertEquals(new CNAMCoreException("CNAM_CORE_013").getMessage(), error.getMessage());
        parameters.put(FACT + "value", "12345678");
        // The billing value alone is still not enough for an EPU assertion.
        assertThrows(CNAMCoreRuntimeException.class, () -> psManager.getAssertion(2, AssertionType.EPU, context));

        parameters.putAll(Map.of(FACT + "cle", "9", "codeSpecialiteAMO", "01"));
        Node assertion = psManager.getAssertion(2, AssertionType.ADR, context);
        // Value 12345678 and key 9 are joined into the attribute value 123456789.
        assertTrue(text(assertion).contains("Name=\"identifiantFacturation\"><saml:AttributeValue>123456789<"));
        assertTrue(text(assertion).contains("<saml:AttributeValue>01<"));
        assertTrue(text(assertion).contains(">" + CallFixture.PS + "</saml:NameID>"));
        // The signature checks out against the public key of the reader's CPS certificate.
        assertTrue(CallFixture.signatureValid(assertion, CardReader.cpsCertificate().getPublicKey()));
        // A STANDARD assertion carries no billing attribute, even when the parameters hold one.
        assertFalse(text(psManager.getAssertion(2, AssertionType.STANDARD, context)).contains("identifiantFacturation"));
    }

    @Test
    void psAssertionIsReusedWithinItsLifetimeForTheSameIssuer() throws Exception {
        Node first = psManager.getAssertion(2, AssertionType.STANDARD, context);
        // Level 2 returns the cached node itself; level 1 builds a new one and replaces the cache
        // entry.
        assertSame(first, psManager.getAssertion(2, AssertionType.STANDARD, context));
        Node forced = psManager.getAssertion(1, AssertionType.STANDARD, context);
        assertNotSame(first, forced);
        SAMLData cached = context.getPsAssertions().get(AssertionType.STANDARD);
        assertSame(forced, cached.getAssertionPS());

        // Backdates the cached assertion: at 54 minutes old it is still reused, at 56 minutes old
        // it is rebuilt, so its lifetime ends between the two.
        cached.setAssertionPSDate(new Date(System.currentTimeMillis() - 54 * 60_000));
        assertSame(forced, psManager.getAssertion(2, AssertionType.STANDARD, context));
        cached.setAssertionPSDate(new Date(System.currentTimeMillis() - 56 * 60_000));
        Node renewed = psManager.getAssertion(2, AssertionType.STANDARD, context);
        assertNotSame(forced, renewed);

        // A fresh entry is still rebuilt once its recorded issuer no longer matches.
        context.getPsAssertions().get(AssertionType.STANDARD).setAssertionPSIssuer("CN=Other CA");
        assertNotSame(renewed, psManager.getAssertion(2, AssertionType.STANDARD, context));
    }

    @Test
    void daemonModeAssertionComesFromTheDaemon() throws Exception {
        CLMSecurityContext.get().setCpsAccessModeFromName("DAEMON");
        // Here the specialty comes from cps.specialite and lands in a codeSpecialite attribute,
        // unlike codeSpecialiteAMO in the standard-mode test.
        parameters.putAll(Map.of(FACT + "value", "12345678", FACT + "cle", "9", "cps.specialite", "SM54"));
        Node assertion = psManager.getAssertion(2, AssertionType.INS, context);
        assertTrue(text(assertion).contains(">123456789<"));
        assertTrue(text(assertion).contains("Name=\"codeSpecialite\"><saml:AttributeValue>SM54<"));
        assertTrue(text(assertion).contains(">" + CallFixture.PS + "</saml:NameID>"));
        assertTrue(CallFixture.signatureValid(assertion, CardReader.cpsCertificate().getPublicKey()));
    }

    @Test
    void directModeWaitsForTheAppletsAssertionOrError() {
        // In DIRECT mode getAssertion waits until another thread fills the
        // DirectAuthenticationData SAML data or sets an error; the 400 ms and 500 ms delays make
        // the call block first.
        CLMSecurityContext.get().setCpsAccessModeFromName("DIRECT");
        DirectAuthenticationData applet = CLMSecurityContext.get().getDirectAuthenticationData();
        Node filled = AssertionDom.fromText("<Assertion/>");
        applet(400, () -> applet.getSamlData().setAssertionPS(filled));
        // assertSame shows that the applet's node is returned as is. assertTimeoutPreemptively
        // bounds the wait to 10 seconds, so a missed wake-up fails the test instead of hanging it.
        assertSame(filled, assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> psManager.getAssertion(1, AssertionType.STANDARD, context)));

        applet(500, () -> applet.setError("carte retirée"));
        CNAMCoreRuntimeException error = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(CNAMCoreRuntimeException.class, () -> psManager.getAssertion(1, AssertionType.STANDARD, context)));
        // The applet's error text becomes the detail of CNAM_CORE_010.
        assertEquals(new CNAMCoreException("CNAM_CORE_010", "carte retirée").getMessage(), error.getMessage());
    }

    /** The applet's own thread: acts after the delay. */
    private static void applet(long delay, Runnable action) {
        // An interrupt during the sleep ends the thread without running the action.
        new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    @Test
    void vitaleAssertionForTheCardOrTheApcvToken() {
        // When the assertion is required (true) and there is no card serial, the call fails with
        // CNAM_CORE_011 wrapping CNAM_CORE_012's label; when it is not required, the call returns
        // null.
        CNAMCoreRuntimeException error = assertThrows(CNAMCoreRuntimeException.class,
                () -> vitaleManager.getAssertionVitale(1, true, context));
        String missing = new CNAMCoreException("CNAM_CORE_012").getMessage();
        assertEquals(new CNAMCoreException("CNAM_CORE_011", missing).getMessage(), error.getMessage());
        assertNull(vitaleManager.getAssertionVitale(1, false, context));

        parameters.put("carte.identificationExterne.numSerie", "12345678");
        // The serial is padded to twelve characters and the PS is the issuer. The assertion is
        // unsigned, and the context records the padded number.
        String card = text(vitaleManager.getAssertionVitale(1, true, context));
        assertTrue(card.contains(">000012345678</saml:NameID>"));
        assertTrue(card.contains(">" + CallFixture.PS + "</saml:Issuer>"));
        assertFalse(card.contains("Signature"));
        assertEquals("000012345678", context.getAssertionVitaleNum());

        // With an APCV token the required assertion carries the token; when not required, the
        // manager still returns null.
        parameters.put("carte.apcv.token", "apcv-token-1");
        assertTrue(text(vitaleManager.getAssertionVitale(1, true, context)).contains(">apcv-token-1<"));
        assertNull(vitaleManager.getAssertionVitale(1, false, context));
    }

    @Test
    void vitaleAssertionIsSignedForProfession21ThroughMica() throws Exception {
        parameters.putAll(Map.of("cps.profession.ps", "21", "carte.identificationExterne.numSerie", "12345678"));
        // Session info built from the parameters, with profession 21, makes the Vitale assertion
        // signed by the reader's Vitale key.
        context.setCpsSessionInfo(CPSCardMapper.fill(context));
        Node signed = vitaleManager.getAssertionVitale(1, true, context);
        assertTrue(CallFixture.signatureValid(signed, CardReader.vitaleKeyPair().getPublic()));

        // With the reader reporting no Vitale card, the signed assertion cannot be made and the
        // error is a CNAM_CORE_011 message; reset clears this property afterwards.
        System.setProperty("reader.vitale.present", "false");
        CNAMCoreRuntimeException error = assertThrows(CNAMCoreRuntimeException.class,
                () -> vitaleManager.getAssertionVitale(1, true, context));
        assertTrue(error.getMessage().startsWith(new CNAMCoreException("CNAM_CORE_011", "").getMessage()));
    }
}
