/*
 * Runs each connector step through the RESIP daemon: init, check and getAssertion each build a
 * DaemonInput with function INIT, CHECK or ASSERTION, send it with ResipDaemonClient.callDaemon
 * using the context's daemon config, and then cast the reply to the one response type expected for
 * that step. Any other reply type, and any CLMSecurityException from the call, becomes a
 * CNAM_TECHNICAL_ERROR carrying the daemon's error code and label. init stores the key store info
 * and the CPS card session, and check compares against that session. init must therefore run
 * before check. check calls init again when the card has changed.
 */
package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.util.AssertionDeserializer;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.CheckResponse;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.DaemonResponse;
import com.raltafen.clm.security.resip.InitResponse;
import com.raltafen.clm.security.resip.ResipDaemonClient;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.util.CollectionUtils;

@Slf4j
public class DaemonConnector implements Connector {
    /**
     * Shared label for every daemon failure that this class wraps into a CNAMCoreException.
     */
    private static final String DAEMON_ERROR_MSG = "Erreur de configuration du démon RESIP";

    @Override
    public void init(CNAMContext context) throws CNAMException {
        try {
            DaemonInput input = prepareInitDaemonInput(context);
            DaemonResponse response = ResipDaemonClient.callDaemon(context.getDaemonConfig(), input);
            // A reply of the wrong type means the daemon reported an error. Its code and label are
            // copied onto the exception as detail, so the caller sees the daemon's own reason.
            if (!(response instanceof InitResponse)) {
                throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                        .withDetailCode(response.getErrorCode())
                        .withDetailLabel(response.getErrorLabel());
            }
            InitResponse initResponse = (InitResponse) response;

            // The key store info arrives serialized and is rebuilt as CPSKeyStoreInfo. Both this
            // value and the session below are written through CNAMContextHolder rather than
            // through the context argument.
            CNAMContextHolder.currentSecurityContext()
                    .setKeyStoreInfo((CPSKeyStoreInfo) ResipSerializer.deserialize(initResponse.getKeyStoreInfo(), CPSKeyStoreInfo.class));
            // The CPS card stored here is the reference that check compares its IDNAT against.
            CNAMContextHolder.currentContext().setCpsSessionInfo(initResponse.getCpsCard());
        } catch (CLMSecurityException e) {
            log.error("call daemon return clmSecurityException : {}", e.getMessage());
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                    .withDetailCode(e.getCode())
                    .withDetailLabel(e.getMessage());
        }
    }

    @Override
    public void check(CNAMContext context, boolean checkVitale) throws CNAMException {
        try {
            DaemonInput input = prepareCheckDaemonInput(context, checkVitale);
            DaemonResponse response = ResipDaemonClient.callDaemon(context.getDaemonConfig(), input);

            if (!(response instanceof CheckResponse)) {
                throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                        .withDetailCode(response.getErrorCode())
                        .withDetailLabel(response.getErrorLabel());
            }

            CheckResponse checkResponse = (CheckResponse) response;
            log.debug("Result : {}", checkResponse.getResult().name());
            // Any result other than OK drops the PS assertions held in the context. The IDNAT
            // comparison below still runs.
            if (checkResponse.getResult() != CheckResult.OK) {
                log.debug("clearing assertion");
                context.getPsAssertions().clear();
            }

            // The IDNAT of the session stored by init is compared with the card the daemon reports
            // now. This needs init to have run first, because the stored session is dereferenced.
            // A different IDNAT means another card is in use, so init is called again to replace
            // the session and the key store info.
            if (!context.getCpsSessionInfo().getInfosPS().getIdNatPS().equals(checkResponse.getCpsCard().getInfosPS().getIdNatPS())) {
                // cas DAEMON
                // changement de carte -> init
                init(context);
            }
        } catch (CLMSecurityException e) {
            // On a daemon failure the held assertions are also dropped. CollectionUtils.isEmpty
            // returns true for a null list, so clear is skipped in that case.
            if (!CollectionUtils.isEmpty(context.getPsAssertions())) {
                context.getPsAssertions().clear();
            }
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG).withDetailCode(e.getCode()).withDetailLabel(e.getMessage());
        }
    }

    @Override
    public SAMLData getAssertion(Map<String, String> parameters, CNAMContext context) throws CNAMException {
        try {
            // The parameter map is flattened into one argument of key=value pairs joined by ";".
            // For example, {a=1, b=2} becomes "a=1;b=2", in the map's iteration order.
            DaemonInput input = prepareAssertionDaemonInput(context, parameters.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(";")));
            DaemonResponse response = ResipDaemonClient.callDaemon(context.getDaemonConfig(), input);
            if (!(response instanceof AssertionResponse)) {
                throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                        .withDetailCode(response.getErrorCode())
                        .withDetailLabel(response.getErrorLabel());
            }

            AssertionResponse assertionResponse = (AssertionResponse) response;
            // The daemon returns the SAML data in serialized form, and AssertionDeserializer turns
            // it into the SAMLData that is returned.
            return AssertionDeserializer.deserialize(assertionResponse.getSamlData());
        } catch (CLMSecurityException e) {
            log.error(e.getMessage(), e);
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", DAEMON_ERROR_MSG)
                    .withDetailCode(e.getCode())
                    .withDetailLabel(e.getMessage());
        }
    }

    private DaemonInput prepareInitDaemonInput(CNAMContext context) {
        DaemonInput input = new DaemonInput();
        input.setFunction(DaemonInput.Function.INIT);
        // The PIN is set from cps.pin.code even when that parameter is absent.
        input.setPinCode(context.getParameters().get("cps.pin.code"));
        // getIdnatFromParameters prefers cnam.client.ps and falls back to the porteur national
        // identifier. ressourceCPS is sent only when neither is set.
        String idnatFromParameters = getIdnatFromParameters(context.getParameters());
        if (StringUtils.isNotBlank(idnatFromParameters)) {
            input.setIdnat(idnatFromParameters);
        } else {
            String ressourceCps = context.getParameters().get("ressourceCPS");
            if (StringUtils.isNotBlank(ressourceCps)) {
                input.setCpsResource(ressourceCps);
            }
        }
        return input;
    }

    private DaemonInput prepareCheckDaemonInput(CNAMContext context, boolean checkVitale) throws CNAMException {
        String idnatFromParameters = getIdnatFromParameters(context.getParameters());
        String ressourceCps = context.getParameters().get("ressourceCPS");
        DaemonInput input = new DaemonInput();
        input.setFunction(DaemonInput.Function.CHECK);
        if (StringUtils.isNotBlank(idnatFromParameters)) {
            input.setIdnat(idnatFromParameters);
        } else if (StringUtils.isNotBlank(ressourceCps)) {
            input.setCpsResource(ressourceCps);
        }
        if (checkVitale) {
            // formatNumSerie left-pads a non-blank serial with zeros to 12 characters, so "12345"
            // becomes "000000012345". A blank or missing serial stays blank and is rejected with
            // CNAM_CORE_012.
            String numSerie = formatNumSerie(context.getParameters().get("carte.identificationExterne.numSerie"));
            if (StringUtils.isBlank(numSerie)) {
                throw new CNAMCoreException("CNAM_CORE_012", "");

            }
            // The argument order is the padded serial first, then ressourceVitale only when that
            // is non-empty.
            input.getArgs().add(numSerie);
            String ressourceVitale = context.getParameters().get("ressourceVitale");
            // On constitue les arguments
            if (StringUtils.isNotEmpty(ressourceVitale)) {
                input.getArgs().add(ressourceVitale);
            }

            // The guard skips building the reflective string when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Checking vitale for DaemonInput:{} ", ReflectionToStringBuilder.toString(input));
            }

        }
        return input;
    }

    private DaemonInput prepareAssertionDaemonInput(CNAMContext context, String args) {
        DaemonInput input = new DaemonInput();
        input.setFunction(DaemonInput.Function.ASSERTION);
        // Unlike init and check, the assertion input uses only cnam.client.ps as IDNAT, with no
        // porteur identifier fallback, before falling back to ressourceCPS.
        if (StringUtils.isNotBlank(context.getParameters().get("cnam.client.ps"))) {
            input.setIdnat(context.getParameters().get("cnam.client.ps"));
        } else if (StringUtils.isNotBlank(context.getParameters().get("ressourceCPS"))) {
            input.setCpsResource(context.getParameters().get("ressourceCPS"));
        }
        // An empty parameter map joins to "", so no argument is added in that case.
        if (StringUtils.isNotBlank(args)) {
            input.getArgs().add(args);
        }
        return input;
    }

}
