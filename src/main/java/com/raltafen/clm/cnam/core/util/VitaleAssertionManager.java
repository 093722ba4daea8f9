package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreRuntimeException;
import com.raltafen.clm.cnam.core.CNAMObjectFactory;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.InfosPS;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.tools.assertion.ApCVAssertionFactory;
import com.raltafen.clm.tools.assertion.AssertionBuilder;
import com.raltafen.clm.tools.assertion.AssertionException;

import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Node;

/**
 * Builds or reuses the Vitale assertion kept in the context. Reuse depends on the card serial
 * number, the keystore name id and the assertion's age.
 */
public class VitaleAssertionManager {

	/**
	 * Minutes a Vitale assertion stays reusable. For example, one dated 10:00 is reused until
	 * 10:15.
	 */
	private static final int ASSERTION_VITALE_DUREE_VIE = 15;
	
	private static final Logger logger = LogManager.getLogger(VitaleAssertionManager.class);
	
	
	/**
	 * Génération de l'assertion Vitale renvoyée à la carte Vitale dans le contexte applicatif courant.
	 * @param assertionVitaleLevel  1 génération forcée, n'importe quel autre niveau : réutilisation si possible
	 * @param assertionVitaleMandatory si n'est pas une valeur bloquante et est à true, alors l'absence de sécurité Vitale produit une erreur
	 * @return Assertion Vitale.
	 */
	public Node getAssertionVitale(int assertionVitaleLevel, boolean assertionVitaleMandatory) {
		return getAssertionVitale(assertionVitaleLevel, assertionVitaleMandatory, CNAMContextHolder.currentContext());
	}
	
	
	/**
	 * Génération de l'assertion Vitale renvoyée à la carte Vitale.
	 * @param assertionVitaleLevel  1 génération forcée, n'importe quel autre niveau : réutilisation si possible
	 * @param assertionVitaleMandatory si n'est pas une valeur bloquante et est à true, alors l'absence de sécurité Vitale produit une erreur
	 * @param context Contexte applicatif
	 * @return Assertion Vitale.
	 */
	public Node getAssertionVitale(int assertionVitaleLevel, boolean assertionVitaleMandatory, CNAMContext context) {

		Long assertVitale = TracesUtil.startTimer();
		
		// Every failure, including CNAM_CORE_012, is traced with its elapsed time. It is then
		// rethrown as CNAM_CORE_011, carrying only the original message.
		try {

			String numSerie = context.getParameters().get("carte.identificationExterne.numSerie");
			// Pads to 12 digits, e.g. "12345" becomes "000000012345". A null stays null, so an
			// absent serial reaches the empty check.
			numSerie = StringUtils.leftPad(numSerie, 12, "0");

			Node assertion = context.getAssertionVitale();

			if (assertion == null || assertionVitaleLevel == 1) {
				assertion = getAssertionVitale(assertionVitaleMandatory, numSerie, context);
			} else {

				// The stored number is padded the same way, so "12345" and "000000012345" compare
				// equal.
				String oldNumSerie = StringUtils.leftPad(context.getAssertionVitaleNum(), 12, "0");
				String oldIssuer = context.getAssertionVitaleIssuer();
				String newIssuer = CLMSecurityContext.get().getKeyStoreInfo().getNameId();
				DateTime maxTime = new DateTime().minusMinutes(ASSERTION_VITALE_DUREE_VIE);
				DateTime assertionTime = new DateTime(context.getAssertionVitaleDate());

				// Any change of card, change of issuer, or age past the lifetime triggers
				// regeneration.
				if (!StringUtils.equals(oldNumSerie, numSerie) || !StringUtils.equals(oldIssuer, newIssuer) || assertionTime.isBefore(maxTime)) {
					assertion = getAssertionVitale(assertionVitaleMandatory, numSerie, context);// regeneration si difference
				} 
			}

			Long elapsed = TracesUtil.stopTimer(assertVitale);
			
			context.addTrace("Assertion Vitale ", elapsed);
			
			logger.info("Génération de l'assertion Vitale en {} ms", elapsed);
			
			return assertion;
		} catch (Exception e) {
			
			Long elapsed = TracesUtil.stopTimer(assertVitale);
			context.addTrace("Assertion Vitale (error)", elapsed);
			logger.info("Génération de l'assertion Vitale (en erreur) en {} ms", elapsed);
			logger.error(e.getMessage(), e);
			throw new CNAMCoreRuntimeException("CNAM_CORE_011", e.getMessage());
		}
	}

	
	/**
	 * Returns null without error when the serial is empty and the assertion is optional. It also
	 * returns null when an ApCV token is present but the assertion is not mandatory.
	 */
	private Node getAssertionVitale(boolean assertionVitaleMandatory, String numSerie, CNAMContext context) throws AssertionException {
		Node assertion = null;

		boolean sign = mustSign(context);

		if (StringUtils.isEmpty(numSerie)) {
			if (assertionVitaleMandatory) {
				throw new CNAMCoreRuntimeException("CNAM_CORE_012");
			}
		} else {
			XMLGregorianCalendar assertionVitaleDate = com.raltafen.clm.tools.assertion.DateUtils.INSTANCE.currentXMLDateUTC();

			Map<String, String> parameters = context.getParameters();
			String apCVToken = parameters.get("carte.apcv.token");
			String nameId = CNAMObjectFactory.getContextEmetteur(parameters);

			if (StringUtils.isEmpty(apCVToken)) { // APCV=false
				// Without an ApCV token a card assertion is built. ressourceVitale is passed only
				// when signing.
				assertion = createAssertionVitale(nameId, numSerie, sign, sign ? 
						context.getParameters().get("ressourceVitale") : null);
			} else if (assertionVitaleMandatory) { // APCV=true
				ApCVAssertionFactory factory = new ApCVAssertionFactory();
				assertion = factory.createAssertion(nameId, numSerie, apCVToken, null,null);
			}

			// Only the number and the generation date are recorded, and only when an assertion was
			// produced.
			if (assertion != null) {
				context.setAssertionVitaleNum(numSerie);
				context.setAssertionVitaleDate(assertionVitaleDate.toGregorianCalendar());
			}
		}

		return assertion;
	}

	
	/**
	 * La signature de l'assertion est conditionnée par le profil du porteur cps. 
	 * @return boolean signature nécessaire ou non.
	 */
	private boolean mustSign(CNAMContext context) {

		// Signing is required only for profession codes 21, 38 and 39. A missing session or
		// missing PS infos means unsigned.
		boolean sign = false;
		if (context.getCpsSessionInfo() != null) {
			CPSCard cpsSessionInfo = context.getCpsSessionInfo();
			InfosPS infosPS = null;
			if (cpsSessionInfo != null) {
				infosPS = cpsSessionInfo.getInfosPS();
			}
			if (infosPS != null && infosPS.getCodeProfessionPS() != null) {
				sign = List.of(21, 38, 39).contains(infosPS.getCodeProfessionPS());
			}
		}
		return sign;
	}
	
	
	/**
	 * Création de l'assertion Vitale.
	 * @param nameId identifiant de l'émetteur.
	 * @param numSerie numéro de série de la carte.
	 * @param needToSign si true, l'assertion sera signé.
	 * @param resourceVitale ressource Vitale
	 * @throws AssertionException : Erreur lors de la création de l'assertion
	 */
	private Node createAssertionVitale(String nameId, String numSerie, boolean needToSign, String resourceVitale) throws AssertionException {
		try {
			return AssertionBuilder.buildAssertion(needToSign, nameId, "VITALE", numSerie, resourceVitale );

		} catch (MicaException e) {
			// MicaException is wrapped as TOOLS_ASS_000 with its message as argument.
			throw new AssertionException("TOOLS_ASS_000", e, new Object[] {e.getMessage()});
		}
	}
}
