/*
 * Checks how the CNAM context and CNAMObjectFactory build Vitale card data, CPS data and the LPS
 * context from flat dotted parameter keys in the current context's parameter map. Each test fills
 * that map, calls a create method, and checks the built object. For the LPS context it also checks
 * the values written back into the map. After each test the context is emptied and the security
 * key store dropped, so the next test starts bare.
 */
package com.raltafen.clm.cnam.core;

import static org.junit.jupiter.api.Assertions.*;

import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.CLMSecurityContext;

import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;
import fr.sesam_vitale.xmlschemas.vitale.TypeIdentite;
import fr.sesam_vitale.xmlschemas.vitale.TypeNature;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import siram.lps.ctxlps.ContexteLPS;
import standin.reader.CardReader;

class CNAMObjectFactoryTest {

    /**
     * Outside HTTP mode currentContext returns one shared context, so these fields point at state
     * that lives beyond one test; parameters is that context's live map, which the create methods
     * read.
     */
    private final CNAMContext context = CNAMContextHolder.currentContext();
    private final Map<String, String> parameters = context.getParameters();

    @AfterEach
    void reset() {
        // Clearing after each test leaves an empty map even when a test fails midway; the key
        // store is reset because the LPS test sets a certificate in it that createContextLPS then
        // uses.
        context.clear();
        CLMSecurityContext.get().setKeyStoreInfo(null);
    }

    @Test
    void vitaleFromFlatParameters() {
        parameters.putAll(Map.of("carte.identificationExterne.numSerie", "12345", "carte.nature", "T",
                "beneficiaire.numero", "01", "beneficiaire.porteur", "0",
                "beneficiaire.identite.dateNaissance.rang", "12",
                "beneficiaire.identite.nomDetaille.nomFamille", "DUPONT",
                "beneficiaire.identite.NIRcertifie.value", "1850712345678",
                "beneficiaire.identite.NIRcertifie.cle", "42",
                "beneficiaire.identite.NIRcertifie.dateCertification", "20200131"));
        // The serial 12345 is expected zero-padded to twelve digits, the rang 12 as 2, and the
        // yyyyMMdd date 20200131 as the XML date 2020-01-31; beneficiary 01 must come out as
        // holder 1 although porteur was given as 0.
        TypeDonneesVitale vitale = context.createDonneesVitale();
        assertEquals("000000012345", vitale.getCarte().getIdentificationExterne().getNumSerie());
        assertEquals(TypeNature.T, vitale.getCarte().getNature());
        assertEquals("1", vitale.getBeneficiaire().getPorteur());
        TypeIdentite identite = vitale.getBeneficiaire().getIdentite();
        assertEquals("2", identite.getDateNaissance().getRang());
        assertEquals("DUPONT", identite.getNomDetaille().getNomFamille());
        assertEquals("1850712345678", identite.getNIRcertifie().getValue());
        assertEquals("42", identite.getNIRcertifie().getCle());
        assertEquals("2020-01-31", identite.getNIRcertifie().getDateCertification().toXMLFormat());

        // Another beneficiary than 1 is not the holder; a bad date is dropped, the NIR kept
        parameters.clear();
        parameters.putAll(Map.of("beneficiaire.numero", "2", "beneficiaire.porteur", "1",
                "beneficiaire.identite.NIRcertifie.value", "2850712345678",
                "beneficiaire.identite.NIRcertifie.dateCertification", "31/01/2020"));
        // Beneficiary 2 with porteur 1 must give 0, and the date 31/01/2020, which fits neither
        // XML Schema nor yyyyMMdd, must leave dateCertification null while the NIR value still
        // maps.
        vitale = context.createDonneesVitale();
        assertEquals("0", vitale.getBeneficiaire().getPorteur());
        assertEquals("2850712345678", vitale.getBeneficiaire().getIdentite().getNIRcertifie().getValue());
        assertNull(vitale.getBeneficiaire().getIdentite().getNIRcertifie().getDateCertification());
    }

    @Test
    void cpsDataFromFlatParameters() {
        parameters.putAll(Map.of("porteur.caracteristiquesNationales.identifiantNational.value", "899700000001",
                "porteur.situationExercice.situationFacturation.identifiantFacturation.value", "12345678",
                "porteur.prenomUsuel", "CAMILLE", "porteur.nomMarital", ""));
        // The level 01.00 is set although no parameter names it, and the empty nomMarital must
        // come out null rather than as an empty string.
        TypeDonneesCPS cps = context.createDonneesCPS();
        assertEquals("01.00", cps.getNiveau());
        assertEquals("899700000001", cps.getPorteur().getCaracteristiquesNationales().getIdentifiantNational().getValue());
        assertEquals("12345678",
                cps.getPorteur().getSituationExercice().getSituationFacturation().getIdentifiantFacturation().getValue());
        assertEquals("CAMILLE", cps.getPorteur().getPrenomUsuel());
        assertNull(cps.getPorteur().getNomMarital());
    }

    @Test
    void lpsContextFromParametersAndKeyStore() {
        CPSKeyStoreInfo keyStore = new CPSKeyStoreInfo();
        keyStore.setSignatureCertificate(CardReader.cpsCertificate());
        CLMSecurityContext.get().setKeyStoreInfo(keyStore);
        parameters.putAll(Map.of("contexteLPS.lps.nom", "MonLps", "contexteLPS.lps.id", "LPS-42",
                "contexteLPS.lps.idam.value", "IDAM1",
                "carte.identificationExterne.numSerie", "1"));
        // The LPS name is upper-cased and the instance is a name-based UUID of the id; both are
        // also written back into the parameter map, and the emitter must equal the card reader's
        // CPS national id from the certificate put in the key store.
        ContexteLPS lps = CNAMObjectFactory.INSTANCE.createContextLPS();
        String instance = UUID.nameUUIDFromBytes("LPS-42".getBytes()).toString();
        assertEquals("MONLPS", lps.getLps().getNom());
        assertEquals("MONLPS", parameters.get("contexteLPS.lps.nom"));
        assertEquals(instance, lps.getLps().getInstance());
        assertEquals(instance, parameters.get("contexteLPS.lps.instance"));
        assertEquals(CardReader.get("reader.cps.idnat"), lps.getEmetteur());
        assertEquals("IDAM1", lps.getLps().getIdam().getValue());
        assertEquals("4", lps.getLps().getIdam().getR());
        // Without an id the instance is lower-cased
        parameters.remove("contexteLPS.lps.id");
        parameters.put("contexteLPS.lps.instance", "ABC-DEF");
        assertEquals("abc-def", CNAMObjectFactory.INSTANCE.createContextLPS().getLps().getInstance());
        // The mapping prefix is put back: Vitale data still map
        assertEquals("000000000001", context.createDonneesVitale().getCarte().getIdentificationExterne().getNumSerie());

        // nor does the LPS prefix reach Vitale data mapped on another thread meanwhile
        CompletableFuture<Void> vitales = CompletableFuture.runAsync(() -> {
            // 2000 rounds give the two threads room to interleave, and the call number in the
            // message shows which round lost the element.
            for (int i = 0; i < 2000; i++) {
                Map<String, String> card = new HashMap<>(Map.of("carte.identificationExterne.numSerie", "7"));
                assertNotNull(CNAMObjectFactory.INSTANCE.createVitale(card).getCarte().getIdentificationExterne(), "call " + i);
            }
        });
        // Spinning until the other task ends keeps LPS mapping running for its whole span; join
        // then rethrows any assertion failure from that thread, wrapped in a CompletionException,
        // so it fails this test.
        while (!vitales.isDone()) {
            CNAMObjectFactory.INSTANCE.createContextLPS();
        }
        vitales.join();
    }
}
