/*
 * Checks how request parameters are normalised and validated before a CNAM call. The tests cover
 * padding and splitting of card and billing values, removing blank entries, and mirroring the
 * commercial version between its lower and upper case keys. They also cover turning off MICA
 * checks, copying LPS keys to their V2 spelling, and the date checks for APCV tokens and
 * eCarteVitale answers. Three validators are compared side by side: ParametersUtil, Validator and
 * the AbstractCNAMService helpers, which a subclass reaches. Each failing case is identified by
 * the error code of the CNAMException it throws.
 */
package com.raltafen.clm.cnam.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.impl.AbstractCNAMService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ParametersTest {

    /**
     * Same key in two spellings: lps in lower case here, LPS in upper case below.
     */
    private static final String LOWER = "contexteLPS.lps.versionCommerciale";
    private static final String UPPER = "contexteLPS.LPS.versionCommerciale";
    private static final String NUM_SERIE = "carte.identificationExterne.numSerie";
    /**
     * Prefix of the two keys that split billing ids are written to, ending in value and cle.
     */
    private static final String FACT = "porteur.situationExercice.situationFacturation.identifiantFacturation.";
    /**
     * One day ahead of class loading, in the yyyyMMddHHmmss form of the APCV expiry date, so it
     * stays in the future while the tests run.
     */
    private static final String FUTURE = LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

    /** The agent helpers whose codes differ, reachable from a subclass. */
    private final Agent agent = new Agent();

    /**
     * The service versions of the checks throw CNAMCoreException with CNAM_CORE_ codes, unlike
     * Validator.
     */
    static class Agent extends AbstractCNAMService {
        void version(Map<String, String> p) throws CNAMCoreException { validateVersionCommercialeParameter(p); }
        void apcv(Map<String, String> p) throws CNAMCoreException { validateApCVToken(p); }
    }

    /**
     * Builds a mutable map from key, value pairs; an odd count of arguments runs past the array
     * end. HashMap takes the null value used below.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Fails the test when no CNAMException is thrown, otherwise returns its code for comparison.
     */
    private static String code(Executable call) {
        return assertThrows(CNAMException.class, call).getErrorCode();
    }

    @Test
    void formatPadsSerialAndSplitsBillingId() {
        Map<String, String> p = map(NUM_SERIE, "1234", "identifiant.facturation", "123456789");
        ParametersUtil.formatParameters(p);
        // The serial "1234" is left-padded with zeros to 12 digits.
        assertEquals("000000001234", p.get(NUM_SERIE));
        // "123456789" splits into the first 8 digits as the value and the last digit as the key
        // cle.
        assertEquals("12345678", p.get(FACT + "value"));
        assertEquals("9", p.get(FACT + "cle"));
        p = map("identifiant.facturation", " ");
        ParametersUtil.formatParameters(p);
        // A blank billing id produces no split keys.
        assertFalse(p.containsKey(FACT + "value"));
    }

    @Test
    void blankParametersAreRemoved() {
        Map<String, String> p = map("a", " ", "b", "", "c", null, "d", "x");
        ParametersUtil.cleanEmptyParameters(p);
        // Blank, empty and null values are all removed; only "d" survives.
        assertEquals(Map.of("d", "x"), p);
    }

    @Test
    void commercialVersionIsMirroredOrMissing() throws Exception {
        Map<String, String> p = map(UPPER, "2.0");
        ParametersUtil.validateVersionCommerciale(p);
        // With only the upper key set, ParametersUtil copies it to the lower key.
        assertEquals("2.0", p.get(LOWER));
        p = map(LOWER, "1.0", UPPER, "3.0");
        ParametersUtil.validateVersionCommerciale(p);
        // With both keys set, the upper value 3.0 is kept, not overwritten by the lower one.
        assertEquals("3.0", p.get(UPPER));
        assertEquals("CNAM_TECHNICAL_ERROR", code(() -> ParametersUtil.validateVersionCommerciale(map(LOWER, " "))));

        p = map(LOWER, "1.0", UPPER, " ");
        Validator.validateVersionCommercialeParameter(p);
        // Validator fills a blank upper key from the lower one; with neither key set it fails as a
        // missing parameter.
        assertEquals("1.0", p.get(UPPER));
        assertEquals("CNAM_MISSING_MANDATORY_PARAM", code(() -> Validator.validateVersionCommercialeParameter(map())));

        p = map(UPPER, "4.0");
        agent.version(p);
        assertEquals("4.0", p.get(LOWER));
        // The service version copies upper to lower too, but an empty upper key fails with
        // CNAM_CORE_000.
        assertEquals("CNAM_CORE_000", code(() -> agent.version(map(UPPER, ""))));
    }

    @Test
    void micaIsDisabledWithoutSerialOrWithApcvToken() {
        Map<String, String> p = map("mica.enabled", "true", NUM_SERIE, "1");
        ParametersUtil.disableMicaControl(p);
        // A serial number and no APCV token leave MICA enabled.
        assertEquals("true", p.get("mica.enabled"));
        p.put("carte.apcv.token", "tok");
        ParametersUtil.disableMicaControl(p);
        assertEquals("false", p.get("mica.enabled"));
        p = map("mica.enabled", "true");
        ParametersUtil.disableMicaControl(p);
        // Without a serial number MICA is turned off even when no token is present.
        assertEquals("false", p.get("mica.enabled"));
    }

    @Test
    void lpsKeysAreCopiedToV2() {
        Map<String, String> p = map("contexteLPS.lps.version", "1", "contexteLPS.lps.idam.value", "I",
                "contexteLPS.lps.id", "ID", "contexteLPS.lps.nom", "N", "contexteLPS.lps.instance", "X",
                "contexteLPS.LPS.nom", "KEPT");
        // Each lower-case lps key is copied to its LPS spelling, idam becoming IDAM; an LPS key
        // already present keeps its value, so nom stays "KEPT".
        ParametersUtil.updateContextLPStoV2(p);
        assertEquals("1", p.get("contexteLPS.LPS.version"));
        assertEquals("I", p.get("contexteLPS.LPS.IDAM.value"));
        assertEquals("ID", p.get("contexteLPS.LPS.id"));
        assertEquals("X", p.get("contexteLPS.LPS.instance"));
        assertEquals("KEPT", p.get("contexteLPS.LPS.nom"));
    }

    @Test
    void apcvTokenNeedsAValidDateAndAToken() throws Exception {
        String expired = "20000101000000";
        // A map without any APCV key passes; checks apply only once token data is given.
        Validator.validateApCVToken(map());
        Validator.validateApCVToken(map("carte.apcv.expireDate", FUTURE, "carte.apcv.token", "tok"));
        assertEquals("CNAM_GENERIC_ERROR", code(() -> Validator.validateApCVToken(
                map("carte.apcv.expireDate", expired, "carte.apcv.token", "tok"))));
        // A valid date without a token fails, as does a token without a date on the next line.
        assertEquals("CNAM_GENERIC_ERROR", code(() -> Validator.validateApCVToken(map("carte.apcv.expireDate", FUTURE))));
        assertEquals("CNAM_GENERIC_ERROR", code(() -> Validator.validateApCVToken(map("carte.apcv.token", "tok"))));
        assertEquals("CNAM_GENERIC_ERROR", code(() -> Validator.validateApCVToken(
                map("carte.apcv.expireDate", "bad", "carte.apcv.token", "tok"))));

        agent.apcv(map("carte.apcv.expireDate", FUTURE, "carte.apcv.token", "tok"));
        // The service check fails with CNAM_CORE_017 for an expired date, a missing date or an
        // unparsable date.
        assertEquals("CNAM_CORE_017", code(() -> agent.apcv(map("carte.apcv.expireDate", expired, "carte.apcv.token", "t"))));
        assertEquals("CNAM_CORE_017", code(() -> agent.apcv(map("carte.apcv.token", "tok"))));
        assertEquals("CNAM_CORE_017", code(() -> agent.apcv(map("carte.apcv.expireDate", "bad"))));
        // A blank value counts as missing for validateParameter.
        assertEquals("CNAM_MISSING_MANDATORY_PARAM", code(() -> Validator.validateParameter(map("k", " "), "k")));
    }

    @Test
    void eCarteVitaleContextLastsThirtyMinutes() throws Exception {
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        CNAMContext context = new CNAMContext();
        // No answer date means nothing to check.
        context.validationECarteVitale(map());
        context.validationECarteVitale(map("eCarteVitale.dateReponse", LocalDateTime.now().minusMinutes(29).format(pattern)));
        // An answer 29 minutes old passes and one 31 minutes old fails, so the limit lies between
        // them; an unparsable date fails the same way.
        assertEquals("ECV_000", code(() -> context.validationECarteVitale(
                map("eCarteVitale.dateReponse", LocalDateTime.now().minusMinutes(31).format(pattern)))));
        assertEquals("ECV_000", code(() -> context.validationECarteVitale(map("eCarteVitale.dateReponse", "hier"))));
    }
}
