/*
 * Builds version-2 ContexteBAM objects, whose coverage accessors use upper-case names, either from
 * a flat parameter map or from an Insirecvit beneficiary. The map path mirrors the version-1
 * factory: create fills the header after an optional metadata copy, and createWithCouverture
 * layers the coverage block on top. The beneficiary path does not call create. It reads the
 * emitter from the parameters of the CNAM context held by CNAMContextHolder, so that context must
 * be set before the call, and it builds coverage through the version-2 ObjectFactory.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.beans.BeanConverter;
import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import siram.bam.ctxbam.v2.Assure;
import siram.bam.ctxbam.v2.Beneficiaire;
import siram.bam.ctxbam.v2.ContexteBAM;
import siram.bam.ctxbam.v2.Couverture;
import siram.bam.ctxbam.v2.NIR;
import siram.bam.ctxbam.v2.NIRCertifie;
import siram.bam.ctxbam.v2.ObjectFactory;

/**
 * The Class BAMV2ContextFactory, helper class to build contexteBAM from input parameters.
 */
@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BAMV2ContextFactory {

    /**
     * Instantiates a new basic BAM context.
     *
     * @param parameters the parameters coming from the client
     * @return the context BAM
     */
    public static ContexteBAM create(Map<String, String> parameters) {
        ContexteBAM bam = new ContexteBAM();
        // A null or empty map skips the metadata copy entirely, so no converter is built, but the
        // header fields below are still set.
        if (MapUtils.isNotEmpty(parameters)) {
            BeanConverter conv = BeanConverterFactory.getInstance();
            conv.setPrefix("contexteBAM.");
            conv.putMetadata(bam, parameters);
            conv.setPrefix("");
        }

        // Set after the metadata copy, these fixed fields win over any parameter value; id is a
        // fresh random UUID and temps the current UTC time.
        bam.setId(UUID.randomUUID().toString());
        bam.setNature("CTXBAM");
        bam.setVersion("01_02");
        bam.setEmetteur(CNAMObjectFactory.getContextEmetteur(parameters));
        bam.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
        return bam;
    }

    /**
     * Instantiates a new full BAM context with couverture tag.
     *
     * @param parameters the parameters coming from the client
     * @return the context BAM
     */
    public static ContexteBAM createWithCouverture(Map<String, String> parameters) {
        // Unlike create, this method reads parameters directly, so it needs a non-null map; absent
        // keys just leave the matching fields null.
        ContexteBAM bam = create(parameters);
        bam.setCOUVERTURE(new Couverture());
        bam.getCOUVERTURE().setGrandRegime(parameters.get("contratAMO.organismeAMO.codeRegime"));
        bam.getCOUVERTURE().setOrganisme(parameters.get("contratAMO.organismeAMO.codeCaisse"));
        bam.getCOUVERTURE().setCodeCentre(parameters.get("contratAMO.organismeAMO.codeCentre"));
        bam.getCOUVERTURE().setASSURE(new Assure());
        bam.getCOUVERTURE().getASSURE().setId(new NIR());
        bam.getCOUVERTURE().getASSURE().getId().setNum(parameters.get("contratAMO.matriculeAssure.value"));
        bam.getCOUVERTURE().getASSURE().getId().setCle(parameters.get("contratAMO.matriculeAssure.cle"));
        bam.getCOUVERTURE().setBENEFICIAIRE(new Beneficiaire());
        // A NIR object is attached only when its value is non-empty, and its cle is copied even if
        // that key is absent.
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.value"))) {
            bam.getCOUVERTURE().getBENEFICIAIRE().setNir(new NIRCertifie());
            bam.getCOUVERTURE().getBENEFICIAIRE().getNir()
                    .setNum(parameters.get("beneficiaire.identite.NIRcertifie.value"));
            bam.getCOUVERTURE().getBENEFICIAIRE().getNir()
                    .setCle(parameters.get("beneficiaire.identite.NIRcertifie.cle"));
        }
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"))) {
            // An unparseable certification date is logged and skipped, leaving the rest of the
            // context intact.
            try {
                XMLGregorianCalendar date = DateUtils.INSTANCE
                        .parseToXMLDate(parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
                bam.getCOUVERTURE().getBENEFICIAIRE().getNir().setDateCertification(date);
            } catch (Exception ex) {
                log.warn("incorrect nir certification date : {}",
                        parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
            }
        }
        bam.getCOUVERTURE().getBENEFICIAIRE().setDateNai(parameters.get("beneficiaire.identite.dateNaissance.value"));
        // A non-empty rank must be decimal integer text such as '2', or the BigInteger constructor
        // throws an uncaught NumberFormatException.
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.dateNaissance.rang"))) {
            bam.getCOUVERTURE().getBENEFICIAIRE().setRang(new BigInteger(
                    parameters.get("beneficiaire.identite.dateNaissance.rang")));
        }
        // Porteur is always left null here, whatever the map holds.
        bam.getCOUVERTURE().getBENEFICIAIRE().setPorteur(null);
        return bam;
    }

    /**
     * Instantiates a new full BAM.
     *
     * @param beneficiary the beneficiary from Insirecvit
     * @return the context BAM
     */
    public static ContexteBAM createWithCouverture(fr.cnamts.insirecvit.Beneficiaire beneficiary) {
        // The current CNAM context is read first: its parameters supply the emitter, while the
        // coverage data comes only from the beneficiary.
        CNAMContext ctx = CNAMContextHolder.currentContext();
        ContexteBAM bam = new ContexteBAM();
        bam.setId(UUID.randomUUID().toString());
        bam.setNature("CTXBAM");
        bam.setVersion("01_02");
        bam.setEmetteur(CNAMObjectFactory.getContextEmetteur(ctx.getParameters()));
        bam.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());
        ObjectFactory factory = new ObjectFactory();
        // A null beneficiary still yields a context, with an empty coverage element created in the
        // else branch.
        if (beneficiary != null) {
            bam.setCOUVERTURE(factory.createCouverture());
            bam.getCOUVERTURE().setASSURE(factory.createAssure());
            bam.getCOUVERTURE().getASSURE().setId(factory.createNIR());
            // The insured NIR gets only a number, taken from the beneficiary's matriculeOD, which
            // must be non-null; no cle and no regime, organism or centre are set on this path.
            bam.getCOUVERTURE().getASSURE().getId().setNum(beneficiary.getMatriculeOD().getNumIdentifiant());

            bam.getCOUVERTURE().setBENEFICIAIRE(factory.createBeneficiaire());
            bam.getCOUVERTURE().getBENEFICIAIRE().setDateNai(beneficiary.getDateNaissance());
            // An absent or empty birth rank is left out, as in the map variant; a present one must
            // be decimal integer text, or the BigInteger constructor throws.
            if (StringUtils.isNotEmpty(beneficiary.getRangNaissance())) {
                bam.getCOUVERTURE().getBENEFICIAIRE().setRang(new BigInteger(beneficiary.getRangNaissance()));
            }
            // The certified NIR is added only when matriculeIndividu is present, and it carries
            // only its number, with no key or certification date.
            if (beneficiary.getMatriculeIndividu() != null) {
                bam.getCOUVERTURE().getBENEFICIAIRE().setNir(factory.createNIRCertifie());
                bam.getCOUVERTURE().getBENEFICIAIRE().getNir().setNum(beneficiary.getMatriculeIndividu().getNumIdentifiant());
            }
        } else {
            bam.setCOUVERTURE(factory.createCouverture());
        }
        return bam;
    }
}
