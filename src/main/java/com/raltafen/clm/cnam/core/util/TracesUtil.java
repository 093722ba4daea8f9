package com.raltafen.clm.cnam.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe utilitaire simplifiée pour calculer des durées d'exécution.
 */
public class TracesUtil {
	
	/**
	 * Dictionnaires des départs de chronos en cours.une clé est associée au moment ou la mesure
	 * de temps commence
	 */
	private static Map<Long, Long> timers = new HashMap<>();
	
	/**
	 * Position, utilisée pour générer la clé.
	 */
	private static long position = 0;
	
	/**
	 * Constructeur vide, la classe n'a pas vocation à être instanciée.
	 */
	private TracesUtil() {
		// Constructeur vide
	}
	
	/**
	 * Démarre le chronomètre. une clé est retourné pour identifier le chronomètre
	 * @return clé identifant un temps de départ
	 */
	public static synchronized long startTimer() {
		// The counter wraps to 0 before reaching Long.MAX_VALUE, so handles run from 0 to
		// Long.MAX_VALUE - 1.
		if (++position == Long.MAX_VALUE) {
			position = 0;
		}
		timers.put(position, System.currentTimeMillis());
		return position;
	}
	
	/**
	 * Stoppe le départ lié à la clé donnée, et retourne le temps en ms.
	 * @param handle la clé du chronomètre que l'opération souhaite stoppé.
	 * @return le nombre de ms depuis le départ du chronomètre identifié par la clé
	 */
	public static synchronized long stopTimer(long handle) {
		Long start;
		start = timers.get(handle);
		// An unknown or already-stopped handle yields -1 instead of an error. Removal means each
		// handle can be stopped only once.
		if (start == null) {
			return -1;
		} else {
			timers.remove(handle);
			return System.currentTimeMillis() - start;			
		}
	}
}
