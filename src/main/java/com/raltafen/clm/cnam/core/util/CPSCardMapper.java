/*
 * Builds a CPSCard for the health professional from the parameters of a CNAMContext, filling card
 * data and professional data from fixed keys. Both helpers read the same map, and a missing key
 * leaves the matching field null.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.regulatory.model.CPSCard;
import com.raltafen.clm.regulatory.model.InfosCarte;
import com.raltafen.clm.regulatory.model.InfosPS;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The Class CPSCardMapper.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CPSCardMapper {

	/**
	 * Fills a CPSCard.
	 *
	 * @param context the context
	 * @return the CPSCard
	 */
	public static CPSCard fill(CNAMContext context) {
		CPSCard card = new CPSCard();
		card.setInfosCarte(fillInfosCarte(context));
		card.setInfosPS(fillInfoPS(context));
		return card;
	}

	private static InfosPS fillInfoPS(CNAMContext context) {
		Map<String, String> parameters = context.getParameters();
		InfosPS psInfo = new InfosPS();
		// The national PS identifier comes from 'cnam.client.ps', the names from porteur keys and
		// the profession codes from cps keys, all copied as raw strings without checks.
		psInfo.setIdNatPS(parameters.get("cnam.client.ps"));
		psInfo.setPrenoms(parameters.get("porteur.prenomUsuel"));
		psInfo.setNomMarital(parameters.get("porteur.nomMarital"));
		psInfo.setNomPatronym(parameters.get("porteur.nomPatronymique"));
		psInfo.setNomExerc(parameters.get("porteur.caracteristiquesNationales.nomExercice"));
		psInfo.setCodeProfessionPS(parameters.get("cps.profession.ps"));
		psInfo.setCodeProfessionPF(parameters.get("cps.profession.pf"));
		psInfo.setCodeSpecialiteAMO(parameters.get("codeSpecialiteAMO"));
		psInfo.setIdentifiantFacturation(parameters.get("identifiant.facturation"));
		psInfo.setIdentifiantStructure(parameters.get("identifiant.structure"));
		psInfo.setSecteurActivite(parameters.get("secteurActivite"));
		psInfo.setSpecialiteQualification(parameters.get("cps.specialite"));
		return psInfo;
	}

	private static InfosCarte fillInfosCarte(CNAMContext context) {
		Map<String, String> parameters = context.getParameters();
		InfosCarte cardInfo = new InfosCarte();
		// Only the card category and the signing certificate are taken, the certificate being
		// copied as the string found under 'cps.sign.certificate'.
		cardInfo.setCategorieCarte(parameters.get("cps.categorie.carte"));
		cardInfo.setCertificateSignature(parameters.get("cps.sign.certificate"));
		return cardInfo;
	}

}
