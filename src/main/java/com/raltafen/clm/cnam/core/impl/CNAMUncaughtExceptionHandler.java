/*
 * Logs any throwable that escapes a thread, with its message and stack trace, at error level.
 */
package com.raltafen.clm.cnam.core.impl;

import org.apache.log4j.Logger;

public class CNAMUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOGGER = Logger.getLogger(CNAMUncaughtExceptionHandler.class);

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LOGGER.error("Erreur inattendue : " + e.getMessage(), e);
	}

}
