/*
 * Static checks that throw CNAMCoreException with an error code when a required request parameter
 * is absent or invalid. The commercial version check also fills in whichever key spelling is
 * missing before it tests for presence. The APCV check enforces that a token and its expiry date
 * come together and that the date has not passed.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class Validator {
    private static final String CNAM_CORE_013 = "CNAM_CORE_013";
    private static final String CNAM_CORE_018 = "CNAM_CORE_018";

    private Validator() {
    }

    public static void validateNumSerieVitale(final String numSerieVitale) throws CNAMCoreException {
        if (StringUtils.isBlank(numSerieVitale)) {
            throw new CNAMCoreException(CNAM_CORE_018);
        }
    }

    public static void validateIdFacturation(final String idFacturation) throws CNAMCoreException {
        if (StringUtils.isBlank(idFacturation)) {
            throw new CNAMCoreException(CNAM_CORE_013);
        }
    }

    /**
     * Unlike the putIfAbsent variant in ParametersUtil, a key holding only blanks is overwritten.
     * For example, lower "5.0" with upper "  " sets upper to "5.0". The exception fires only when
     * both spellings are blank.
     */
    public static void validateVersionCommercialeParameter(final Map<String, String> parameters) throws CNAMCoreException {
        final String contextLPSLower = parameters.get("contexteLPS.lps.versionCommerciale");
        final String contextLPSUpper = parameters.get("contexteLPS.LPS.versionCommerciale");
        if (StringUtils.isNotBlank(contextLPSLower) && StringUtils.isBlank(contextLPSUpper)) {
            parameters.put("contexteLPS.LPS.versionCommerciale", contextLPSLower);
        }
        if (StringUtils.isNotBlank(contextLPSUpper) && StringUtils.isBlank(contextLPSLower)) {
            parameters.put("contexteLPS.lps.versionCommerciale", contextLPSUpper);
        }
        if (StringUtils.isBlank(parameters.get("contexteLPS.LPS.versionCommerciale"))
                && StringUtils.isBlank(parameters.get("contexteLPS.lps.versionCommerciale"))) {
            throw new CNAMCoreException("CNAM_MISSING_MANDATORY_PARAM", "contexteLPS.LPS.versionCommerciale");
        }
    }

    /**
     * Vérifie que le token ApCV est présent avec sa date d'expiration et que celle-ci n'est pas dépassée.
     */
    public static void validateApCVToken(final Map<String, String> parameters) throws CNAMCoreException {
        try {
            String apCVTokenExpireDate = parameters.get("carte.apcv.expireDate");
            String apCVToken = parameters.get("carte.apcv.token");

            // The date is checked before the token, so an expired date with no token reports
            // expiry rather than the missing token.
            if (StringUtils.isNotEmpty(apCVTokenExpireDate)) {
                // The date is parsed in the JVM default time zone and compared with the current
                // time. A new SimpleDateFormat is built for each call because the class is not
                // thread-safe.
                if (new DateTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(apCVTokenExpireDate)).isBeforeNow()) {
                    throw new CNAMCoreException("CNAM_GENERIC_ERROR", "Le délai d'authentification APCV est expiré");
                }
                if (StringUtils.isBlank(apCVToken)) {
                    throw new CNAMCoreException("CNAM_GENERIC_ERROR", "Token APCV manquant");
                }
            } else {
                // A token without a date is rejected. When neither a token nor a date is given,
                // validation passes.
                if (StringUtils.isNotBlank(apCVToken)) {
                    throw new CNAMCoreException("CNAM_GENERIC_ERROR", "Token APCV, date de validité manquante");
                }
            }
        } catch (ParseException e) {
            throw new CNAMCoreException("CNAM_GENERIC_ERROR", "Date du token APCV invalide");
        }
    }

    /**
     * Generic mandatory check whose exception detail is the parameter name itself.
     */
    public static void validateParameter(final Map<String, String> parameters, final String paramName) throws CNAMException {
        if (StringUtils.isBlank(parameters.get(paramName))) {
            throw new CNAMCoreException("CNAM_MISSING_MANDATORY_PARAM", paramName);
        }
    }
}
