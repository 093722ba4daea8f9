/*
 * Declares a client that is set up from a map of string parameters.
 */
package com.raltafen.clm.cnam.core;

import java.util.Map;

public interface CNAMClientCore {
	void init(Map<String, String> parameters) throws CNAMException;
	
}
