/*
 * Builds CPS and Vitale data objects and the LPS context from string parameter maps through one
 * shared BeanConverter. The converter is set up once in the enum constructor, with editors for
 * dates, decimals and strings. createDonneesCPS, createVitale and createContextLPS are
 * synchronized because they use it, and createContextLPS changes its prefix for the length of a
 * mapping. Before mapping, createVitale normalises the serial number, porteur flag and birth rank
 * inside the caller's map. createContextLPS rewrites the LPS name and instance in the current
 * CNAMContext parameters, so these changes stay visible to later callers.
 */
package com.raltafen.clm.cnam.core;

import com.raltafen.clm.beans.BeanConverter;
import com.raltafen.clm.cnam.core.util.DateUtils;
import com.raltafen.clm.security.CLMSecurityContext;

import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.vitale.ObjectFactory;
import fr.sesam_vitale.xmlschemas.vitale.TypeBeneficiaire;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;
import fr.sesam_vitale.xmlschemas.vitale.TypeIdentite;
import fr.sesam_vitale.xmlschemas.vitale.TypeNIRcertifie;
import fr.sesam_vitale.xmlschemas.vitale.TypeNature;
import fr.sesam_vitale.xmlschemas.vitale.TypeSupportCarte;

import java.beans.PropertyEditorSupport;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

import siram.lps.ctxlps.ContexteLPS;

/**
 * Enum singleton holding one BeanConverter shared by every call; its editors and prefix apply to
 * all mappings, so the mapping methods are synchronized.
 */
public enum CNAMObjectFactory {

    INSTANCE;

    private BeanConverter beanConverter;

    private ObjectFactory vitaleFactory;

    private fr.sesam_vitale.xmlschemas.cps.ObjectFactory cpsFactory;

    /**
     * Runs once, when the enum class initialises; every later call shares these factories and the
     * configured converter.
     */
    CNAMObjectFactory() {
        this.vitaleFactory = new ObjectFactory();
        this.cpsFactory = new fr.sesam_vitale.xmlschemas.cps.ObjectFactory();
        this.beanConverter = new BeanConverter();
        this.beanConverter.setPolicy(BeanConverter.Policy.COOL);
        this.beanConverter.registerCustomEditor(XMLGregorianCalendar.class, new PropertyEditorSupport() {

            @Override
            public void setAsText(String s) {
                // Text dates are parsed by DateUtils and written back with toXMLFormat.
                setValue(DateUtils.INSTANCE.parseToXMLDate(s));
            }

            @Override
            public String getAsText() {
                XMLGregorianCalendar date = (XMLGregorianCalendar) getValue();
                return date.toXMLFormat();
            }
        });
        this.beanConverter.registerCustomEditor(BigDecimal.class, new PropertyEditorSupport() {

            @Override
            public void setAsText(String s) {
                // Only whole numbers are accepted: "150" becomes 150, while "1.5" or "" makes
                // Long.parseLong throw NumberFormatException.
                setValue(BigDecimal.valueOf(Long.parseLong(s)));
            }

            @Override
            public String getAsText() {
                BigDecimal value = (BigDecimal) getValue();
                return value.toPlainString();
            }
        });
        this.beanConverter.registerCustomEditor(String.class, new PropertyEditorSupport() {

            @Override
            public void setAsText(String s) {
                // An empty string becomes null, so empty parameters yield null String values
                // rather than empty ones.
                if("".equals(s)) {
                    setValue(null);
                } else {
                    setValue(s);
                }
            }

            @Override
            public String getAsText() {
                return (String) getValue();
            }
        });
        this.beanConverter.registerEnum(TypeNature.class);
    }

    public BeanConverter getBeanConverter() {
        return beanConverter;
    }

    /**
     * The caller's map is passed as is, without the normalisation that createVitale applies.
     */
    public synchronized TypeDonneesCPS createDonneesCPS(Map<String, String> values) {
        TypeDonneesCPS donneesCPS = cpsFactory.createTypeDonneesCPS();
        donneesCPS.setNiveau("01.00");
        beanConverter.putMetadata(donneesCPS, values);

        return donneesCPS;
    }

    public synchronized TypeDonneesVitale createVitale(Map<String, String> values) {
        // These three steps rewrite values before putMetadata reads it, so the mapping sees the
        // normalised serial number, porteur flag and birth rank, and the caller's map keeps them
        // too.
        formatNumSerie(values);
        computePorteur(values);
        computeRangNaissance(values);

        TypeDonneesVitale donneesVitale = vitaleFactory.createTypeDonneesVitale();
        // A support carte object is attached before mapping, so donneesVitale already has a carte
        // when putMetadata runs.
        TypeSupportCarte supportCarte = vitaleFactory.createTypeSupportCarte();
        donneesVitale.setCarte(supportCarte);
        beanConverter.putMetadata(donneesVitale, values);

        String nir = values.get(CNAMParameters.VITALE_NIR_CERTIFIE_VALEUR);
        String nirCle = values.get(CNAMParameters.VITALE_NIR_CERTIFIE_CLE);
        String nirDate = values.get(CNAMParameters.VITALE_NIR_CERTIFIE_DATE);
        // The certified NIR is built by hand after mapping. Missing beneficiary and identity
        // objects are created so it has a place, and it replaces any NIRcertifie set by the
        // mapping.
        if (StringUtils.isNotEmpty(nir)) {
            if (donneesVitale.getBeneficiaire() == null) {
                donneesVitale.setBeneficiaire(new TypeBeneficiaire());
            }
            if (donneesVitale.getBeneficiaire().getIdentite() == null) {
                donneesVitale.getBeneficiaire().setIdentite(new TypeIdentite());
            }

            TypeNIRcertifie nirCertifie = new TypeNIRcertifie();
            nirCertifie.setValue(nir);
            nirCertifie.setCle(nirCle);
            if (StringUtils.isNotEmpty(nirDate)) {
                try {
                    nirCertifie.setDateCertification(DateUtils.INSTANCE.parseToXMLDate(nirDate));
                }
                catch (Exception e) {
                    // si le format est faux, on n'alimente pas le champ
                }
            }
            donneesVitale.getBeneficiaire().getIdentite().setNIRcertifie(nirCertifie);
        }

        return donneesVitale;
    }

    /**
     * Complete le numéro de série avec des 0 devant (12 chiffres)
     */
    private void formatNumSerie(Map<String, String> values) {
        String numSerie = values.get(CNAMParameters.VITALE_NUM_SERIE);
        if (numSerie != null) {
            // leftPad never truncates: "12345" becomes "000000012345", while a 13-digit value is
            // kept unchanged.
            values.put(CNAMParameters.VITALE_NUM_SERIE, StringUtils.leftPad(numSerie, 12, "0")); //$NON-NLS-1$
        }
    }

    /**
     * Si numéro bénéficiaire vaut 1 alors porteur
     */
    private void computePorteur(Map<String, String> values) {
        // beneficiaire.numero wins when not empty; otherwise the existing porteur value is read.
        // "1" or "01" give "1", and "2" gives "0". A missing value reaches parseInt as null, which
        // throws NumberFormatException, so it also ends as "0".
        try {
            String beneficiaireNumero = values.get(CNAMParameters.VITALE_BENEFICIAIRE_NUMERO);
            if (StringUtils.isEmpty(beneficiaireNumero)) {
                beneficiaireNumero = values.get(CNAMParameters.VITALE_PORTEUR);
            }
            int numero = Integer.parseInt(beneficiaireNumero);
            if (numero != 1) {
                values.put(CNAMParameters.VITALE_PORTEUR, "0");
            }
            else {
                values.put(CNAMParameters.VITALE_PORTEUR, "1");
            }
        }
        catch (NumberFormatException e) {
            values.put(CNAMParameters.VITALE_PORTEUR, "0");
        }
    }

    private void computeRangNaissance(Map<String, String> values) {
        String rang = values.get(CNAMParameters.VITALE_DATE_NAISSANCE_RANG);
        if (rang != null && rang.length() > 0) {
            // Keeps only the last character, so "12" becomes "2". An empty or absent rank is left
            // as is.
            values.put(CNAMParameters.VITALE_DATE_NAISSANCE_RANG, rang.substring(rang.length() - 1, rang.length()));
        }
    }

    /**
     * Emetteur des contextes : le NameId du magasin de la carte s'il est connu, sinon l'instance
     * du LPS des paramètres (la map peut être nulle).
     */
    public static String getContextEmetteur(Map<String, String> parameters) {
        // The keystore's NameId wins even when parameters are given. This method is static and not
        // synchronized, since it does not touch the converter.
        if (CLMSecurityContext.get().getKeyStoreInfo() != null) {
            return CLMSecurityContext.get().getKeyStoreInfo().getNameId();
        }
        if (parameters == null) {
            return null;
        }
        // defaultIfBlank returns the lowercase-path instance when it is not blank, otherwise the
        // V2 path value, which may be null.
        return StringUtils.defaultIfBlank(parameters.get(CNAMParameters.CONTEXTE_LPS_INSTANCE),
                parameters.get(CNAMParameters.CONTEXTE_LPS_INSTANCE_V2));
    }

    public synchronized ContexteLPS createContextLPS() {
        ContexteLPS contexteLPS = new ContexteLPS();

        // Put context parameters
        beanConverter.setPrefix("contexteLPS.");

        // This edits the current context's own map, so the uppercased name and the computed
        // instance stay in it after the call.
        Map<String, String> parameters = CNAMContextHolder.currentContext().getParameters();
        String name = parameters.get(CNAMParameters.CONTEXTE_LPS_NOM);
        if (name != null) {
            parameters.put(CNAMParameters.CONTEXTE_LPS_NOM, name.toUpperCase());
        }

        // On initialise l'instance du LPS si on a un id
        // sinon on met l'instance existante en minuscules

        String id = parameters.get(CNAMParameters.CONTEXTE_LPS_ID);
        if (StringUtils.isNotEmpty(id)) {
            // nameUUIDFromBytes is deterministic, so the same LPS id always yields the same
            // instance, and the id takes precedence over any instance already present.
            String uuid = UUID.nameUUIDFromBytes(id.getBytes()).toString();
            parameters.put(CNAMParameters.CONTEXTE_LPS_INSTANCE, uuid);
        } else if (StringUtils.isNotEmpty(parameters.get(CNAMParameters.CONTEXTE_LPS_INSTANCE))) {
            parameters.put(CNAMParameters.CONTEXTE_LPS_INSTANCE,
                    parameters.get(CNAMParameters.CONTEXTE_LPS_INSTANCE).toLowerCase());
        }

        beanConverter.putMetadata(contexteLPS, parameters);
        beanConverter.setPrefix("");

        // Put other fields
        contexteLPS.setId(UUID.randomUUID().toString());
        contexteLPS.setVersion("01_00"); //$NON-NLS-1$
        // The emetteur and timestamp are set after mapping, so they override anything mapped from
        // parameters. The time is the current UTC instant.
        contexteLPS.setEmetteur(CLMSecurityContext.get().getKeyStoreInfo().getNameId());
        contexteLPS.setTemps(DateUtils.INSTANCE.currentXMLDateUTC());

        // l'autorisation vaut 4
        if (contexteLPS.getLps() != null
                && contexteLPS.getLps().getIdam() != null) {
            // Set only when the mapping produced both an lps and an idam object; no idam is
            // created here otherwise.
            contexteLPS.getLps().getIdam().setR("4"); //$NON-NLS-1$
        }

        return contexteLPS;
    }
}
