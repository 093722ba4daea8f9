/*
 * Supplies the signature step for optimized-mode assertions. OptimizedConnectorAbs builds the
 * unsigned assertion and calls requestSignature. This class sends a SIGN_ASSERTION input to the
 * RESIP daemon on its REST platform and returns the signature string from a SignAssertionResponse.
 * Any other reply type, and any CLMSecurityException, is rethrown as a CNAM_TECHNICAL_ERROR with
 * the daemon's detail code and label.
 */
package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.DaemonConfig;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.DaemonResponse;
import com.raltafen.clm.security.resip.ResipDaemonClient;
import com.raltafen.clm.security.resip.SignAssertionResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.LogManager;

@Slf4j
public class DaemonOptimConnector extends OptimizedConnectorAbs {

    final static org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(DaemonOptimConnector.class);
    private static final String DAEMON_ERROR_MSG = "Erreur de configuration du démon RESIP";

    @Override
    protected String requestSignature(String psIdNat, String dataToSign, CNAMContext context) throws CNAMException {
        try {
            DaemonInput input = buildDaemonInput(psIdNat, dataToSign, context);
            DaemonConfig daemonConfig = context.getDaemonConfig();
            // The REST platform is set on the config object returned by the context just before
            // the call.
            daemonConfig.setPlatform(ResipDaemonClient.Platform.REST);
            DaemonResponse daemonResponse = ResipDaemonClient.callDaemon(daemonConfig, input);
            if (!(daemonResponse instanceof SignAssertionResponse)) {
                throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                        .withDetailCode(daemonResponse.getErrorCode())
                        .withDetailLabel(daemonResponse.getErrorLabel());
            }
            // The base class passes this string to applySignature as the signature value.
            return ((SignAssertionResponse) daemonResponse).getAssertion();
        } catch (CLMSecurityException e) {
            log.error(e.getMessage(), e);
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                    .withDetailCode(e.getCode())
                    .withDetailLabel(e.getMessage());
        }
    }
}
