package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Intercepteur conservant le texte brut de la requête dans le logOut du contexte CNAM courant.
 */
public class StreamOutInterceptor extends AbstractPhaseInterceptor<Message> {

	private static Logger logger = Logger.getLogger(StreamOutInterceptor.class);

	public StreamOutInterceptor() {
		super(Phase.PRE_STREAM);
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		OutputStream os = message.getContent(OutputStream.class);
		if (os == null) {
			return;
		}
		// Le contexte est lu ici, sur le fil de l'appel, et rempli à la fermeture du flux
		final CNAMContext context = CNAMContextHolder.currentContext();
		CacheAndWriteOutputStream cacheStream = new CacheAndWriteOutputStream(os);
		message.setContent(OutputStream.class, cacheStream);
		cacheStream.registerCallback(new CachedOutputStreamCallback() {

			@Override
			public void onFlush(CachedOutputStream cos) {
				// rien à faire avant la fermeture
			}

			@Override
			public void onClose(CachedOutputStream cos) {
				try {
					context.setLogOut(IOUtils.toString(cos.getInputStream(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
	}
}
