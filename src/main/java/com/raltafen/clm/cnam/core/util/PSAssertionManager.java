/*
 * Builds or reuses SAML assertions for the health professional, caching one SAMLData per assertion
 * type in the CNAM context. The public getAssertion reuses the cached entry only when regeneration
 * is not forced, the issuer still matches the current keystore issuer and the entry has not
 * outlived its lifetime. Otherwise the private getAssertion produces a new entry and stores it
 * back. How the entry is produced depends on the CPS access mode: local signing with card keys,
 * waiting for data filled in through direct authentication, asking the resip daemon, or an empty
 * SAMLData. Each call is timed through TracesUtil and recorded as a context trace.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMCoreRuntimeException;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CPSAccessMode;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.DaemonResponse;
import com.raltafen.clm.security.resip.ResipDaemonClient;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.PSAssertionFactory;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.w3c.dom.Node;

public class PSAssertionManager {

	private static final Logger logger = LogManager.getLogger(PSAssertionManager.class);
	/**
	 * Lifetime in minutes of a cached assertion: one created 56 minutes ago is before now minus 55
	 * and is regenerated, while one created 54 minutes ago is reused.
	 */
	private static final int ASSERTION_PS_DUREE_VIE = 55;
	
	
	/**
	 * Uses the context bound to the current thread by CNAMContextHolder.
	 */
	public Node getAssertion(int assertionPSLevel, AssertionType type) throws CNAMCoreException {
		return getAssertion(assertionPSLevel, type, CNAMContextHolder.currentContext());
	}
	
	
	/**
	 * Returns the assertion's DOM node. Level 1 always forces a new assertion; any other level
	 * allows reuse of the cached one.
	 */
	public Node getAssertion(int assertionPSLevel, AssertionType type, CNAMContext context) throws CNAMCoreException {

		Long assertPS = TracesUtil.startTimer();

		// A null entry means no assertion has been generated yet for this type in this context.
		SAMLData assertionPS = context.getPsAssertions().get(type);

		if (assertionPS != null && assertionPSLevel != 1) {

			String newIssuer = CLMSecurityContext.get().getKeyStoreInfo().getIssuer();
			DateTime maxTime = new DateTime().minusMinutes(ASSERTION_PS_DUREE_VIE);
			DateTime assertionTime = new DateTime(assertionPS.getAssertionPSDate());

			// Either a changed issuer or an assertion time before maxTime forces regeneration.
			if(!StringUtils.equals(assertionPS.getAssertionPSIssuer(), newIssuer) || (assertionTime.isBefore(maxTime))) {
				if (logger.isDebugEnabled()) {
					logger.debug("Create new assertion (differents issuers), " 
							+ " old time=" + assertionTime + ", max time=" + maxTime);
				}

				// The new entry replaces the cached one so that later calls in the same context
				// can reuse it.
				assertionPS = getAssertion(type, context);
				context.getPsAssertions().put(type, assertionPS);

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("reusing old assertion (same issuer), old time=" + assertionTime + ", max time=" + maxTime);
				}
			}

		} else {
			logger.debug("Create assertion, current assertion is null, assertionLevel=" + assertionPSLevel);
			assertionPS = getAssertion(type, context);
			context.getPsAssertions().put(type, assertionPS);
		}

		// stopTimer returns -1 for an unknown handle, so the trace may hold -1.
		Long elapsed = TracesUtil.stopTimer(assertPS);
		CNAMContextHolder.currentContext().addTrace("Assertion PS ", elapsed);

		logger.info("Génération de l'assertion SAML en {} ms", elapsed);
		return assertionPS.getAssertionPS();
	}

	
	private SAMLData getAssertion(AssertionType type, CNAMContext context){
		SAMLData samlData;

		// Each mode yields a SAMLData. A mode not listed reaches the default branch and fails with
		// the mode's reflective string.
		CPSAccessMode authenticationMode = CLMSecurityContext.get().getCpsAccessMode();
		switch (authenticationMode) {
		case STANDARD :
			try {
				X509Certificate signatureCertificate = CryptoLibWrapper.getSignatureCertificate();
				PrivateKey signaturePrivateKey = CryptoLibWrapper.getSignaturePrivateKey();

				Map<String, String> attributes = new HashMap<>();

				Map<String, String> contextParams = context.getParameters();

				// These eight types carry the billing identifier, built by appending the key to
				// the value: value "1234567" and key "8" give "12345678". A missing or empty part
				// aborts with CNAM_CORE_013.
				if (type == AssertionType.ADR || type == AssertionType.PEM || type == AssertionType.ECV || type == AssertionType.INS ||
					type == AssertionType.PSE || type == AssertionType.APCV || type == AssertionType.TPG || type == AssertionType.EPU) {
					String idFactvalue = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.value");
					String idFactCle = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.cle");
					if (StringUtils.isEmpty(idFactvalue) || StringUtils.isEmpty(idFactCle)) {
						throw new CNAMCoreRuntimeException("CNAM_CORE_013");
					}
					String identifiantFacturation = idFactvalue + idFactCle;
					attributes.put("identifiantFacturation", identifiantFacturation);
				}
				// Unlike the INS speciality below, the key being present is enough here, and the
				// value is copied even when blank.
				if (type == AssertionType.ADR && contextParams.containsKey("codeSpecialiteAMO")) {
					attributes.put("codeSpecialiteAMO", contextParams.get("codeSpecialiteAMO"));
				}

				if (type == AssertionType.INS) {
					if (contextParams.containsKey("secteurActivite")) {
						attributes.put("secteurActivite", contextParams.get("secteurActivite"));
					}
					if (contextParams.containsKey("cps.specialite")) {
						if (StringUtils.isNotBlank(contextParams.get("cps.specialite"))) {
							attributes.put("codeSpecialite", contextParams.get("cps.specialite"));
						}
					}
				}
				

				// The card holder's national identifier is passed to the factory together with the
				// card's signature certificate and private key.
				String cpsId = contextParams.get("porteur.caracteristiquesNationales.identifiantNational.value");

				PSAssertionFactory assertionFactory = new PSAssertionFactory();
				samlData = assertionFactory.createAssertion(signatureCertificate,
						signaturePrivateKey, cpsId, attributes);
			} catch (CryptoLibException e) {
				throw new CNAMCoreRuntimeException(e.getMessage(), e);
			} catch (AssertionException e) {
				throw new CNAMCoreRuntimeException(e.getMessage(), e);
			}

			break;

		case DIRECT :
			// ADR assertions cannot be produced in direct mode.
			if (type == AssertionType.ADR) {
				throw new UnsupportedOperationException();
			}
			samlData = getNewAssertionPSRemote();
			break;
		case DAEMON :
			samlData = getNewAssertionPSFromDaemon(type, context);
			break;
		case INDIRECT :
			// Indirect mode returns an empty SAMLData without generating anything.
			samlData = new SAMLData();
			break;
		default: 
			throw new IllegalArgumentException(ToStringBuilder.reflectionToString(authenticationMode));
		}
		return samlData;
	}

	
	/**
	 * Appel l'applet pour construire une assertion
	 */
	private SAMLData getNewAssertionPSRemote() {
		// Publishing this empty object in the direct authentication data lets another party fill
		// in its assertion, and the loop below waits for that to happen.
		SAMLData samlData = new SAMLData();
		CLMSecurityContext.get().getDirectAuthenticationData().setSamlData(samlData);

		long startTime = System.currentTimeMillis();
		String error = null;
		Node result = null;
		// Polls without pausing until the assertion node appears, an error string is reported, or
		// more than 120000 ms have passed.
		while(result == null){   
			long time = System.currentTimeMillis(); 
			if((time - startTime) > 120000){ // 2 minutes
				// The shared slot is cleared on timeout, on error and on success, so a later call
				// never sees a stale object.
				CLMSecurityContext.get().getDirectAuthenticationData().setSamlData(null);
				logger.error("timeout atteint lors de la création de l'assertion.");
				throw new CNAMCoreRuntimeException("CNAM_CORE_010", "timeout atteint");
			}
			result = samlData.getAssertionPS();
			error = CLMSecurityContext.get().getDirectAuthenticationData().getError();
			if(error != null && !"".equals(error)){
				CLMSecurityContext.get().getDirectAuthenticationData().setSamlData(null);
				// Clearing the error as well keeps the next request from failing on this request's
				// message.
				CLMSecurityContext.get().getDirectAuthenticationData().setError(null);
				logger.error("erreur applet : " + error);
				throw new CNAMCoreRuntimeException("CNAM_CORE_010", error);
			}
		}
		CLMSecurityContext.get().getDirectAuthenticationData().setSamlData(null);
		return samlData;
	}

	
	/**
	 * Appel le daemon basé sur la lib CLM resip lib
	 */
	private SAMLData getNewAssertionPSFromDaemon(AssertionType type, CNAMContext context)  {
		try {

			DaemonInput input = new DaemonInput();
			input.setFunction(DaemonInput.Function.ASSERTION);

			// The professional is identified by "cnam.client.ps", falling back to the national
			// identifier. Only when both are blank is the CPS resource sent instead, and if that
			// is also blank, neither value is set.
			String idnat = context.getParameters().get("cnam.client.ps");
			if (StringUtils.isBlank(idnat)) {
				idnat = context.getParameters().get("porteur.caracteristiquesNationales.identifiantNational.value");
			}

			if (StringUtils.isNotBlank(idnat)) {
				input.setIdnat(idnat);
			} else {
				String resource = context.getParameters().get("ressourceCPS");
				if (StringUtils.isNotBlank(resource)) {
					input.setCpsResource(resource);
				}
			}

			if (type == AssertionType.ADR || type == AssertionType.PEM || type == AssertionType.ECV || type == AssertionType.INS ||
				type == AssertionType.PSE || type == AssertionType.APCV || type == AssertionType.TPG || type == AssertionType.EPU) {
				// Attributes travel as one semicolon-separated key=value string, such as
				// "identifiantFacturation=12345678;secteurActivite=X", added as a single daemon
				// argument.
				String attributes = "";
				Map<String, String> contextParams = context.getParameters();
				String idFactvalue = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.value");
				String idFactCle = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.cle");
				if (StringUtils.isEmpty(idFactvalue) || StringUtils.isEmpty(idFactCle)) {
					throw new CNAMCoreRuntimeException("CNAM_CORE_013");
				}
				String identifiantFacturation = idFactvalue + idFactCle;

				attributes = "identifiantFacturation=" + identifiantFacturation;

				if (type == AssertionType.ADR && contextParams.containsKey("codeSpecialiteAMO")) {
					attributes += ";codeSpecialiteAMO=" + contextParams.get("codeSpecialiteAMO");
				}
				if (type == AssertionType.INS) {
					if (contextParams.containsKey("secteurActivite")) {
						attributes += ";secteurActivite=" + contextParams.get("secteurActivite");
					}
					if (contextParams.containsKey("cps.specialite")) {
						String specialite = contextParams.get("cps.specialite");
						if (StringUtils.isNotBlank(specialite)) {
							attributes += ";codeSpecialite=" + specialite;
						}
					}		
				}
				input.getArgs().add(attributes);
			}

			// A CLMSecurityException from this call is turned into a CNAMCoreRuntimeException by
			// the catch at the end.
			DaemonResponse daemonResponse = ResipDaemonClient.callDaemon(input);

			// No response is an assertion error; any response other than an AssertionResponse is
			// turned into an exception carrying the daemon's error code and label.
			if (daemonResponse == null) {
				throw new CNAMCoreRuntimeException("CNAM_CORE_010", "pas de réponse du démon");
			}
			if (!(daemonResponse instanceof AssertionResponse)) {
				throw new CNAMCoreRuntimeException(daemonResponse.getErrorCode() + " - " + daemonResponse.getErrorLabel(), (String)null);
			}

			AssertionResponse response = (AssertionResponse)daemonResponse;
			// The response carries the SAMLData as a serialized string.
			return deserializeSAMLData(response.getSamlData());
		} catch (CLMSecurityException e) {
			throw new CNAMCoreRuntimeException(e.getMessage(), e);
		}
	}

	
	/**
	 * First reads the string as this module's SAMLData. If that fails, it reads the string as the
	 * security remote SAMLData and copies the same-named bean properties onto a fresh instance. A
	 * failure of the second read propagates as CLMSecurityException.
	 */
	private SAMLData deserializeSAMLData(String source) throws CLMSecurityException {
		SAMLData samlData = new SAMLData();
		try {
			// On success, the instance created above is replaced and goes unused.
			samlData = (SAMLData)ResipDaemonClient.deserializeObject(source, SAMLData.class);
		} catch (CLMSecurityException cse) {
			BeanUtils.copyProperties(ResipDaemonClient.deserializeObject(source, com.raltafen.clm.security.remote.SAMLData.class), samlData);
		}
		return samlData;
	}
}
