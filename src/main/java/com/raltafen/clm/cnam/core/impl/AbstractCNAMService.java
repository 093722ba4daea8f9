/*
 * Builds and prepares CXF SOAP 1.2 client proxies for the CNAM agents, and normalises and
 * validates the parameter map they share through CNAMContext. A subclass builds a proxy from
 * getServiceFactory and then calls initService. initService formats the parameters, sets up CPS
 * and TLS through the injected manager, installs the SAML handler, interceptors and request
 * properties, and checks the server certificate. The in and out interceptor lists are instance
 * state that collects subclass and default interceptors and is appended to each client being
 * initialised. The helpers read and rewrite the same mutable parameter map in place, so each
 * change is visible to every later step.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.cnam.core.util.TracesUtil;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CertificateChecker;
import com.raltafen.regulatory.anonymization.CxfLogEventSender;
import com.raltafen.regulatory.anonymization.MapLogger;
import com.raltafen.regulatory.anonymization.filter.CDATALogFilter;
import com.raltafen.regulatory.anonymization.filter.WhiteSpaceLogFilter;
import com.raltafen.regulatory.anonymization.filter.XmlTagLogFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.ws.addressing.MAPAggregator;
import org.apache.cxf.ws.addressing.soap.MAPCodec;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Classe factorisé entre les agents utilisés au CNAM
 *
 */
public abstract class AbstractCNAMService {

	private static final Logger LOGGER = LogManager.getLogger(AbstractCNAMService.class);

	/**
	 * Injected by name; initService and check both call it, so injection must be done before
	 * either runs.
	 */
	@Resource(name = "cnam-core.cpsTlsManager")
	protected CPSListenerAndTLSManager cpsListenerAndTLSManager;

	private static final String CNAM_CORE_013 = "CNAM_CORE_013";
	private static final String CNAM_CORE_017 = "CNAM_CORE_017";
	private static final String CNAM_CORE_018 = "CNAM_CORE_018";
	private static final String CNAM_CORE_000 = "CNAM_CORE_000";

	/**
	 * Used by initService when "cnam.timeout.value" is absent; whichever value is used must parse
	 * as a long, or Long.parseLong throws NumberFormatException.
	 */
	public static final String DEFAULT_TIMEOUT_VALUE = "15000";

	/**
	 * Expected form of "carte.apcv.expireDate": a four-digit year, then month, day, hour, minute
	 * and second as two digits each, with no separators.
	 */
	private final SimpleDateFormat sdfAPCV = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Filled by addInInterceptor and addOutInterceptor and appended to the CXF client in
	 * initCxfClient; entries persist across calls on the same instance.
	 */
	private final List<Interceptor<? extends Message>> inInterceptors = new ArrayList<>();
	private final List<Interceptor<? extends Message>> outInterceptors = new ArrayList<>();

	/**
	 * Null is ignored, and an interceptor is kept only if none of exactly the same class is
	 * already listed, so a second instance of an added class is dropped even if configured
	 * differently.
	 */
	public void addInInterceptor(Interceptor<? extends Message> interceptor) {
		if (interceptor != null && checkNotAlreadyAdded(inInterceptors, interceptor)) {
			inInterceptors.add(interceptor);
		}
	}

	private boolean checkNotAlreadyAdded(List<Interceptor<? extends Message>> interceptors,
			Interceptor<? extends Message> interceptor) {
		// Compares runtime classes, not instances or equals, and a subclass counts as a different
		// class: adding a subclass of ErrorHandler after ErrorHandler keeps both.
		return interceptors.stream().noneMatch(x -> x.getClass().equals(interceptor.getClass()));
	}

	public void addOutInterceptor(Interceptor<? extends Message> interceptor) {
		if (interceptor != null && checkNotAlreadyAdded(outInterceptors, interceptor)) {
			outInterceptors.add(interceptor);
		}
	}

	/**
	 * Initialisation du service (récupération des params de CPS / Mica et les
	 * transférer au clientSSLContext du service par la méthode
	 * cpsListenerAndTlsManager.init()
	 *
	 * @param service                      : Proxy rempli dans les agents enfants
	 * @param cnamContext                  : contexte de la session liée au service
	 * @param serviceURL: URL du service
	 * @throws CNAMException
	 */
	protected void initService(Object service, CNAMContext cnamContext, String serviceURL) throws CNAMException {
		LOGGER.debug("Init AbstractService");
		long init = TracesUtil.startTimer();
		// This is the context's live map, so the formatting below rewrites it for the CPS manager
		// and every later reader.
		Map<String, String> parameters = cnamContext.getParameters();
		formatParameters(parameters); // formatage et découpage des identifiants de facturation et le numéro série
										// vitale
		CLMSecurityContext.get().setInitialized(false);
		// initialisation CPS et TLS
		cpsListenerAndTLSManager.init(parameters, cnamContext);
		// The proxy must implement BindingProvider or this cast throws ClassCastException; the
		// handler, interceptors and request properties are all in place before setTLS receives the
		// provider.
		BindingProvider provider = prepareProvider(service);
		String timeout = cnamContext.getParameters().getOrDefault("cnam.timeout.value",
				DEFAULT_TIMEOUT_VALUE);
		cpsListenerAndTLSManager.setTLS(provider, cnamContext.getSslContext(), Long.parseLong(timeout));
		// This trace covers formatting, CPS initialisation, provider preparation and TLS setup;
		// the certificate check is timed separately below.
		CNAMContextHolder.currentContext().addTrace("Init Service (including CPS read)", TracesUtil.stopTimer(init));

		long checkCRL = TracesUtil.startTimer();
		String trustStorePath = parameters.get("javax.net.ssl.trustStore");
		String trustStorePassword = parameters.get("javax.net.ssl.trustStorePassword");
		// Trust store path and password come straight from the parameters and may be null when the
		// keys are missing; they are passed on as they are.
		CertificateChecker checker = new CertificateChecker(trustStorePath, trustStorePassword);
		try {
			checker.checkServerCertificate(cnamContext.getSslContext(), serviceURL);
		} catch (CLMSecurityException e) {
			// The CLMSecurityException is only logged; callers get a CNAMCoreException with code
			// CNAM_CORE_000 and a fixed message, without the cause attached.
			LOGGER.error("Failed to validate certificate", e);
			throw new CNAMCoreException(CNAM_CORE_000, "Echec de la validation du certificat serveur");
		}
		CNAMContextHolder.currentContext().addTrace("Check crl", TracesUtil.stopTimer(checkCRL));
	}

	/**
	 * Vérification lecture CPS/ PS
	 *
	 * @param cnamContext
	 * @param check
	 * @param tlsActions
	 * @throws CNAMException
	 */
	protected void check(CNAMContext cnamContext, boolean check, TLSActions tlsActions) throws CNAMException {
		// Formats the parameters again so check does not depend on initService having run first;
		// padding an already padded serial number changes nothing.
		Map<String, String> parameters = cnamContext.getParameters();
		formatParameters(parameters);
		cpsListenerAndTLSManager.initPSParams(cnamContext);
		cnamContext.setReadFacturation(true);
		// vérification si check demandé, token APCV absent et (assertionVitaleMandatory
		// ET assertionVitaleLevel > 0, OU numéro de série vitale renseigné)
		boolean isAssertionVitaleMandatory = tlsActions.isAssertionVitaleMandatory()
				&& tlsActions.getAssertionVitaleLevel() > 0;
		boolean isVitaleNumSerie = StringUtils
				.isNotBlank(parameters.get("carte.identificationExterne.numSerie"));
		boolean isApcvTokenBlank = StringUtils.isBlank(parameters.get("carte.apcv.token"));
		// Example: check true, a blank APCV token and a mandatory assertion with level 1 give
		// true. The same inputs with a token present give false, and check false always gives
		// false. The manager is called either way with the computed flag.
		boolean needCheck = check && isApcvTokenBlank && (isAssertionVitaleMandatory || isVitaleNumSerie);
		cpsListenerAndTLSManager.check(needCheck, cnamContext);
		// The PS check runs only when "cnam.client.ps" is non-empty; because isNotEmpty is used, a
		// whitespace-only value still triggers it.
		if (StringUtils.isNotEmpty(parameters.get("cnam.client.ps"))) {
			cpsListenerAndTLSManager.checkPS(cnamContext);
		}
	}

	/**
	 * Selon la presence des paramètres idFacturation et NumSerie on reformate les
	 * données pour la transformer en clef.
	 *
	 * @param parameters
	 */
	protected void formatParameters(Map<String, String> parameters) {
		// leftPad pads to 12 characters with zeros but never truncates: "12345" becomes
		// "000000012345", while a 14-character value stays unchanged.
		if (StringUtils.isNotBlank(parameters.get("carte.identificationExterne.numSerie"))) {
			String numSerie = StringUtils.leftPad(parameters.get("carte.identificationExterne.numSerie"), 12,
					"0");
			parameters.put("carte.identificationExterne.numSerie", numSerie);
		}
		// containsKey is true even when the value is null or blank; left and right then return
		// null or the blank text, and that result is stored under both derived keys.
		if (parameters.containsKey("identifiant.facturation")) {
			String identifiantFacturation = parameters.get("identifiant.facturation");
			// Example: "123456789" gives value "12345678" and cle "9". For values shorter than
			// nine characters the two parts overlap, so "1234" gives "1234" and "4".
			parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value",
					StringUtils.left(identifiantFacturation, 8));
			parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle",
					StringUtils.right(identifiantFacturation, 1));
		}
	}

	/**
	 * Suppression des paramètres vides
	 * @param parameters
	 */
	protected void cleanEmptyParameters(Map<String, String> parameters) {
		// Loops over a copy of the key set so that removing entries inside the loop does not break
		// iteration; null, empty and whitespace-only values are removed.
		for (String key : new HashSet<>(parameters.keySet())) {
			if (StringUtils.isBlank(parameters.get(key))) {
				parameters.remove(key);
			}
		}
	}

	/**
	 * Verif qu'au moins une des 2 variantes du param version commerciale est
	 * renseignée
	 *
	 * @param parameters
	 * @throws CNAMCoreException
	 */
	protected void validateVersionCommercialeParameter(Map<String, String> parameters) throws CNAMCoreException {
		String paramV1 = parameters.get("contexteLPS.lps.versionCommerciale");
		String paramV2 = parameters.get("contexteLPS.LPS.versionCommerciale");
		// The two keys differ only in the case of "lps"; whichever one is filled is copied to the
		// other, so both are set after these two blocks if either was.
		if (StringUtils.isNotBlank(paramV1) && StringUtils.isBlank(paramV2)) {
			parameters.put("contexteLPS.LPS.versionCommerciale", paramV1);
		}
		if (StringUtils.isNotBlank(paramV2) && StringUtils.isBlank(paramV1)) {
			parameters.put("contexteLPS.lps.versionCommerciale", paramV2);
		}
		// Fails only when both spellings were blank on entry, since the copying above fills both
		// otherwise.
		if (StringUtils.isBlank(parameters.get("contexteLPS.LPS.versionCommerciale"))
				&& StringUtils.isBlank(parameters.get("contexteLPS.lps.versionCommerciale"))) {
			throw new CNAMCoreException(CNAM_CORE_000, "paramètre Version Commerciale manquant");
		}
	}

	/**
	 * Verification numSerie vitale indiquée
	 *
	 * @param numSerie : numéro porteur vitale
	 * @throws CNAMCoreException
	 */
	protected void validateNumSerieVitale(String numSerie) throws CNAMCoreException {
		// Blank here means null, empty or whitespace only.
		if (StringUtils.isBlank(numSerie)) {
			throw new CNAMCoreException(CNAM_CORE_018);
		}
	}

	/**
	 * Verification Identifiant de facturation
	 *
	 * @param idFacturation
	 * @throws CNAMCoreException
	 */
	protected void validateIdFacturation(String idFacturation) throws CNAMCoreException {
		if (StringUtils.isBlank(idFacturation)) {
			throw new CNAMCoreException(CNAM_CORE_013);
		}
	}

	/**
	 * Désactivation des sessions Mica si numSerie vitale absent ou bien Token ApCV
	 * renseigné
	 *
	 * @param parameters
	 */
	protected void disableMicaControl(Map<String, String> parameters) {
		String tokenAPCV = parameters.get("carte.apcv.token");
		String numSerie = parameters.get("carte.identificationExterne.numSerie");
		// This method only ever disables Mica; it never writes "true", so an existing
		// "mica.enabled" value is kept when a serial number is present and no token is given.
		if (StringUtils.isBlank(numSerie) || StringUtils.isNotBlank(tokenAPCV)) {
			parameters.put("mica.enabled", "false");
		}
	}

	/**
	 * Vérification validité token APCV, Validité date de fin et présence token
	 * APCV(si renseigné)
	 *
	 * @param parameters
	 */
	protected void validateApCVToken(Map<String, String> parameters) throws CNAMCoreException {
		try {
			String endDateAPCV = parameters.get("carte.apcv.expireDate");
			String tokenAPCV = parameters.get("carte.apcv.token");
			// Four cases: no date and no token passes; no date with a token fails; a past date
			// fails as expired; a date not yet past with a blank token fails as a missing token.
			// Expiry is checked before the token.
			if (StringUtils.isNotEmpty(endDateAPCV)) {
				// Text that does not match the pattern throws ParseException, which is caught
				// below and mapped to CNAM_CORE_017 like the other failures, so callers can tell
				// them apart only by message.
				DateTime finAPCV = new DateTime(sdfAPCV.parse(endDateAPCV));
				if (finAPCV.isBeforeNow()) {
					throw new CNAMCoreException(CNAM_CORE_017, "Le délai d'authentification APCV est expiré");
				}
				if (StringUtils.isBlank(tokenAPCV)) {
					throw new CNAMCoreException(CNAM_CORE_017, "Token APCV manquant");
				}
			} else if (StringUtils.isNotBlank(tokenAPCV)) {
				throw new CNAMCoreException(CNAM_CORE_017, "Token APCV, date de validité manquante");
			}
		} catch (ParseException pse) {
			throw new CNAMCoreException(CNAM_CORE_017, "Date du token APCV invalide");
		}
	}

	/**
	 * Création de la fabrique de proxy SOAP 1.2 pour les services du CNAM, avec
	 * journalisation CXF anonymisée sauf désactivation explicite
	 *
	 * @param serviceClass
	 * @param url
	 * @return
	 */
	protected JaxWsProxyFactoryBean getServiceFactory(Class serviceClass, String url) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		// SOAP 1.2
		factory.setBindingId("http://schemas.xmlsoap.org/wsdl/soap12/");
		factory.setServiceClass(serviceClass);
		factory.setAddress(url);
		LoggingFeature loggingFeature = new LoggingFeature();
		loggingFeature.setPrettyLogging(true);
		// A limit of Integer.MAX_VALUE keeps the logging feature from truncating large messages.
		loggingFeature.setLimit(Integer.MAX_VALUE);
		// Reads from the thread's current context, so one must be set before the factory is built,
		// not only the one later passed to initService.
		Map<String, String> parameters = CNAMContextHolder.currentContext().getParameters();
		String shouldAnonymizeCxfLogs = parameters.get("shouldAnonymizeCxfLogs");
		// toBooleanObject maps words such as "true", "yes" and "on" and their opposites; null or
		// any other text yields null. Because isNotFalse(null) is true, only a false-like value
		// such as "off" turns anonymisation off.
		Boolean shouldAnonymize = BooleanUtils.toBooleanObject(shouldAnonymizeCxfLogs);
		// Enable anonymization only if not explicitly disabled
		if (BooleanUtils.isNotFalse(shouldAnonymize)) {
			loggingFeature.setSender(prepareFilter());
		}
		factory.getFeatures().add(loggingFeature);
		return factory;
	}

	/**
	 * Filter for anonymization of logs using the Log Anonymization library
	 *
	 * @return
	 */
	private CxfLogEventSender prepareFilter() {
		// Filters are chained on the sender in the order written. Each XmlTagLogFilter takes two
		// lists of element names. The second list names the data to anonymise, such as NIR, names
		// and birth dates.
		return new CxfLogEventSender().withFilter(new WhiteSpaceLogFilter())
				.withFilter(new CDATALogFilter())
				.withFilter(new XmlTagLogFilter(Collections.singletonList("identite"),
						Arrays.asList("NIRcertifie", "dateNaissance")))
				.withFilter(new XmlTagLogFilter(Arrays.asList("RECSANSVITALE", "RECVITALE"),
						Arrays.asList("NomNaissance", "Prenom", "DateNaissance")))
				.withFilter(new XmlTagLogFilter(Arrays.asList("TIQ", "TraitsIdentiteIndividu"),
						Arrays.asList("NomNaissance", "ListePrenom", "DateNaissance")))
				.withFilter(new XmlTagLogFilter(Arrays.asList("ASSURE", "NIRcertifie", "NIRassure"),
						Arrays.asList("Num", "Cle")))
				.withFilter(new XmlTagLogFilter(Collections.singletonList("BENEFICIAIRE"),
						Arrays.asList("DateNai", "Num", "Cle")))
				.withFilter(new XmlTagLogFilter(Collections.singletonList("BeneficiaireDeSoins"),
						Arrays.asList("Num", "Cle", "DatedeNaissance", "NomdeFamille", "Prenom", "Adresseligne1",
								"Adresseligne2", "Adresseligne3", "Adresseligne4", "Adresseligne5", "Adresseligne6")))
				.withFilter(new XmlTagLogFilter(Collections.singletonList("Subject"), Arrays.asList("NameID")))
				.withFilter(new XmlTagLogFilter(Arrays.asList("MatriculeIndividu", "MatriculeOD", "IdIndividu"),
						Arrays.asList("NumIdentifiant")))
				.withFilter(new XmlTagLogFilter(Collections.singletonList("contratAMO"),
						Arrays.asList("matriculeAssure")))
				.withFilter(new XmlTagLogFilter(Arrays.asList("Assure"),
						Arrays.asList("NIR", "NomFamille", "Prenom", "DateNai")))
				.withFilter(new XmlTagLogFilter(Arrays.asList("Beneficiaire"),
						Arrays.asList("Nir", "NomBeneficiaire", "PrenomBeneficiaire", "DateNaissance",
								"NIR", "NomFamille", "Prenom", "DateNai")))
				.withFilter(new XmlTagLogFilter(Collections.singletonList("Employeur"),
						Arrays.asList("RaisonSociale", "Ligne", "Numero", "DateNai")))
				.withFilter(new XmlTagLogFilter(Collections.singletonList("PATIENT"),
						Arrays.asList("Nom", "Prenom")));
	}

	/**
	 * Enregistrement des interceptor pour les messages SOAP
	 *
	 * @param proxy
	 */
	private void initCxfClient(Object proxy) {
		// Added through addInInterceptor, so a default is skipped when a subclass already
		// registered one of the same class; initialising further proxies on one instance adds
		// nothing new to the lists.
		addInInterceptor(new ErrorHandler());
		addInInterceptor(new StreamInInterceptor());

		// MAPAggregator and MAPCodec are the CXF WS-Addressing interceptors; together with the
		// addressing flag set in prepareProvider, they produce addressing headers on outgoing
		// messages.
		addOutInterceptor(new MAPAggregator());
		addOutInterceptor(new MAPCodec());
		addOutInterceptor(new StreamOutInterceptor());
		Client client = ClientProxy.getClient(proxy);
		// Each client receives the full accumulated lists, including interceptors a subclass added
		// before initService.
		client.getInInterceptors().addAll(inInterceptors);
		client.getOutInterceptors().addAll(outInterceptors);
		// on force le style "soap.force.doclit.bare"
		client.getEndpoint().getEndpointInfo().getService().setProperty("soap.force.doclit.bare", true);
	}

	/**
	 * Initialisation du handler et des propriétés du proxy
	 *
	 * @param proxy
	 * @return
	 */
	private BindingProvider prepareProvider(Object proxy) {
		BindingProvider bp = (BindingProvider) proxy;
		Handler wsHandler = new SAMLMessageHandler();// CNAM
		// setHandlerChain replaces any existing JAX-WS handlers with this single
		// SAMLMessageHandler.
		bp.getBinding().setHandlerChain(Collections.singletonList(wsHandler));
		initCxfClient(proxy);
		// Prefix-to-namespace map that CXF declares on the SOAP envelope; the empty key sets the
		// default namespace.
		HashMap<String, String> hmap = new HashMap<>();
		hmap.put("ctxlps", "urn:siram:lps:ctxlps");
		hmap.put("ctxbam", "urn:siram:bam:ctxbam");
		hmap.put("cer", "http://www.cnamts.fr/CertificatMedical");
		hmap.put("ns3", "urn:cmatmp:domaine_certifmedicalatmp");
		hmap.put("ns4", "urn:ir:si_certificatmedicalatmp");
		hmap.put("ns5", "urn:service.yt.cnamts.fr");
		hmap.put("sec", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		hmap.put("add", "http://www.w3.org/2005/08/addressing");
		hmap.put("ns2", "http://www.w3.org/2000/09/xmldsig#");
		hmap.put("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
		hmap.put("ins", "http://www.cnamts.fr/INSiRecVit");
		hmap.put("", "http://www.sesam-vitale.fr/apcv/auth/1/0");
		bp.getRequestContext().put("soap.env.ns.map", hmap);
		// Turns on WS-Addressing for this proxy, which the MAP interceptors rely on, and turns off
		// schema validation of messages.
		bp.getRequestContext().put("org.apache.cxf.ws.addressing.using", Boolean.TRUE);
		bp.getRequestContext().put("schema-validation-enabled", Boolean.FALSE);

		// These CXF flags keep an HTTP error status from being raised as an IOException, so the
		// response is still processed by the in interceptors such as ErrorHandler.
		bp.getRequestContext().put("org.apache.cxf.http.no_io_exceptions", "true");
		bp.getRequestContext().put("org.apache.cxf.transport.no_io_exceptions", "true");

		return bp;
	}


	/**
	 * Anonymize logs for given patient parameters
	 *
	 * @param parameters patient data
	 * @return a message string anonymized
	 */
	protected String anonymizeLogsForParameters(Map<String, String> parameters) {
		// Only these keys are handed to MapLogger for anonymisation; they include the PIN code,
		// identity fields, certificate contents and passwords, so any new sensitive parameter must
		// be added to this list.
		return new MapLogger().withKeys(Arrays.asList(
				"cps.pin.code",
				"assure.identite.nomDetaille.nomFamille", "assure.identite.nomDetaille.nomUsage",
				"assure.identite.nomDetaille.prenom", "carte.identificationExterne.numSerie",
				"addresseAssure1", "addresseAssure2",
				"addresseAssure3",
				"beneficiaire.numero", "beneficiaire.identite.dateNaissance.value",
				"beneficiaire.identite.NIRcertifie.value", "beneficiaire.identite.NIRcertifie.cle",
				"beneficiaire.identite.NIRcertifie.dateCertification",
				"nomAssure", "beneficiaire.identite.nomDetaille.nomFamille",
				"beneficiaire.identite.nomDetaille.nomUsage", "beneficiaire.identite.nomDetaille.nomUsuel",
				"beneficiaire.identite.nomDetaille.prenom", "beneficiaire.porteur",
				"contratAMO.matriculeAssure.value", "contratAMO.matriculeAssure.cle",
				"javax.net.ssl.trustStorePassword", "ins.auto.cert.password",
				"ins.manu.cert.password", "ins.auto.cert.file.content",
				"ins.manu.cert.file.content"
		)).anonymize(parameters);
	}
}
