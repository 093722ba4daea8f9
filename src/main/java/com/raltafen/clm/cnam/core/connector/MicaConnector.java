/*
 * Checks that a Vitale card is present through the MICA library, and refuses to mix test and real
 * cards. init creates the MICA instance once per connector. Without init, mica stays null and
 * check runs only the card-mixing guard. protectCardUsage treats a CPS whose category starts with
 * "8" as a test card, and any Vitale nature other than R as a test card, and rejects any pair
 * where these differ. The presence test then runs only when mica.enabled is "true" and a serial is
 * supplied, using the most specific reader information available.
 */
package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.security.CPSAccessMode;
import com.raltafen.clm.security.remote.DirectAuthenticationData;

import fr.sesam_vitale.xmlschemas.vitale.TypeNature;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public class MicaConnector implements Connector {

    /**
     * Null until init runs. It is kept on the connector, so a repeated init does not create a
     * second instance.
     */
    MICA mica;

    @Override
    public void init(CNAMContext context) throws CNAMException {
        log.debug("init MicaConnector with context");
        try {
            if (mica == null) {
                this.mica = new MICA();
            }
        } catch (MicaException e) {
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e.getMessage());
        }
    }

    @Override
    public void check(CNAMContext context, boolean checkVitale) throws CNAMException {
        // The test/real guard runs first and whether or not MICA is enabled, so a mismatched pair
        // fails even without MICA.
        protectCardUsage(context);
        if (this.mica != null && isMicaEnabled(context)) {
            try {
                // The serial is zero-padded to 12 characters, as in the daemon check. If it is
                // empty, the presence test is skipped and only a debug line is logged.
                String numSerie = formatNumSerie(context.getParameters().get("carte.identificationExterne.numSerie"));
                if (StringUtils.isNotEmpty(numSerie)) {
                    log.debug("Call Mica to check vitaleCard : {}", numSerie);
                    String ressourceVitale = context.getParameters().get("ressourceVitale");
                    String numeroCanal = context.getParameters().get("numero.canal");
                    String numeroLecteur = context.getParameters().get("numero.lecteur");
                    // A named Vitale resource takes priority. Otherwise both channel and reader
                    // numbers must be present and are parsed with Integer.parseInt, which throws
                    // NumberFormatException on non-numeric text. Otherwise only the serial is
                    // sent.
                    if (StringUtils.isNotEmpty(ressourceVitale)) {
                        mica.testPresenceCarte(numSerie, ressourceVitale);
                    } else if (StringUtils.isNotBlank(numeroLecteur) && StringUtils.isNotBlank(numeroCanal)) {
                        mica.testPresenceCarte(numSerie, Integer.parseInt(numeroCanal), Integer.parseInt(numeroLecteur));

                    } else {
                        mica.testPresenceCarte(numSerie);
                    }
                } else {
                    log.debug("checkMicaLocal aborted : no numSerie");
                }

            } catch (MicaException e) {
                log.error(e.getMessage(), e);
                throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e.getMessage());
            }
        }
    }

    /**
     * The category source depends on the mode. Direct authentication data is used first. Without
     * it, STANDARD and DAEMON read the stored CPS session, and DAEMON_OPTIM and MOBILE read
     * cps.categorie.carte. Any other mode yields null.
     */
    private String getCPSCategory(CNAMContext context) {
        DirectAuthenticationData directAuthenticationData = CNAMContextHolder.currentSecurityContext().getDirectAuthenticationData();
        if (directAuthenticationData != null) {
            return directAuthenticationData.getCpsCard().getInfosCarte().getCategorieCarte();
        } else if (CNAMContextHolder.currentSecurityContext().getCpsAccessMode() == CPSAccessMode.STANDARD || CNAMContextHolder.currentSecurityContext().getCpsAccessMode() == CPSAccessMode.DAEMON) {
            return context.getCpsSessionInfo().getInfosCarte().getCategorieCarte();

        } else if (CNAMContextHolder.currentSecurityContext().getCpsAccessMode() == CPSAccessMode.DAEMON_OPTIM || CNAMContextHolder.currentSecurityContext().getCpsAccessMode() == CPSAccessMode.MOBILE) {
            return context.getParameters().get("cps.categorie.carte");
        }
        return null;
    }

    private Boolean isCPSTest(CNAMContext context) {
        String cpsCategory = getCPSCategory(context);
        // A null or blank category counts as a real card. For example, "80" is a test card and
        // "10" is a real one.
        return StringUtils.isNotBlank(cpsCategory) && cpsCategory.startsWith("8");
    }

    private boolean isVitaleTest(String nature) {
        // The nature is compared case-insensitively with the name of TypeNature.R. A blank nature
        // never reaches here, because protectCardUsage returns early.
        return !TypeNature.R.name().equalsIgnoreCase(nature);
    }

    private void protectCardUsage(CNAMContext context) throws CNAMException {
        // Protection d'utilisation de la carte orange en formation et en production
        String nature = context.getParameters().get("carte.nature");
        // Si on ne fournit pas d'info carte, on ne peut rien faire
        if (StringUtils.isBlank(nature)) {
            log.debug("no vital card to check");
            return;
        }
        boolean cpsTest = isCPSTest(context);
        boolean vitaleTest = isVitaleTest(nature);
        // A test CPS with a real Vitale card gives CNAM_CORE_001. A real CPS with a test Vitale
        // card gives CNAM_CORE_002. Matching pairs pass silently.
        if (cpsTest && !vitaleTest) {
            throw new CNAMCoreException("CNAM_CORE_001", "");

        } else if (!cpsTest && vitaleTest) {
            throw new CNAMCoreException("CNAM_CORE_002", "");

        }
    }

    private static boolean isMicaEnabled(CNAMContext context) {
        // Only "true", in any case, enables MICA. A null or any other value disables it.
        return "true".equalsIgnoreCase(context.getParameters().get("mica.enabled"));
    }

}
