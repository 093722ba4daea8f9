package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The Connector interface abstracts the mode used to interact with Sesam Vitale.<br>
 * The implementation is chosen from the CPS access mode of the security context.<br>
 * The OTP mode throws an {@link UnsupportedOperationException}; unmapped modes get an {@link EmptyConnector}.<br>
 *
 * <br>
 * The implementation can throw an {@link CNAMCoreException} of many codes.<br>
 *
 * @see CNAMContext
 * @see SAMLData
 */
public interface Connector {

    /**
     * Initiate a CPS card session<br>
     * The implementation should call the daemon to initiate a CPS session. In daemonOptim mode, the parameters already provide the card certificate.<br>
     *
     * @throws CNAMException Any exception during the session initialization
     */
    default void init(CNAMContext context) throws CNAMException {
        // Connectors that do not override this fail with CNAM_TECHNICAL_ERROR instead of silently
        // skipping the session.
        throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "not yet implemented");
    }

    /**
     * Detect card swapping<br>
     * The implementation should check if the opened CPS card matches the IDNAT provided, if not the implementation should initiate the corresponding card.<br>
     * The implementation should check if the vitale card matches the vitale card number provided (carte.identificationExterne.numSerie). <br><br>
     *
     * In DAEMON mode, the daemon is able to handle these checks.<br>
     * In any other modes, the implementation should handle these checks itself.<br>
     * @param checkVitale Should check vitale
     *
     * @param context CNAM context
     *
     * @throws CNAMException Any exception during the exchanges with the daemon
     */
    default void check(CNAMContext context, boolean checkVitale) throws CNAMException {
        throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "not yet implemented");
    }

    /**
     * Ask Mica or the daemon to build an assertion<br>
     * The implementation must also return a fully built assertion.<br>
     *
     * @param parameters the parameters to put in the assertion
     * @param context - CNAM Context
     * @return a SAMLData object, or an exception if thrown.
     *
     */
    default SAMLData getAssertion(Map<String, String> parameters, CNAMContext context) throws CNAMException {
        throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "not yet implemented");
    }

    /**
     * Get the current IDNAT <br>
     * Retrieves the current IDNAT that shall be used to communicate with SesamVitale.<br>
     *
     * @param parameters Flat map containing all parameters recorded in the CNAMContext
     *         (See {@link com.raltafen.clm.cnam.core.CNAMContext#getParameters})
     *
     * @return A String representing the IDNAT to be used
     */
    default String getIdnatFromParameters(Map<String, String> parameters) {
        // "cnam.client.ps" wins over the carrier's national identifier. Null, empty or
        // whitespace-only values fall through to the next source, and null is returned when
        // neither is set.
        if (StringUtils.isNotBlank(parameters.get("cnam.client.ps"))) {
            return parameters.get("cnam.client.ps");
        }
        if (StringUtils.isNotBlank(parameters.get("porteur.caracteristiquesNationales.identifiantNational.value"))) {
            return parameters.get("porteur.caracteristiquesNationales.identifiantNational.value");
        }
        return null;
    }

    /**
     * A non-blank serial is left-padded with zeros to 12 characters, e.g. "12345" gives
     * "000000012345". A value already 12 or more characters long is returned unchanged. Null or
     * blank input is returned as is.
     */
    default String formatNumSerie(String numSerie) {
        if (StringUtils.isNotBlank(numSerie)) {
            // leadingZeros could be already provided, bad practice but happens
            return StringUtils.leftPad(numSerie, 12, "0");
        }
        return numSerie;
    }

    /**
     * Return a Connector implementation corresponding to the configured mode.<br/>
     *
     * @param context CNAM context - current parameters
     *
     * @see com.raltafen.clm.security.CPSAccessMode
     *
     * @return a Connector implementation
     */
    static Connector get(CNAMContext context) {
        Connector connector;
        // Switching on a null access mode throws NullPointerException. Modes not listed here fall
        // to EmptyConnector, which accepts init and check but cannot build an assertion.
        switch (context.getSecurityContext().getCpsAccessMode()) {
            case DAEMON:
                connector = new DaemonConnector();
                break;
            case STANDARD:
                connector = new StandardConnector();
                break;
            case DAEMON_OPTIM:
                connector = new DaemonOptimConnector();
                break;
            case MOBILE:
                connector = new MobileConnector();
                break;
            case PSC:
                connector = new PscConnector();
                break;
            case OTP:
                throw new UnsupportedOperationException();
            default:
                connector = new EmptyConnector();
                break;
        }
        return connector;
    }

    /**
     * Null, empty or whitespace-only values are rejected with CNAM_MISSING_MANDATORY_PARAM,
     * carrying the parameter name as the message.
     */
    default String getAndCheck(CNAMContext context, String paramName) throws CNAMCoreException {
        String value = context.getParameters().get(paramName);
        if (StringUtils.isBlank(value)) {
            throw new CNAMCoreException("CNAM_MISSING_MANDATORY_PARAM", paramName);
        }
        return value;
    }
}
