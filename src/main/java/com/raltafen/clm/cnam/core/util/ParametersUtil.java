/*
 * Static helpers that edit a caller-supplied request parameter map in place, so the map must be
 * mutable. They pad the card serial number, split the billing identifier into a value and a key,
 * drop blank entries, require the commercial version under one of two key spellings, switch off
 * the MiCa check, and copy lower-case "lps" context keys to "LPS" keys. The methods share no
 * state. Several steps use putIfAbsent, which treats a key mapped to a blank string as present.
 * Running cleanEmptyParameters first therefore lets those steps fill keys that held only blank
 * text.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMCoreException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ParametersUtil {

    private static final String CNAM_TECHNICAL_ERROR = "CNAM_TECHNICAL_ERROR";

    private ParametersUtil() {
        // Default constructor
    }

    /**
     * Format the input parameters by : - padding the SerialNumber to 12 0. - setting the identifiantFacturation
     * @param parameters the parameters to format
     */
    public static void formatParameters(final Map<String,String> parameters) {
        // computeIfPresent runs only when the key maps to a non-null value. leftPad brings the
        // value up to at least 12 characters, so "12345" becomes "000000012345", and longer values
        // are left unchanged.
        parameters.computeIfPresent("carte.identificationExterne.numSerie", (s, n) -> StringUtils.leftPad(n, 12, "0"));
        final String facturationId = parameters.get("identifiant.facturation");
        if (StringUtils.isNotBlank(facturationId)) {
            // The value is the first 8 characters and the key is the last character, so
            // "123456789" gives value "12345678" and key "9".
            parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value",
                StringUtils.left(facturationId, 8));
            parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle",
                    StringUtils.right(facturationId, 1));
        }
    }

    /**
     * Remove blank input parameters
     * @param parameters the parameters to clean
     */
    public static void cleanEmptyParameters(final Map<String,String> parameters) {
        // The keys are iterated over a copy so that removing entries inside the loop does not
        // throw ConcurrentModificationException.
        Set<String> keySet = new HashSet<>(parameters.keySet());
        for (final String key : keySet) {
            if (StringUtils.isBlank(parameters.get(key))) {
                parameters.remove(key);
            }
        }
    }

    /**
     * Throws when both spellings are null or blank, and otherwise copies the present spelling to
     * the missing one. A key that already maps to a blank string is not overwritten.
     */
    public static void validateVersionCommerciale(final Map<String,String> parameters) throws CNAMCoreException {
        final String lowerCaseVersion = parameters.get("contexteLPS.lps.versionCommerciale");
        final String upperCaseVersion = parameters.get("contexteLPS.LPS.versionCommerciale");

        if (StringUtils.isAllBlank(lowerCaseVersion, upperCaseVersion)) {
            throw new CNAMCoreException(CNAM_TECHNICAL_ERROR, "paramètre Version Commerciale manquant");
        }

        // When only the upper-case key holds a value, lowerCaseVersion is null here, but the
        // upper-case key is already present, so nothing is replaced.
        parameters.putIfAbsent("contexteLPS.LPS.versionCommerciale", lowerCaseVersion);
        parameters.putIfAbsent("contexteLPS.lps.versionCommerciale", upperCaseVersion);
    }

    /**
     * Disable MiCa control if no Vitale card serial number is given or if an APCV token is given
     * @param parameters parameters map
     */
    public static void disableMicaControl(final Map<String, String> parameters) {
        String apCVToken = parameters.get("carte.apcv.token");
        // MiCa is disabled when there is no serial number or when an APCV token is given.
        // Otherwise "mica.enabled" is left as it was and is never set to true here.
        if (StringUtils.isBlank(parameters.get("carte.identificationExterne.numSerie")) || StringUtils.isNotBlank(apCVToken)) {
            parameters.put("mica.enabled", Boolean.FALSE.toString());
        }
    }

    /**
     * Maps five lower-case "lps" keys onto "LPS" keys; the IDAM key also changes case
     * ("idam.value" to "IDAM.value").
     */
    public static void updateContextLPStoV2(final Map<String,String> parameters) {
        copyParamIfAbsent(parameters,
                "contexteLPS.LPS.version",
                "contexteLPS.lps.version");
        copyParamIfAbsent(parameters,
                "contexteLPS.LPS.IDAM.value",
                "contexteLPS.lps.idam.value");
        copyParamIfAbsent(parameters,
                "contexteLPS.LPS.id",
                "contexteLPS.lps.id");
        copyParamIfAbsent(parameters,
                "contexteLPS.LPS.nom",
                "contexteLPS.lps.nom");
        copyParamIfAbsent(parameters,
                "contexteLPS.LPS.instance",
                "contexteLPS.lps.instance");
    }

    /**
     * Blank source values are ignored, and an existing value under targetKey is never replaced.
     */
    private static void copyParamIfAbsent(final Map<String,String> parameters, final String targetKey, final String sourceKey) {
        final String sourceValue = parameters.get(sourceKey);
        if (StringUtils.isNotBlank(sourceValue)) {
            parameters.putIfAbsent(targetKey, sourceValue);
        }
    }
}
