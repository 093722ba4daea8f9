package com.raltafen.clm.cnam.core;

import java.security.Provider;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Sets up the CPS card components and builds the TLS context for the web service. init does not
 * depend on the web service. setTLS attaches a context from createSSLContext to a service port.
 */
public interface CPSListenerAndTLSManager {

	/**
	 * Initialisation des listeners et des composants PS (Indépendamment du WebService)
	 * @param CPSConfig -  liste de paramètre du CPS
	 * @throws CNAMException
	 */
	void init(Map<String, String> CPSConfig) throws CNAMException ;

	/**
	 * Initialisation pour un contexte CNAM : le contexte TLS créé y est conservé
	 * @param CPSConfig -  liste de paramètre du CPS
	 * @param context - contexte CNAM de l'appel
	 * @throws CNAMException
	 */
	void init(Map<String, String> CPSConfig, CNAMContext context) throws CNAMException ;
	
	/**
	 * Contrôle des paramètre de la clé CPS
	 * @param checkVitale - true si la carte Vitale doit aussi être contrôlée
	 * @throws CNAMException
	 */
	void check(boolean checkVitale) throws CNAMException ;
	
	/**
	 * Contrôle des paramètre de la clé CPS
	 * @throws CNAMException
	 */
	void check() throws CNAMException ;

	/**
	 * Contrôle des paramètre de la clé CPS pour un contexte CNAM
	 * @param checkVitale - true si la carte Vitale doit aussi être contrôlée
	 * @param context - contexte CNAM de l'appel
	 * @throws CNAMException
	 */
	void check(boolean checkVitale, CNAMContext context) throws CNAMException ;
	
	/**
	 * Contrôle le paramètre de la clé PS
	 * @throws CNAMException
	 */
	void checkPS() throws CNAMException;

	/**
	 * Contrôle le paramètre de la clé PS pour un contexte CNAM
	 * @param context - contexte CNAM de l'appel
	 * @throws CNAMException
	 */
	void checkPS(CNAMContext context) throws CNAMException;
	
	/**
	 *  Initialisations de la clé la clé PS et du porteur
	 * @throws CNAMException
	 */
	void initPSParams() throws CNAMException ;

	/**
	 *  Initialisations de la clé PS et du porteur pour un contexte CNAM
	 * @param context - contexte CNAM de l'appel
	 * @throws CNAMException
	 */
	void initPSParams(CNAMContext context) throws CNAMException ;
	
	/**
	 * Création du contexte TLS
	 * @return SSLContext - contexte TLS
	 */
	SSLContext createSSLContext();
	
	/**
	 * Création du contexte TLS en fonction d'un provider
	 * @param provider - provider d'accès au fichier contenant les certificats ( PKCS#11 )
	 * @return SSLContext - contexte TLS
	 */
	SSLContext createSSLContext(Provider provider) ;
	
	/**
	 * Ajout du SSLContext au service.
	 * @param port - port d'accès au service
	 * @param sslContext - SSLContext
	 */
	void setTLS(Object port, SSLContext sslContext);

	/**
	 * Ajout du SSLContext au service, avec les délais de connexion et de réception.
	 * @param port - port d'accès au service
	 * @param sslContext - SSLContext
	 * @param timeout - délai en millisecondes
	 */
	void setTLS(Object port, SSLContext sslContext, long timeout);


}
