package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContextHolder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Intercepteur conservant le flux brut de la réponse dans le logIn du contexte CNAM courant.
 */
public class StreamInInterceptor extends AbstractPhaseInterceptor<Message> {

	private static Logger logger = Logger.getLogger(StreamInInterceptor.class);

	public StreamInInterceptor() {
		super(Phase.RECEIVE);
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		try {
			InputStream is = message.getContent(InputStream.class);
			if (is == null) {
				return;
			}
			// Le flux est consommé par la lecture : un nouveau flux est remis dans le message
			String s = IOUtils.toString(is, StandardCharsets.UTF_8);
			CNAMContextHolder.currentContext().setLogIn(s);
			message.setContent(InputStream.class, IOUtils.toInputStream(s, StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
