/*
 * Supplies the signature step for optimized-mode assertions over the mobile channel.
 * OptimizedConnectorAbs builds the unsigned assertion and calls requestSignature. This class sends
 * the SIGN_ASSERTION input to the daemon with the MOBILE platform and returns the signature from a
 * SignAssertionResponse. Wrong reply types and CLMSecurityException both become a
 * CNAM_TECHNICAL_ERROR labelled with the mobile connection message and carrying the daemon's
 * detail.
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

@Slf4j
public class MobileConnector extends OptimizedConnectorAbs {
    /**
     * Public label used on both failure paths of requestSignature.
     */
    public static final String ERREUR_DE_CONNEXION_MOBILE = "Erreur de connexion mobile";

    @Override
    protected String requestSignature(String psIdNat, String dataToSign, CNAMContext context) throws CNAMException {
        try {
            DaemonInput input = buildDaemonInput(psIdNat, dataToSign, context);
            DaemonConfig daemonConfig = context.getDaemonConfig();
            // MOBILE is set on the context's config just before the call. This is the only
            // difference in input from the REST signing path.
            daemonConfig.setPlatform(ResipDaemonClient.Platform.MOBILE);
            DaemonResponse daemonResponse = ResipDaemonClient.callDaemon(daemonConfig, input);
            if (!(daemonResponse instanceof SignAssertionResponse)) {
                throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", ERREUR_DE_CONNEXION_MOBILE)
                        .withDetailCode(daemonResponse.getErrorCode())
                        .withDetailLabel(daemonResponse.getErrorLabel());
            }
            // This string is handed back to getAssertion as the signature to apply.
            return ((SignAssertionResponse) daemonResponse).getAssertion();
        } catch (CLMSecurityException e) {
            log.error(e.getMessage(), e);
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", ERREUR_DE_CONNEXION_MOBILE)
                    .withDetailCode(e.getCode())
                    .withDetailLabel(e.getMessage());
        }
    }
}
