/*
 * Turns a parameter map into a log string in which the values of a fixed set of sensitive keys are
 * anonymized, by handing those keys and the map to a MapLogger. The listed keys cover the card
 * PIN, insured and beneficiary names, addresses, birth date, NIR and its key, and the trust store
 * password.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.regulatory.anonymization.MapLogger;

import java.util.Arrays;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The Class AnonymizerUtil.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AnonymizerUtil {

	/**
	 * Utility method to anonymize the fields from List of parameters
	 * @param map List of parameters containing values
	 * @return Logs with the anonymized values
	 */
	public static String anonymizeLogsForParameters(Map<String, String> map) {
		// Each entry is a full dotted parameter key, and a sensitive parameter whose key is not in
		// this list is not passed to withKeys.
		return new MapLogger()
				.withKeys(Arrays.asList("cps.pin.code",
						"assure.identite.nomDetaille.nomFamille",
						"assure.identite.nomDetaille.nomUsage",
						"assure.identite.nomDetaille.prenom",
						"carte.identificationExterne.numSerie", "addresseAssure1",
						"addresseAssure2", "addresseAssure3", "beneficiaire.numero",
						"beneficiaire.identite.dateNaissance.value",
						"beneficiaire.identite.NIRcertifie.value",
						"beneficiaire.identite.NIRcertifie.cle",
						"beneficiaire.identite.NIRcertifie.dateCertification",
						"nomAssure",
						"beneficiaire.identite.nomDetaille.nomFamille",
						"beneficiaire.identite.nomDetaille.nomUsage",
						"beneficiaire.identite.nomDetaille.nomUsuel",
						"beneficiaire.identite.nomDetaille.prenom",
						"beneficiaire.porteur", "contratAMO.matriculeAssure.value",
						"contratAMO.matriculeAssure.cle", "javax.net.ssl.trustStorePassword"))
				.anonymize(map);
	}
}
