/*
 * Sets up the CNAM security state for the configured CPS access mode, builds the TLS contexts used
 * by the web service clients, and checks between calls that the card holder and the Vitale card
 * are still consistent. init reads the access and display modes from the parameters and then loads
 * key store info and card data from the card, the daemon or the applet data, unless the shared
 * CLMSecurityContext is already initialized for the CNAM source. That state lives in
 * CLMSecurityContext and in the current CNAMContext, so check, initPSParams and checkPS expect
 * init to have run first. reset marks the context uninitialized, so the next init authenticates
 * again.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMCoreRuntimeException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.CPSListenerAndTLSManager;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.cryptolib.model.InfosPS;
import com.raltafen.clm.cryptolib.util.CPSKeyStoreInfoReader;
import com.raltafen.clm.cryptolib.util.tls.CPSTLSManager;
import com.raltafen.clm.cryptolib.util.tls.HTTPProxyInitializer;
import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CPSAccessMode;
import com.raltafen.clm.security.remote.DirectAuthenticationData;
import com.raltafen.clm.security.resip.CheckResponse;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.InitResponse;
import com.raltafen.clm.security.resip.ResipDaemonClient;
import com.raltafen.clm.security.tls.CLMKeyManager;

import fr.sesam_vitale.xmlschemas.vitale.TypeNature;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.ConnectionType;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.util.CollectionUtils;

/**
 * Implémentation de l'interface CPSListenerAndTLSManager permettant les
 * interactions fortes entre les couches CPS et TLS.
 */
public class CPSListenerAndTLSManagerImpl implements CPSListenerAndTLSManager {

	/**
	 * Logger.
	 */
	private final Logger logger;
	
	/** Instance de la librairie MICA */
	private MICA mica = null;

	/**
	 * Constructeur.
	 */
	public CPSListenerAndTLSManagerImpl() {
		logger = Logger.getLogger(getClass());

		try {
			// Marks the shared context as not initialized, so the first init does the full mode
			// setup. A failure to reach the context is only logged, so construction still
			// succeeds.
			CLMSecurityContext.get().setInitialized(false);
		} catch (final Exception e) {
			logger.error("CPSListenerAndTLSManagerImpl : CLMSecurityContext is null");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final Map<String, String> parameters) throws CNAMException {
		CLMSecurityContext securityContext = CLMSecurityContext.get();

		// The access mode chosen here drives the setup switch below and every later check and
		// initPSParams call.
		securityContext.setCpsAccessModeFromName(parameters.get("cps.access.mode"));

		// If the key is present, "true" turns the CPS frame off and "false" keeps it on, and both
		// values select DISPLAY_NO_ERRORS. If the key is absent, the frame stays on and all errors
		// are displayed.
		if (parameters.containsKey("tlsi.mode.auto")) {
			securityContext.setCpsFrameEnabled(!Boolean.parseBoolean(parameters.get("tlsi.mode.auto")));
			CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
		} else {
			securityContext.setCpsFrameEnabled(true);
			CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
		}

		// Setup is skipped only when the context is initialized and its source is CNAM. A context
		// that was reset, or initialized by another source, is set up again.
		if (!securityContext.isInitialized() || CLMSecurityContext.Source.CNAM != securityContext.getSource()) {
			try {
				// The TLS manager and the proxy settings receive the parameters before the
				// mode-specific setup runs.
				CPSTLSManager.INSTANCE.init(parameters);
				HTTPProxyInitializer.INSTANCE.init(parameters);

				switch (securityContext.getCpsAccessMode()) {
				case INDIRECT: // Assertion. Uniquement client métier. Pas pour
								// les services cnam (annuaire, mp, cartevitale).
					throw new UnsupportedOperationException("Pas d'authentification indirecte pour les services Cnam");

				case DIRECT: // Applet
					initFromApplet();
					break;

				case STANDARD:
					initFromCPS();
					break;

				case DAEMON:
					initFromDaemon(parameters);
					break;

				case OTP: // Mode OTP
					// Like INDIRECT, this throws before the context is marked initialized. The
					// exception is not a CryptoLibException, so it reaches the caller unwrapped.
					throw new UnsupportedOperationException();

				default:
					// dans le cas où on n'est pas dans une des CPSAccessModes
					// on n'a pas besoin de faire une initialisation.
				}
				// Reached only when the mode setup did not throw. A failed setup leaves the
				// context uninitialized, and the next init retries it.
				securityContext.setInitialized(true);
				securityContext.setSource(CLMSecurityContext.Source.CNAM);
			} catch (final CryptoLibException e) {
				logger.error(e.getMessage(), e);
				// Only the message is kept. The CryptoLib cause and its code are not passed into
				// the CNAMCoreException.
				throw new CNAMCoreException(e.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final Map<String, String> parameters, final CNAMContext context) throws CNAMException {
		init(parameters);
		// init runs first so that the security context and card data are in place before the SSL
		// context is created and stored in the given context.
		context.setSslContext(createSSLContext());
	}

	@Override
	public SSLContext createSSLContext() {
		// A null provider means the default JSSE provider, with the TLSv1.2 protocol.
		return createSSLContext(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SSLContext createSSLContext(final Provider provider) {
		try {
			SSLContext sslContext = null;
			// The flag is read from the current CNAMContext parameters. When it parses as true,
			// the Bouncy Castle providers are registered and BCJSSE supplies the context, and the
			// provider argument is ignored.
			if (Boolean.TRUE.equals(Boolean.parseBoolean(CNAMContextHolder.currentContext().getParameters()
					.get("TLVSV12_JRE6_COMPATIBILITY")))) {
				Security.addProvider(new BouncyCastleProvider());
				// The JSSE provider is loaded by class name, so its class only has to be present
				// at run time, and only when the flag is on.
				Security.addProvider(
						(Provider) Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider").newInstance());
				sslContext = SSLContext.getInstance("TLS", "BCJSSE");
			} else {
				if (null != provider) {
					// Security.addProvider changes nothing when a provider with the same name is
					// already installed, so repeated calls do not grow the provider list.
					Security.addProvider(provider);
					sslContext = SSLContext.getInstance("TLSv1.2", provider);
				} else {
					sslContext = SSLContext.getInstance("TLSv1.2");
				}
			}
			// Whichever branch created the context, the CPS TLS manager initializes it with a new
			// CLMKeyManager before it is returned.
			CPSTLSManager.INSTANCE.initSSLContext(sslContext, new CLMKeyManager());
			return sslContext;
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, including a missing provider or a missing class, becomes an unchecked
			// CNAM_CORE_000 error.
			throw new CNAMCoreRuntimeException("CNAM_CORE_000", e.getMessage());
		}
	}

	/**
	 * Initialise les ressources et authentifie le porteur CPS.
	 *
	 * @throws CryptoLibException
	 *             Si une erreur survient relativement à la CPS.
	 */
	private void initFromCPS() throws CryptoLibException {

		// An empty or missing resource leaves the wrapper's current resource unchanged.
		final String ressourceCPS = CNAMContextHolder.currentContext().getParameters().get("ressourceCPS");
		if (StringUtils.isNotEmpty(ressourceCPS)) {
			CryptoLibWrapper.setResource(ressourceCPS);
		}
		// The card read becomes the session info in the CNAMContext, and the key store info goes
		// into the security context. Later checks compare holders against this data.
		final CPSCard cpsCard = CryptoLibWrapper.readCard();
		CNAMContextHolder.currentContext().setCpsSessionInfo(cpsCard);
		CLMSecurityContext.get().setKeyStoreInfo(CPSKeyStoreInfoReader.read());
		try {
			// Création d'une instance de la librairie MICA
			if(mica == null) {
				mica = new MICA();
			}
		} catch (final MicaException e) {
			logger.error(e.getMessage(), e);
			throw new CNAMCoreRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Daemon mode loads the security context from the parameters and sends INIT with the CPS
	 * resource. It then copies the deserialized key store info and the returned card into the
	 * shared state. check also calls it again when the daemon reports a different holder.
	 */
	private void initFromDaemon(final Map<String, String> parameters) throws CNAMCoreException {
		try {
			CLMSecurityContext.initFromMap(parameters);
			DaemonInput input = new DaemonInput();
			input.setFunction(DaemonInput.Function.INIT);
			input.setCpsResource(parameters.get("ressourceCPS"));
			final InitResponse result = (InitResponse) ResipDaemonClient.callDaemon(input);
			CLMSecurityContext.get().setKeyStoreInfo(
					(CPSKeyStoreInfo) ResipDaemonClient.deserializeObject(result.getKeyStoreInfo(), CPSKeyStoreInfo.class));
			CNAMContextHolder.currentContext().setCpsSessionInfo(result.getCpsCard());
		} catch (CLMSecurityException e) {
			logger.error(e.getMessage(), e);
			CNAMCoreException cnamCoreException = new CNAMCoreException(e.getMessage(), e);
			// The security exception's code is copied onto the wrapper, so callers see the
			// daemon-side error code.
			cnamCoreException.setErrorCode(e.getCode());
			throw cnamCoreException;
		}
	}

	/**
	 * Initialise les ressources en utilisant les informations stockées dans le
	 * CLMSecurityContext.
	 */
	private void initFromApplet() {

		// Applet mode reads no card. It expects the direct authentication data to be in the
		// context already and only copies its key store info.
		final CLMSecurityContext authenticationContext = CLMSecurityContext.get();
		final DirectAuthenticationData directAuthenticationData = authenticationContext.getDirectAuthenticationData();
		authenticationContext.setKeyStoreInfo(directAuthenticationData.getKeyStoreInfo());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void check(final boolean checkVitale) throws CNAMException {
		logger.debug("check, CPSAccessMode : " + CLMSecurityContext.get().getCpsAccessMode().name());
		if (CLMSecurityContext.get().getCpsAccessMode() == CPSAccessMode.STANDARD) { // Dans le cas d'une utilisation standard

			final String ressourceCPS = CNAMContextHolder.currentContext().getParameters().get("ressourceCPS");
			if (StringUtils.isNotEmpty(ressourceCPS)) {
				CryptoLibWrapper.setResource(ressourceCPS);
			}

			// A failed card check and a holder whose national id differs from cnam.client.ps both
			// lead to reset, which drops the assertions so that the next call re-authenticates.
			try {

				// On teste la présence de la carte
				final CheckResult checkCard = CryptoLibWrapper.checkCard();
				logger.debug("check result" + checkCard);
				if (checkCard != CheckResult.OK) {
					reset();
				} else {
					// On teste l'identité du porteur connecté
					final String lpsPS = CNAMContextHolder.currentContext().getParameters()
							.get("cnam.client.ps");
					final String cpsPS = CNAMContextHolder.currentContext().getCpsSessionInfo().getInfosPS()
							.getIdNatPS();
					logger.debug("card in session " + cpsPS);
					logger.debug("connected user " + lpsPS);
					// StringUtils.equals treats two nulls as equal, so a reset happens only when
					// exactly one id is null or the ids differ.
					if (!StringUtils.equals(lpsPS, cpsPS)) {
						logger.warn("cps card different from cnam.client.ps, reset");
						reset();
					}
				}
			} catch (final CryptoLibException e) {
				// Only the three listed codes reach the caller. Every other CryptoLib error, and
				// any other exception, ends in reset, and check then goes on to the Vitale step
				// without throwing.
				logger.warn(e.getMessage(), e);
				// Test sur le code erreur
				if (Arrays.asList("CPS_API_001", "CPS_API_002", "CPS_API_003").contains(e.getCode())) {
					// Les codes d'erreurs indiquent
					// une mauvaise initialisation
					throw new CNAMCoreException(e.getMessage(), e);
				} else {
					// Autre erreur, on RAZ pour déclancher une réauthentification
					reset();
				}
			} catch (final Exception e) {
				logger.warn(e.getMessage(), e);
				// On réinitilise tout
				reset();
			}
		} else if (CLMSecurityContext.get().getCpsAccessMode() == CPSAccessMode.DAEMON) { // Dans le cas d'une utilisation via daemon

			// The CHECK request carries, when Vitale is checked, the serial number and then the
			// Vitale resource if it is not empty.
			final DaemonInput input = new DaemonInput();
			input.setFunction(DaemonInput.Function.CHECK);
			if (checkVitale) {
				final String numSerie = CNAMContextHolder.currentContext().getParameters()
						.get("carte.identificationExterne.numSerie");
				input.getArgs().add(numSerie);
				final String ressourceVitale = CNAMContextHolder.currentContext().getParameters()
						.get("ressourceVitale");
				if (StringUtils.isNotEmpty(ressourceVitale)) {
					input.getArgs().add(ressourceVitale);
				}
			}
			try {
				final CheckResponse response = (CheckResponse) ResipDaemonClient.callDaemon(input);
				logger.debug("Result : " + response.getResult().name());
				// A non-OK result clears the assertions but does not stop the holder comparison
				// below.
				if (response.getResult() != CheckResult.OK) {
					logger.debug("clearing assertion");
					CNAMContextHolder.currentContext().getPsAssertions().clear();
				}

				// If the daemon's card holder differs from the holder in the session, the daemon
				// INIT runs again to reload the card and the key store info.
				if (!CNAMContextHolder.currentContext().getCpsSessionInfo().getInfosPS().getIdNatPS()
						.equals(response.getCpsCard().getInfosPS().getIdNatPS())) {
					initFromDaemon(CNAMContextHolder.currentContext().getParameters());
				}

			} catch (final Exception e) {
				// Any failure here, including one from the re-init, clears the assertions before
				// it is rethrown as a CNAMCoreException.
				if (!CollectionUtils.isEmpty(CNAMContextHolder.currentContext().getPsAssertions())) {
					CNAMContextHolder.currentContext().getPsAssertions().clear();
				}
				throw new CNAMCoreException(e.getMessage(), e);
			}
		}

		if (checkVitale) { // Check sur la carte vitale si la carte est présente
							// dans le lecteur
			final Map<String, String> contextParameters = CNAMContextHolder.currentContext().getParameters();

			// STANDARD and DAEMON take the category from the session card. Every other mode takes
			// it from the applet's direct authentication data.
			String categorieCPS = null;
			if (CLMSecurityContext.get().getCpsAccessMode() == CPSAccessMode.STANDARD
					|| CLMSecurityContext.get().getCpsAccessMode() == CPSAccessMode.DAEMON) {
				CPSCard cpsSessionInfo = CNAMContextHolder.currentContext().getCpsSessionInfo();
				categorieCPS = cpsSessionInfo.getInfosCarte().getCategorieCarte();
			} else {
				final DirectAuthenticationData directAuthenticationData = CLMSecurityContext.get()
						.getDirectAuthenticationData();
				categorieCPS = directAuthenticationData.getCpsCard().getInfosCarte().getCategorieCarte();
			}
			logger.debug("Catégorie CPS " + categorieCPS);
			// Si la catégorie commence par un 8, c'est une carte de test
			boolean testCPS = false;
			boolean testVitale = false;
			if (categorieCPS != null && categorieCPS.startsWith("8")) {
				testCPS = true;
			}

			logger.debug("CPS de test : " + testCPS);

			final String natureVitale = contextParameters.get("carte.nature");

			logger.debug("Nature carte vitale : " + natureVitale);
			// An empty or missing nature skips both the consistency check and the presence check.
			// Any nature other than R counts as a test card, compared without case: "r" is real,
			// so a category starting with "8" then gives CNAM_CORE_001.
			if (StringUtils.isNotEmpty(natureVitale)) {
				if (!TypeNature.R.name().equalsIgnoreCase(natureVitale)) {
					testVitale = true;
				}
				logger.debug("Vitale de test : " + testVitale);
				// Deux cas inconsistents : CPS de test avec vitale réelle
				if (testCPS && !testVitale) {
					throw new CNAMCoreException("CNAM_CORE_001", "");
				} else if (!testCPS && testVitale) {
					// CPS réelle et vitale de test
					throw new CNAMCoreException("CNAM_CORE_002", "");
				}

				// La gestion de la présence de la carte est délaissée à sa
				// fonctionnalité MICA
				if (mica != null && !"false".equalsIgnoreCase(contextParameters.get("mica.enabled"))) {
					// The presence test runs only when MICA exists and mica.enabled is not
					// "false". A missing value counts as enabled.
					try {
						final String numSerie = contextParameters.get("carte.identificationExterne.numSerie");
						// Without a serial number nothing is tested. The Vitale resource is used
						// first; otherwise the canal and reader numbers are used when both are
						// set, and the serial number alone when either is missing.
						if (StringUtils.isNotEmpty(numSerie)) {
							final String ressourceVitale = contextParameters.get("ressourceVitale");
							if (StringUtils.isNotEmpty(ressourceVitale)) {
								mica.testPresenceCarte(numSerie, ressourceVitale);
							} else {
								final String canal = contextParameters.get("numero.canal");
								final String lecteur = contextParameters.get("numero.lecteur");
								if (StringUtils.isEmpty(lecteur) || StringUtils.isEmpty(canal)) {
									mica.testPresenceCarte(numSerie);
								} else {
									// A non-numeric canal or reader value throws
									// NumberFormatException, which the MicaException handler does
									// not catch.
									mica.testPresenceCarte(numSerie, Integer.parseInt(canal),
											Integer.parseInt(lecteur));
								}
							}
						}
					} catch (final MicaException e) {
						logger.error(e.getMessage(), e);
						throw new CNAMCoreException(e.getMessage());
					}
				}
			} else {
				logger.debug("no vital card");
			}
		}
	}

	/**
	 * Réinitialisation du contexte de sécurité, suppression des assertions et
	 * mise à jour de la session CPS depuis la CryptoLib.
	 */
	private void reset() {
		// Clearing the initialized flag makes the next init run the mode setup again. The session
		// card is replaced with whatever the wrapper currently holds.
		CLMSecurityContext.get().setInitialized(false);
		logger.debug("Destroying assertion on card status changed...");
		CNAMContextHolder.currentContext().getPsAssertions().clear();
		CNAMContextHolder.currentContext().setCpsSessionInfo(CryptoLibWrapper.getCPSCard());
	}

	@Override
	public void check() throws CNAMException {
		check(true);
	}

	@Override
	public void check(final boolean checkVitale, final CNAMContext context) throws CNAMException {
		check(checkVitale);
	}

	@Override
	public void initPSParams(final CNAMContext context) throws CNAMException {
		initPSParams();
	}

	@Override
	public void initPSParams() throws CNAMException {
		// Copies the holder's identity into the context parameters. DIRECT reads it from the
		// applet data, STANDARD and DAEMON from the session card, and any other mode leaves the
		// parameters unchanged.
		switch (CLMSecurityContext.get().getCpsAccessMode()) {
		case DIRECT:
			initCPSParamsApplet();
			break;
		case STANDARD:
		case DAEMON:
			initCPSParamsStandard();
			break;
		default:
		}

	}

	private void initCPSParamsApplet() {
		final Map<String, String> initParams = CNAMContextHolder.currentContext().getParameters();
		final DirectAuthenticationData directAuthenticationData = CLMSecurityContext.get()
				.getDirectAuthenticationData();

		final InfosPS ps = directAuthenticationData.getCpsCard().getInfosPS();
		initParams.put("porteur.caracteristiquesNationales.identifiantNational.value", ps.getIdNatPS());
		// Only the applet path sets cnam.client.ps itself, so checkPS later compares the applet
		// holder against its own id.
		initParams.put("cnam.client.ps", ps.getIdNatPS());
		initParams.put("porteur.caracteristiquesNationales.nomExercice", ps.getNomExerc());
		initParams.put("porteur.nomPatronymique", ps.getNomPatronym());
		initParams.put("porteur.prenomUsuel", ps.getPrenomUsuel());
		initParams.put("cps.categorie.carte",
				directAuthenticationData.getCpsCard().getInfosCarte().getCategorieCarte());

		final String idFacturation = initParams.get("identifiant.facturation"); //$NON-NLS-1$
		if (StringUtils.isNotEmpty(idFacturation)) {
			// The billing id is split into its first 8 characters and its last character:
			// "123456789" gives "12345678" and "9". Shorter ids overlap, so "1234" gives "1234"
			// and "4".
			initParams.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value", //$NON-NLS-1$
					StringUtils.left(idFacturation, 8));
			initParams.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle", //$NON-NLS-1$
					StringUtils.right(idFacturation, 1));
		}
	}

	private void initCPSParamsStandard() throws CNAMException {
		final CNAMContext context = CNAMContextHolder.currentContext();
		final CPSCard cpsCard = context.getCpsSessionInfo();
		final Map<String, String> params = context.getParameters();
		// Unlike the applet path, this one also writes the card type and the specialty, and it
		// does not touch cnam.client.ps.
		params.put("porteur.caracteristiquesNationales.identifiantNational.value", cpsCard.getInfosPS().getIdNatPS());
		params.put("porteur.caracteristiquesNationales.nomExercice", cpsCard.getInfosPS().getNomExerc());
		params.put("porteur.nomPatronymique", cpsCard.getInfosPS().getNomPatronym());
		params.put("porteur.prenomUsuel", cpsCard.getInfosPS().getPrenomUsuel());
		params.put("porteur.caracteristiquesNationales.typeCarte", cpsCard.getInfosPS().getTypeCartePS());
		params.put("cps.categorie.carte", cpsCard.getInfosCarte().getCategorieCarte());
		params.put("cps.specialite", cpsCard.getInfosPS().getSpecOrdRPPS());

		final String idFacturation = params.get("identifiant.facturation"); //$NON-NLS-1$
		if (StringUtils.isNotEmpty(idFacturation)) {
			params.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value", //$NON-NLS-1$
					StringUtils.left(idFacturation, 8));
			params.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle", //$NON-NLS-1$
					StringUtils.right(idFacturation, 1));
		}

	}

	@Override
	public void checkPS() throws CNAMException {
		String cpsPS;
		final String lpsPS = CNAMContextHolder.currentContext().getParameters().get("cnam.client.ps");
		// A missing or empty cnam.client.ps fails with CNAM_CORE_004 before any card data is read.
		if (StringUtils.isEmpty(lpsPS)) {
			throw new CNAMCoreException("CNAM_CORE_004");
		}
		if (CLMSecurityContext.get().getCpsAccessMode() == CPSAccessMode.STANDARD
				|| CLMSecurityContext.get().getCpsAccessMode() == CPSAccessMode.DAEMON) { // Dans le cas d'une utilisation standard
			final CNAMContext context = CNAMContextHolder.currentContext();
			final CPSCard cpsSessionInfo = context.getCpsSessionInfo();
			cpsPS = cpsSessionInfo.getInfosPS().getIdNatPS();
		} else { // Dans le cas d'une utilisation mode applet
			final DirectAuthenticationData directAuthenticationData = CLMSecurityContext.get()
					.getDirectAuthenticationData();
			cpsPS = directAuthenticationData.getCpsCard().getInfosPS().getIdNatPS();
		}
		if (!lpsPS.equals(cpsPS)) {
			// The error carries both ids: the expected one from the parameters and the one on the
			// card.
			throw new CNAMCoreException("CNAM_CORE_003", lpsPS, cpsPS);
		}
	}

	@Override
	public void checkPS(final CNAMContext context) throws CNAMException {
		checkPS();
	}

	@Override
	public void setTLS(final Object portType, final SSLContext sslContext, final long timeout) {
		// The TLS setup installs a new HTTPClientPolicy on the conduit, so the timeouts must be
		// set afterwards or they would be lost. The same millisecond value is used for connecting
		// and for receiving.
		setTLS(portType, sslContext);
		// Délais de connexion et de réception en millisecondes
		final HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(portType).getConduit();
		conduit.getClient().setConnectionTimeout(timeout);
		conduit.getClient().setReceiveTimeout(timeout);
	}

	@Override
	public void setTLS(final Object portType, final SSLContext sslContext) {

		// Paramètres TLS
		final TLSClientParameters tlsClientParameters = new TLSClientParameters();
		// The socket factory comes from the given context, so the key manager set up in
		// createSSLContext is used for the client certificate.
		tlsClientParameters.setSSLSocketFactory(sslContext.getSocketFactory());
		tlsClientParameters.getCipherSuites().add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA256");

		// Client lié au port
		final Client client = ClientProxy.getClient(portType);

		// Déclaration du client
		final HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		// Each exchange closes its connection, and chunked transfer encoding is turned off.
		httpClientPolicy.setConnection(ConnectionType.CLOSE);
		httpClientPolicy.setAllowChunking(Boolean.FALSE);

		final HTTPConduit conduit = (HTTPConduit) client.getConduit();
		// Both the TLS parameters and the policy replace any earlier settings on this port's
		// conduit.
		conduit.setTlsClientParameters(tlsClientParameters);
		conduit.setClient(httpClientPolicy);
	}
}
