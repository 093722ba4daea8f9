/*
 * Builds version-1 ContexteBAM objects from a flat parameter map whose keys are dotted paths.
 * create fills the header: it copies prefixed metadata into the bean through a fresh
 * BeanConverter, then sets identifier, nature, version, emitter and timestamp.
 * createWithCouverture starts from create and adds the coverage block, with insured identity from
 * the AMO contract keys and beneficiary data from the beneficiaire keys. Optional parts are added
 * only when their keys hold non-empty text.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.beans.BeanConverter;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

import siram.bam.ctxbam.Assure;
import siram.bam.ctxbam.Beneficiaire;
import siram.bam.ctxbam.ContexteBAM;
import siram.bam.ctxbam.Couverture;
import siram.bam.ctxbam.NIR;
import siram.bam.ctxbam.NIRCertifie;

/**
 * The Class BAMContextFactory, helper class to build contexteBAM from input parameters.
 */
@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BAMContextFactory {

    /**
     * Instantiates a new basic BAM context.
     *
     * @param parameters the input parameters
     * @return the context BAM
     */
    public static ContexteBAM create(Map<String, String> parameters) {
        ContexteBAM bam = new ContexteBAM();
        BeanConverter conv = BeanConverterFactory.getInstance();
        // Only parameters under the 'contexteBAM.' prefix are meant for this bean, and the prefix
        // is reset afterwards so the converter is left unprefixed.
        conv.setPrefix("contexteBAM.");
        conv.putMetadata(bam, parameters);
        conv.setPrefix("");

        // These fixed fields are set after the metadata copy, so they override any value the
        // parameters supplied for them; each call gets a fresh random id and the current UTC time.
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
     * @param parameters the input parameters
     * @return the context BAM
     */
    public static ContexteBAM createWithCouverture(Map<String, String> parameters) {
        // Every coverage object below is created fresh, and a missing map key just leaves the
        // matching field null; only the rank and certification date are parsed.
        ContexteBAM bam = create(parameters);
        bam.setCouverture(new Couverture());
        bam.getCouverture().setGrandRegime(parameters.get("contratAMO.organismeAMO.codeRegime"));
        bam.getCouverture().setOrganisme(parameters.get("contratAMO.organismeAMO.codeCaisse"));
        bam.getCouverture().setCodeCentre(parameters.get("contratAMO.organismeAMO.codeCentre"));
        bam.getCouverture().setAssure(new Assure());
        bam.getCouverture().getAssure().setId(new NIR());
        bam.getCouverture().getAssure().getId().setNum(parameters.get("contratAMO.matriculeAssure.value"));
        bam.getCouverture().getAssure().getId().setCle(parameters.get("contratAMO.matriculeAssure.cle"));
        bam.getCouverture().setBeneficiaire(new Beneficiaire());
        // The beneficiary NIR object is created only when its value is non-empty, and its cle is
        // copied alongside even if that key is absent.
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.value"))) {
            bam.getCouverture().getBeneficiaire().setNir(new NIRCertifie());
            bam.getCouverture().getBeneficiaire().getNir().setNum(parameters.get("beneficiaire.identite.NIRcertifie.value"));
            bam.getCouverture().getBeneficiaire().getNir().setCle(parameters.get("beneficiaire.identite.NIRcertifie.cle"));
        }
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"))) {
            // A certification date that DateUtils cannot parse is logged as a warning and dropped
            // instead of failing the whole context.
            try {
                XMLGregorianCalendar date = DateUtils.INSTANCE
                        .parseToXMLDate(parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
                bam.getCouverture().getBeneficiaire().getNir().setDateCertification(date);
            } catch (Exception ex) {
                log.warn("incorrect nir certification date : {}",
                        parameters.get("beneficiaire.identite.NIRcertifie.dateCertification"));
            }
        }
        bam.getCouverture().getBeneficiaire().setDateNai(parameters.get("beneficiaire.identite.dateNaissance.value"));
        // The birth rank must be decimal integer text, for example '1'; anything else makes the
        // BigInteger constructor throw, and that is not caught here.
        if (StringUtils.isNotEmpty(parameters.get("beneficiaire.identite.dateNaissance.rang"))) {
            bam.getCouverture().getBeneficiaire().setRang(new BigInteger(
                    parameters.get("beneficiaire.identite.dateNaissance.rang")));
        }
        // Porteur is always left null on the beneficiary, whatever the parameters hold.
        bam.getCouverture().getBeneficiaire().setPorteur(null);
        return bam;
    }

}
