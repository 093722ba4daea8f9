/*
 * Checks the helper classes of the core util package against the real enums and the shared CNAM
 * context. The tests cover how TLS actions are looked up by URN and split into service groups, how
 * the timer feeds the context traces, and how assertion data in the current and the older model
 * both deserialize to the same model. They also cover filling a CPS card from context parameters,
 * and masking of sensitive values in parameter logs and in CXF logging payloads. Each test that
 * writes to the context relies on reset() to clear it afterwards.
 */
package com.raltafen.clm.cnam.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.impl.TLSActions;
import com.raltafen.clm.regulatory.model.CPSCard;
import com.raltafen.clm.regulatory.model.InfosPS;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.tools.assertion.AssertionDom;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ext.logging.event.EventType;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogEventSender;
import org.apache.cxf.feature.DelegatingFeature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HelpersTest {

    /**
     * The holder's current context, so what one test puts into it must be cleared before the next
     * test runs.
     */
    private final CNAMContext context = CNAMContextHolder.currentContext();

    @AfterEach
    void reset() {
        context.clear();
    }

    /**
     * Counts the enum constants a group predicate accepts, so each group's size can be compared as
     * a number.
     */
    private static long count(Predicate<TLSActions> group) {
        return Arrays.stream(TLSActions.values()).filter(group).count();
    }

    @Test
    void actionsAreFoundByUrnAndGroupedByService() {
        assertEquals(TLSActions.INFO_MT, TLSActions.getActionFromUrn("urn:MT:3.0.0:LireMT"));
        // The URN lookup is case-sensitive: the same URN in lower case finds no action.
        assertNull(TLSActions.getActionFromUrn("urn:mt:3.0.0:liremt"));

        List<Predicate<TLSActions>> groups = List.of(TLSActionsHelper::isInsi, TLSActionsHelper::isApcv,
                TLSActionsHelper::isEpu, TLSActionsHelper::isTpg);
        // Group sizes in the order of the list: 6 INSI, 4 APCV, 4 EPU and 5 TPG actions.
        assertEquals(List.of(6L, 4L, 4L, 5L), groups.stream().map(HelpersTest::count).toList());
        for (TLSActions action : TLSActions.values()) {
            // No action may belong to more than one group; the action name is the failure message.
            assertTrue(groups.stream().filter(group -> group.test(action)).count() <= 1, action.name());
        }
        assertTrue(TLSActionsHelper.isInsi(TLSActions.INS_VERIFIER_LOT_RETRAIT_HOMOLOGATION));
        assertTrue(TLSActionsHelper.isApcv(TLSActions.APCV_SIGNER_VITALE));
        assertTrue(TLSActionsHelper.isEpu(TLSActions.EPU_RECHERCHER_ORDONANCE_NUMERIQUE));
        assertTrue(TLSActionsHelper.isTpg(TLSActions.RESTITUTION_AMC));
        // An action can also belong to no group, as INFO_MT shows.
        assertTrue(groups.stream().noneMatch(group -> group.test(TLSActions.INFO_MT)));
    }

    @Test
    void timersFeedTheContextTraces() throws Exception {
        long handle = TracesUtil.startTimer();
        // Each start gives a new handle, so two timers can run at once.
        assertNotEquals(handle, TracesUtil.startTimer());
        Thread.sleep(20);
        long elapsed = TracesUtil.stopTimer(handle);
        assertTrue(elapsed >= 20, "elapsed " + elapsed);
        // A handle is used up by its first stop; stopping it again gives -1.
        assertEquals(-1, TracesUtil.stopTimer(handle));
        context.addTrace("Appel", elapsed);
        // addTrace appends "label : n ms" as the last trace, e.g. "Appel : 23 ms".
        assertEquals("Appel : " + elapsed + " ms", context.getTraces().get(context.getTraces().size() - 1));
    }

    @Test
    void assertionDataIsReadInBothFormats() throws Exception {
        // A fixed instant, so the date read back can be compared for exact equality.
        Date date = new Date(1_700_000_000_000L);
        SAMLData current = new SAMLData();
        current.setId("_new");
        current.setAssertionPS(AssertionDom.fromText("<Assertion ID=\"_new\">n</Assertion>"));
        // Round trip: the current SAMLData is serialized by ResipSerializer and read back by
        // AssertionDeserializer.
        SAMLData read = AssertionDeserializer.deserialize(ResipSerializer.serialize(current));
        assertEquals("_new", read.getId());
        assertEquals("n", read.getAssertionPS().getTextContent());

        // The older SAMLData class also carries the assertion date and issuer; the deserializer
        // must carry both into the current model.
        com.raltafen.clm.security.remote.SAMLData old = new com.raltafen.clm.security.remote.SAMLData();
        old.setId("_old");
        old.setAssertionPSDate(date);
        old.setAssertionPSIssuer("CN=Old CA");
        old.setAssertionPS(AssertionDom.fromText("<Assertion ID=\"_old\">o</Assertion>"));
        read = AssertionDeserializer.deserialize(ResipSerializer.serialize(old));
        assertEquals("_old", read.getId());
        assertEquals(date, read.getAssertionPSDate());
        assertEquals("CN=Old CA", read.getAssertionPSIssuer());
        assertEquals("o", read.getAssertionPS().getTextContent());
    }

    @Test
    void cpsCardIsFilledFromParameters() {
        // Keys read by CPSCardMapper: PS id, profession code, card category and billing id, all as
        // text.
        context.getParameters().putAll(Map.of("cnam.client.ps", "899700000001", "cps.profession.ps", "21",
                "cps.categorie.carte", "80", "identifiant.facturation", "123456789"));
        CPSCard card = CPSCardMapper.fill(context);
        // The profession code comes in as the text "21" and is kept as the Integer 21.
        assertEquals(Integer.valueOf(21), card.getInfosPS().getCodeProfessionPS());
        assertEquals("899700000001", card.getInfosPS().getIdNatPS());
        // The cast is needed because getInfosPS is typed as the card library's InfosPS, which has
        // no billing id.
        assertEquals("123456789", ((InfosPS) card.getInfosPS()).getIdentifiantFacturation());
        assertEquals("80", card.getInfosCarte().getCategorieCarte());
    }

    @Test
    void logsAreAnonymised() throws Exception {
        // The NIR and the trust store password must not appear in the log text, while the PS id
        // stays readable.
        String text = AnonymizerUtil.anonymizeLogsForParameters(Map.of("beneficiaire.identite.NIRcertifie.value",
                "1850712345678", "javax.net.ssl.trustStorePassword", "secret", "cnam.client.ps", "899700000001"));
        assertFalse(text.contains("1850712345678") || text.contains("secret"), text);
        assertTrue(text.contains("899700000001"), text);

        String payload = "<ns:ASSURE><ns:Num>1850712345678</ns:Num><Nom>DUPONT</Nom></ns:ASSURE>";
        // With masking on, the number inside the ASSURE element is hidden but the sibling Nom
        // value stays; with masking off the payload comes back unchanged.
        String masked = send(LoggingFeatureBuilder.build(true), payload);
        assertFalse(masked.contains("1850712345678"));
        assertTrue(masked.contains("DUPONT"));
        assertEquals(payload, send(LoggingFeatureBuilder.build(false), payload));
    }

    /** The payload as the feature's outgoing sender leaves it. */
    private static String send(LoggingFeature feature, String payload) throws Exception {
        // Reflection reaches the feature wrapped by DelegatingFeature, then its outgoing pretty
        // filter, which is the sender that rewrites payloads.
        Field delegate = DelegatingFeature.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        Object portable = delegate.get(feature);
        Field out = portable.getClass().getDeclaredField("outPrettyFilter");
        out.setAccessible(true);
        LogEvent event = new LogEvent();
        event.setPayload(payload);
        event.setPortTypeName(new QName("Port"));
        event.setServiceName(new QName("Service"));
        // REQ_OUT sends the event down the outgoing path.
        event.setType(EventType.REQ_OUT);
        event.setHeaders(Map.of());
        ((LogEventSender) out.get(portable)).send(event);
        // The filter rewrites the payload inside the event it is given, so the same event is read
        // back.
        return event.getPayload();
    }
}
