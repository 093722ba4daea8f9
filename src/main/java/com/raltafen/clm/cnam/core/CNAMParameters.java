package com.raltafen.clm.cnam.core;

/**
 * Keys of the flat parameter maps. CNAMObjectFactory hands the dotted keys to
 * BeanConverter.putMetadata. Before mapping, createVitale rewrites several of them: the serial
 * number is padded to 12 digits and the birth rank cut to its last character. Porteur is forced to
 * "0" or "1" from beneficiaire.numero, and the three NIR keys are reapplied by hand.
 */
public class CNAMParameters {

    public static final long serialVersionUID = -8080141599376268617L;

    // Contexte LPS et BAM
    public static final String CONTEXTE_LPS_IDAM_VALUE = "contexteLPS.lps.idam.value";
    /**
     * The V2 keys differ from the lowercase ones only by case; createContextLPS normalises only
     * the lowercase name, id and instance keys.
     */
    public static final String CONTEXTE_LPS_IDAM_VALUE_V2 = "contexteLPS.LPS.IDAM.value";
    /**
     * Replaced in createContextLPS by a UUID derived from CONTEXTE_LPS_ID when that is set;
     * otherwise it is lower-cased.
     */
    public static final String CONTEXTE_LPS_INSTANCE = "contexteLPS.lps.instance";
    public static final String CONTEXTE_LPS_INSTANCE_V2 = "contexteLPS.LPS.instance";
    /**
     * Hashed into the instance UUID, so the same id always gives the same instance.
     */
    public static final String CONTEXTE_LPS_ID = "contexteLPS.lps.id";
    public static final String CONTEXTE_LPS_ID_V2 = "contexteLPS.LPS.id";
    public static final String CONTEXTE_LPS_VERSION = "contexteLPS.lps.version";
    public static final String CONTEXTE_LPS_VERSION_V2 = "contexteLPS.LPS.version";
    /**
     * Upper-cased in place by createContextLPS.
     */
    public static final String CONTEXTE_LPS_NOM = "contexteLPS.lps.nom";
    public static final String CONTEXTE_LPS_NOM_V2 = "contexteLPS.LPS.nom";
    public static final String CONTEXTE_EDITEUR_NOM = "contexteLPS.editeur.nom";
    public static final String CONTEXTE_BAM_CENTRE = "contexteBAM.couverture.codeCentre";
    public static final String CONTEXTE_BAM_REGIME = "contexteBAM.couverture.grandRegime";
    public static final String CONTEXTE_BAM_ORGANISME = "contexteBAM.couverture.organisme";
    public static final String CONTEXTE_BAM_ASSURE_NUM = "contexteBAM.couverture.assure.id.num";
    public static final String CONTEXTE_BAM_ASSURE_CLE = "contexteBAM.couverture.assure.id.cle";
    public static final String CONTEXTE_BAM_BENEFICAIRE_NIR_CLE = "contexteBAM.couverture.beneficiaire.nir.cle";
    public static final String CONTEXTE_BAM_BENEFICAIRE_NIR_NUM = "contexteBAM.couverture.beneficiaire.nir.num";
    public static final String CONTEXTE_BAM_BENEFICAIRE_NIR_DATE = "contexteBAM.couverture.beneficiaire.nir.dateCertification";
    public static final String CONTEXTE_BAM_BENEFICAIRE_DATE_NAI = "contexteBAM.couverture.beneficiaire.dateNai";
    public static final String CONTEXTE_BAM_BENEFICAIRE_PORTEUR = "contexteBAM.couverture.beneficiaire.porteur";
    /** Paramétrage du proxy http */
    public static final String HTTP_PROXY_HOST = "http.proxyHost";
    /**
     * The host, port and non-proxy keys match JDK networking system property names; proxyUser and
     * proxyPassword do not.
     */
    public static final String HTTP_PROXY_PORT = "http.proxyPort";
    public static final String HTTP_PROXY_EXCEPTION = "http.nonProxyHosts";
    public static final String HTTP_PROXY_USER = "http.proxyUser";
    public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
    /** Paramétrage du magasin de certificats de confiance TLS */
    public static final String JAVAX_NET_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";
    /**
     * Same names as the JSSE trust store system properties.
     */
    public static final String JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    /** Paramétrage de l'authentification du client */
    public static final String CLIENT_AUTORISATION_TYPE = "autorisation[0].type";
    /**
     * All three autorisation keys address index 0, together with the type key above.
     */
    public static final String CLIENT_AUTORISATION_VALUE = "autorisation[0].value";
    public static final String CLIENT_AUTORISATION_VERSION = "autorisation[0].version";
    /** Paramètre de frameVerification sur la CPS */
    public static final String CPS_FRAME_ENABLED = "cps.frame.enabled"; // $NON-NLS-1$
    /** Numéro du lecteur */
    public static final String NUMERO_LECTEUR = "numero.lecteur";
    /** Numéro du canal */
    public static final String NUMERO_CANAL = "numero.canal"; // $NON-NLS-1$
    /** Activation de MICA */
    public static final String MICA_ENABLED = "mica.enabled"; // $NON-NLS-1$
    /** Mode automatique TLSi */
    public static final String TLSI_MODE_AUTO = "tlsi.mode.auto"; // $NON-NLS-1$
    /** Vitale -- Numéro de série */
    public static final String VITALE_NUM_SERIE = "carte.identificationExterne.numSerie";
    /** PS-Identification -- code caisse AMO */
    public static final String VITALE_AMO_CAISSE = "contratAMO.organismeAMO.codeCaisse";
    /** PS-Identification -- code centre AMO */
    public static final String VITALE_AMO_CENTRE = "contratAMO.organismeAMO.codeCentre";
    /** PS-Identification -- code régime AMO */
    public static final String VITALE_AMO_REGIME = "contratAMO.organismeAMO.codeRegime";
    /** Vitale -- Rang de naissance */
    public static final String VITALE_DATE_NAISSANCE_RANG = "beneficiaire.identite.dateNaissance.rang";
    /** Vitale -- Date de naissance */
    public static final String VITALE_DATE_NAISSANCE_VALUE = "beneficiaire.identite.dateNaissance.value";
    /** Vitale -- Nom d'usage */
    public static final String VITALE_NOM_USAGE = "beneficiaire.identite.nomDetaille.nomUsage";
    /** Vitale -- Nom usuel */
    public static final String VITALE_NOM_USUEL = "beneficiaire.identite.nomDetaille.nomUsuel";
    /** Vitale -- Nom de famille */
    public static final String VITALE_NOM_FAMILLE = "beneficiaire.identite.nomDetaille.nomFamille";
    /** Vitale -- Prénom */
    public static final String VITALE_PRENOM = "beneficiaire.identite.nomDetaille.prenom";
    /** Vitale -- Porteur ou porté */
    public static final String VITALE_PORTEUR = "beneficiaire.porteur";
    /** Vitale -- NIR certifié -- Date de certification */
    public static final String VITALE_NIR_CERTIFIE_DATE = "beneficiaire.identite.NIRcertifie.dateCertification";
    /** Vitale -- NIR certifié -- Clé */
    public static final String VITALE_NIR_CERTIFIE_CLE = "beneficiaire.identite.NIRcertifie.cle";
    /** Vitale -- NIR certifié -- Valeur */
    public static final String VITALE_NIR_CERTIFIE_VALEUR = "beneficiaire.identite.NIRcertifie.value";
    /** Vitale -- Matricule assuré -- Clé */
    public static final String VITALE_AMO_MATRICULE_CLE = "contratAMO.matriculeAssure.cle";
    /** Vitale -- Matricule assuré -- Valeur */
    public static final String VITALE_AMO_MATRICULE_VALUE = "contratAMO.matriculeAssure.value";
    /** Pour savoir si c'est un client PS */
    public static final String CNAM_CLIENT_PS = "cnam.client.ps";
    /** Type de carte */
    public static final String VITALE_CARTE_NATURE = "carte.nature";
    /** CPS -- Identifiant National -- Clé */
    public static final String CPS_IDENTIFIANT_NATIONAL_CLE = "porteur.caracteristiquesNationales.identifiantNational.cle";
    /** CPS -- Identifiant National -- Type */
    public static final String CPS_IDENTIFIANT_NATIONAL_TYPE = "porteur.caracteristiquesNationales.identifiantNational.type";
    /** CPS -- Identifiant National -- Valeur */
    public static final String CPS_IDENTIFIANT_NATIONAL_VALUE = "porteur.caracteristiquesNationales.identifiantNational.value";
    /** CPS -- Nom d'exercice */
    public static final String CPS_NOM_EXERCICE = "porteur.caracteristiquesNationales.nomExercice";
    /** CPS -- Identifiant de facturation */
    public static final String CPS_IDENTIFIANT_FACTURATION_VALUE = "porteur.situationExercice.situationFacturation.identifiantFacturation.value";
    /** CPS -- Clé de l'identifiant de facturation */
    public static final String CPS_IDENTIFIANT_FACTURATION_CLE = "porteur.situationExercice.situationFacturation.identifiantFacturation.cle";
    /** CPS -- Identifiant de facturation */
    public static final String IDENTIFIANT_FACTURATION = "identifiant.facturation";
    /** CPS -- Categorie de carte */
    public static final String CPS_CATEGORIE_CARTE = "cps.categorie.carte";
    /** CPS -- Type de carte */
    public static final String CPS_TYPE_CARTE = "porteur.caracteristiquesNationales.typeCarte";
    /** CPS -- Nom marital */
    public static final String CPS_NOM_MARITAL = "porteur.nomMarital";
    /** CPS -- Nom patronymique */
    public static final String CPS_NOM_PATRONYMIQUE = "porteur.nomPatronymique";
    /** CPS -- Prénom */
    public static final String CPS_PRENOM = "porteur.prenomUsuel";
    /** CPS -- Spécialité */
    public static final String CPS_SPECIALITE = "cps.specialite";
    /** Code spécialité AMO */
    public static final String CODE_SPECIALITE_AMO = "codeSpecialiteAMO"; // $NON-NLS-1$
    /** PS-Identification -- nom de l'assuré */
    public static final String VITALE_NOM_ASSURE = "nomAssure";
    /** PS-Identification -- Prenom de l'assuré */
    public static final String VITALE_PRENOM_ASSURE = "prenomAssure";
    /** PS-Identification -- Numero de beneficiaire */
    public static final String VITALE_BENEFICIAIRE_NUMERO = "beneficiaire.numero";
    /** PS-Identification -- Adresse ligne 1 */
    public static final String VITALE_ADDRESSE1 = "addresseAssure1";
    /** PS-Identification -- Adresse ligne 2 */
    public static final String VITALE_ADDRESSE2 = "addresseAssure2";
    /** PS-Identification -- Adresse ligne 3 */
    public static final String VITALE_ADDRESSE3 = "addresseAssure3";

    public static final String IDENTIFIANT_STRUCTURE = "identifiant.structure";

    public static final String CRL_URL = "cnam.crl.url";

    // RESIP
    public static final String RESIP_DAEMON_ID = "resip.daemon.id";
    public static final String RESIP_SERVER_URL = "resip.server.url";
    public static final String RESIP_CONFIG_DIR = "resip.config.dir";

    public static final String CPS_ACCESS_MODE = "cps.access.mode";

    public static final String TLVSV12_JRE6_COMPATIBILITY = "TLVSV12_JRE6_COMPATIBILITY";

    public static final String RESSOURCE_CPS = "ressourceCPS";
    public static final String RESSOURCE_VITALE = "ressourceVitale";

    /**
     * Read by CNAMContext.validationECarteVitale with the pattern yyyy-MM-dd'T'HH:mm:ss and
     * rejected once more than 30 minutes old. When empty, no check is made.
     */
    public static final String ECARTE_VITALE_DATE_REPONSE = "eCarteVitale.dateReponse";
    public static final String TPG_CONV_TYPE = "tpg.conv.type";
    public static final String TPG_CONV_CSR = "tpg.conv.csr";
    public static final String TPG_CONV_DOM = "tpg.conv.dom";

}
