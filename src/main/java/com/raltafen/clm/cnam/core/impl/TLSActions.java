/*
 * Lists each accepted SOAP Action URN with the assertion requirements that SAMLMessageHandler
 * applies to it. Each constant gives the URN, a PS assertion level and a Vitale assertion level,
 * plus an optional flag that makes the Vitale assertion optional. The handler treats 0 as none, 1
 * as a fresh assertion on every call and any higher level as reuse of a cached assertion. A static
 * map built at class load turns header values into constants.
 */
package com.raltafen.clm.cnam.core.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Liste des actions SOAP autorisées.
 *
 */
public enum TLSActions {

    /**
     * Arguments are URN, PS level, Vitale level; without a fourth argument the Vitale assertion is
     * mandatory whenever its level is above 0.
     */
    GET_VERSIONS_REFERENTIEL("urn:aat:4.1.0:GetVersionsReferentiel", 2, 0),
    GET_LISTE_MOTIFS("urn:aat:4.1.0:GetListeMotifs", 2, 0),
    GET_DUREES_INDICATIVES("urn:aat:4.1.0:GetDureesIndicatives", 2, 0),
    CREER_FLUX_AAT("urn:aat:4.1.0:CreerFluxAAT", 1, 2),
    CREER_FLUX_ATMP("urn:atmp:1.0.0:creerFluxATMP", 1, 2),
    HISTORIQUE_REMBOURSEMENT("urn:HR:1.1.0:ConsulterHistorique", 1, 1),
    DECLARATION_MT("urn:MT:2.1.0:TeledeclarerMT", 2, 2),
    /**
     * INFO_MT and ACQUISITION_DROITS pass false, so a missing card serial number sends no Vitale
     * assertion instead of failing.
     */
    INFO_MT("urn:MT:3.0.0:LireMT", 2, 2, false),
    ACQUISITION_DROITS("urn:adr:1.1.0:acquerirLesDroits", 2, 2, false),
    PEM_CONSULTER("urn:pemcoordinationirservice:3.0.0:consulter", 2, 0),
    PEM_RECHERCHER("urn:pemcoordinationirservice:3.0.0:rechercher", 2, 0),
    PEM_CREER("urn:pemcoordinationirservice:3.0.0:creer", 2, 0),
    ALD_LISTER("urn:ald:1.0.0:lister", 1, 1),
    ECV_DEMANDER_CONTEXT("urn:ecv:1.0.0:demanderCtx", 2, 0),
    PEMV2_CREER_PRESCRIPTION("urn:serviceaccueilpem:4.0.0:creerPrescription",2,0),
    PEMV2_CREER("urn:serviceaccueilpem:4.0.0:creer",2,0),
    PEMV2_RECHERCHER("urn:serviceaccueilpem:4.0.0:rechercher",2,0),
    PEMV2_CONSULTER("urn:serviceaccueilpem:4.0.0:consulter", 2, 0),
    IDB("urn:amc:med:idb", 2, 0),
    CLC("urn:amc:med:clc", 2, 0),
    ABONNEMENT_PS("urn:amc:abonnementPS", 2, 0),
    CONVENTION_PS("urn:amc:conventionPS", 2, 0),
    RESTITUTION_AMC("urn:amc:1.0.0:restituerAMC", 2, 0),
    INS_RECHERCHER_AVEC_CV("urn:insi:1.0.0:rechercherAvecCarteVitale", 2, 0),
    INS_RECHERCHER_AVEC_TRAITS("urn:insi:1.0.0:rechercherAvecTraits", 2, 0),
    INS_VERIFIER_AVEC_TRAITS("urn:insi:1.0.0:verifierAvecTraits", 2, 0),
    INS_VERIFIER_LOT_DEPOT("urn:insi:1.0.0:verifierLotDepot", 2, 0),
    INS_VERIFIER_LOT_RETRAIT("urn:insi:1.0.0:verifierLotRetrait", 2, 0),
    INS_VERIFIER_LOT_RETRAIT_HOMOLOGATION("urn:insi:1.0.0:verifierLotRetraitHomologation", 2, 0),
    APCV_AUTHENTIFIER_UTILISATEUR("urn:apcv:1.0.0:authentifierUtilisateur", 2, 0),
    APCV_DETRUIRE_CONTEXTE("urn:apcv:1.0.0:detruireContexte", 2, 0),
    APCV_RESTITUER_CONTEXTE("urn:apcv:1.0.0:restituerContexte", 2, 0),
    APCV_SIGNER_VITALE("urn:apcv:1.0.0:signerVitale", 2, 0),
    EPU_ENREGISTER_EPRESCR("urn:epu:1.0.0:enregistrerEPrescription", 2, 0),
    EPU_CONSULTER_EPRESCR("urn:epu:1.0.0:consulterEPrescription", 2, 0),
    EPU_RECHERCHER_EPRESCR("urn:epu:1.0.0:rechercherEPrescription", 2, 0),
    EPU_RECHERCHER_ORDONANCE_NUMERIQUE("urn:epu:1.0.0:rechercherOrdonnanceNumerique", 2, 0),
    /**
     * Both levels are 0, so the handler adds an empty Security header for this action and no
     * assertion.
     */
    AMC_ANNUAIRE("https://ws.annuaireamc.fr/#search", 0, 0);

    /**
     * Filled once in the static block, after all constants exist; if two constants shared a URN,
     * the later one would replace the earlier one.
     */
    private static final Map<String, TLSActions> URN_MAP = new HashMap<String, TLSActions>();

    static {
        for (TLSActions action : values()) {
            URN_MAP.put(action.getUrn(), action);
        }
    }

    private final String urn;
    private final int assertionPSLevel;
    private final int assertionVitaleLevel;
    /**
     * Not final because the four-argument constructor may overwrite it after delegating to the
     * three-argument one.
     */
    private boolean assertionVitaleMandatory = true;

    TLSActions(String urn, int assertionPSLevel, int assertionVitaleLevel) {
        this.urn = urn;
        this.assertionPSLevel = assertionPSLevel;
        this.assertionVitaleLevel = assertionVitaleLevel;
    }

    TLSActions(String urn, int assertionPSLevel, int assertionVitaleLevel, boolean assertionVitaleMandatory) {
        this(urn, assertionPSLevel, assertionVitaleLevel);
        this.assertionVitaleMandatory = assertionVitaleMandatory;
    }

    public String getUrn() {
        return urn;
    }

    /**
     * Retourne l'action correspondant au SOAP
     * Action header.
     *
     * @param urn l'en-tête SOAP
     * @return l'action correspondante
     */
    public static TLSActions getActionFromUrn(String urn) {
        // Exact, case-sensitive lookup; a URN not listed here returns null.
        return URN_MAP.get(urn);
    }

    public int getAssertionPSLevel() {
        return assertionPSLevel;
    }

    public int getAssertionVitaleLevel() {
        return assertionVitaleLevel;
    }

    public boolean isAssertionVitaleMandatory() {
        return assertionVitaleMandatory;
    }

}
