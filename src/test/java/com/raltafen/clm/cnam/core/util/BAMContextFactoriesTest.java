/*
 * Checks how BAMContextFactory and BAMV2ContextFactory fill a BAM context's coverage from a flat
 * parameter map, and how the v2 factory builds one from an INSi Beneficiaire. In v1 the emitter is
 * the LPS instance parameter. In v2 it is the reader's national id when a key store holding the
 * CPS certificate is set, and the current context's LPS instance parameter when none is. After
 * each test the CNAM context is cleared and the key store removed, since the v2 factory reads
 * both.
 */
package com.raltafen.clm.cnam.core.util;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.CLMSecurityContext;

import fr.cnamts.insirecvit.Beneficiaire;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import siram.bam.ctxbam.ContexteBAM;
import standin.reader.CardReader;

class BAMContextFactoriesTest {

    @AfterEach
    void reset() {
        CNAMContextHolder.currentContext().clear();
        CLMSecurityContext.get().setKeyStoreInfo(null);
    }

    /**
     * Returns a mutable copy so a test can remove entries; the ten pairs are the most Map.of
     * takes, so another key would need Map.ofEntries or a put.
     */
    private static Map<String, String> beneficiary(String nirDate) {
        return new HashMap<>(Map.of("contratAMO.organismeAMO.codeRegime", "01",
                "contratAMO.organismeAMO.codeCaisse", "751", "contratAMO.matriculeAssure.value", "1850712345678",
                "beneficiaire.identite.NIRcertifie.value", "2850712345678",
                "beneficiaire.identite.NIRcertifie.cle", "42",
                "beneficiaire.identite.NIRcertifie.dateCertification", nirDate,
                "beneficiaire.identite.dateNaissance.value", "19850712",
                "beneficiaire.identite.dateNaissance.rang", "1", "beneficiaire.porteur", "1",
                "contexteLPS.lps.instance", "lps-instance"));
    }

    @Test
    void bamContextFromParameters() {
        // An unparsable certification date leaves the date unset rather than failing the whole
        // context.
        ContexteBAM bam = BAMContextFactory.createWithCouverture(beneficiary("bad date"));
        assertEquals("lps-instance", bam.getEmetteur());
        assertEquals("01", bam.getCouverture().getGrandRegime());
        assertEquals("751", bam.getCouverture().getOrganisme());
        assertEquals("1850712345678", bam.getCouverture().getAssure().getId().getNum());
        assertEquals("2850712345678", bam.getCouverture().getBeneficiaire().getNir().getNum());
        assertEquals("42", bam.getCouverture().getBeneficiaire().getNir().getCle());
        assertNull(bam.getCouverture().getBeneficiaire().getNir().getDateCertification());
        assertEquals("19850712", bam.getCouverture().getBeneficiaire().getDateNai());
        // Rang "1" becomes BigInteger.ONE.
        assertEquals(BigInteger.ONE, bam.getCouverture().getBeneficiaire().getRang());
        // Porteur "1" leaves the porteur field null.
        assertNull(bam.getCouverture().getBeneficiaire().getPorteur());

        // Without a NIR value no Nir element is made, even though its key and date parameters are
        // still present.
        Map<String, String> noNir = beneficiary("");
        noNir.remove("beneficiaire.identite.NIRcertifie.value");
        assertNull(BAMContextFactory.createWithCouverture(noNir).getCouverture().getBeneficiaire().getNir());
    }

    @Test
    void bamV2ContextFromParametersAndFromInsiBeneficiary() {
        CPSKeyStoreInfo keyStore = new CPSKeyStoreInfo();
        keyStore.setSignatureCertificate(CardReader.cpsCertificate());
        CLMSecurityContext.get().setKeyStoreInfo(keyStore);
        siram.bam.ctxbam.v2.ContexteBAM bam = BAMV2ContextFactory.createWithCouverture(beneficiary("20200131"));
        // With a key store set, the emitter equals the reader's reader.cps.idnat value.
        assertEquals(CardReader.get("reader.cps.idnat"), bam.getEmetteur());
        // The yyyyMMdd date 20200131 is turned into an XML date, printed as 2020-01-31.
        assertEquals("2020-01-31", bam.getCOUVERTURE().getBENEFICIAIRE().getNir().getDateCertification().toXMLFormat());
        // Even with no parameter map, the context gets an id.
        assertNotNull(BAMV2ContextFactory.create(null).getId());

        // From INSi: the emitter is the current context's LPS instance when no key store is known
        CLMSecurityContext.get().setKeyStoreInfo(null);
        // The v2 emitter parameter is spelled with uppercase LPS, unlike the v1 key in
        // beneficiary.
        CNAMContextHolder.currentContext().getParameters().put("contexteLPS.LPS.instance", "lps-v2");
        Beneficiaire insi = new Beneficiaire();
        insi.setMatriculeOD(new Beneficiaire.Matricule());
        insi.getMatriculeOD().setNumIdentifiant("1850712345678");
        insi.setDateNaissance("19850712");
        insi.setRangNaissance("2");
        bam = BAMV2ContextFactory.createWithCouverture(insi);
        assertEquals("lps-v2", bam.getEmetteur());
        // The matriculeOD number becomes the insured's id and birth rank "2" becomes
        // BigInteger.TWO; with no matriculeIndividu there is no Nir.
        assertEquals("1850712345678", bam.getCOUVERTURE().getASSURE().getId().getNum());
        assertEquals(BigInteger.TWO, bam.getCOUVERTURE().getBENEFICIAIRE().getRang());
        assertEquals("19850712", bam.getCOUVERTURE().getBENEFICIAIRE().getDateNai());
        assertNull(bam.getCOUVERTURE().getBENEFICIAIRE().getNir());
        insi.setMatriculeIndividu(new Beneficiaire.Matricule());
        insi.getMatriculeIndividu().setNumIdentifiant("2850712345678");
        bam = BAMV2ContextFactory.createWithCouverture(insi);
        // The matriculeIndividu number becomes the beneficiary's NIR.
        assertEquals("2850712345678", bam.getCOUVERTURE().getBENEFICIAIRE().getNir().getNum());
        // INSi may leave the birth rank out: the context is built without it
        insi.setRangNaissance(null);
        assertNull(BAMV2ContextFactory.createWithCouverture(insi).getCOUVERTURE().getBENEFICIAIRE().getRang());
        // A null beneficiary still yields a coverage, but without an insured.
        assertNull(BAMV2ContextFactory.createWithCouverture((Beneficiaire) null).getCOUVERTURE().getASSURE());
    }
}
