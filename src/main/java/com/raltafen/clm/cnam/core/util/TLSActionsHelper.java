package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.impl.TLSActions;

/**
 * Groups TLS actions by the web service that handles them. The four groups share no action. An
 * action in none of them makes every method return false, so a new action must be added to the
 * matching group.
 */
public class TLSActionsHelper {

    private TLSActionsHelper() {
        // Default constructor
    }

    /**
     * Check whether the given action is handled by the INSI web service.
     *
     * @param action the TLS action to check
     * @return <code>true</code> if the given action is handled by the INSI web service, <code>false</code> otherwise
     */
    public static boolean isInsi(final TLSActions action) {
        return action == TLSActions.INS_RECHERCHER_AVEC_CV
                || action == TLSActions.INS_RECHERCHER_AVEC_TRAITS
                || action == TLSActions.INS_VERIFIER_AVEC_TRAITS
                || action == TLSActions.INS_VERIFIER_LOT_DEPOT
                || action == TLSActions.INS_VERIFIER_LOT_RETRAIT
                || action == TLSActions.INS_VERIFIER_LOT_RETRAIT_HOMOLOGATION;
    }

    /**
     * Check whether the given action is handled by the APCV web service.
     *
     * @param action the TLS action to check
     * @return <code>true</code> if the given action is handled by the APCV web service, <code>false</code> otherwise
     */
    public static boolean isApcv(final TLSActions action) {
        return action == TLSActions.APCV_AUTHENTIFIER_UTILISATEUR
                || action == TLSActions.APCV_DETRUIRE_CONTEXTE
                || action == TLSActions.APCV_RESTITUER_CONTEXTE
                || action == TLSActions.APCV_SIGNER_VITALE;
    }

    /**
     * Check whether the given action is handled by the EPU web service.
     *
     * @param action the TLS action to check
     * @return <code>true</code> if the given action is handled by the EPU web service, <code>false</code> otherwise
     */
    public static boolean isEpu(final TLSActions action) {
        return action == TLSActions.EPU_ENREGISTER_EPRESCR
                || action == TLSActions.EPU_CONSULTER_EPRESCR
                || action == TLSActions.EPU_RECHERCHER_EPRESCR
                || action == TLSActions.EPU_RECHERCHER_ORDONANCE_NUMERIQUE;
    }

    /**
     * Check whether the given action is handled by the TPG web service.
     *
     * @param action the TLS action to check
     * @return <code>true</code> if the given action is handled by the TPG web service, <code>false</code> otherwise
     */
    public static boolean isTpg(final TLSActions action) {
        // This group holds the actions that have no service prefix in their name.
        return action == TLSActions.IDB
                || action == TLSActions.CLC
                || action == TLSActions.ABONNEMENT_PS
                || action == TLSActions.CONVENTION_PS
                || action == TLSActions.RESTITUTION_AMC;
    }
}
