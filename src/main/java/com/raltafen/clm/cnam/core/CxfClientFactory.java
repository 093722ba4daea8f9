package com.raltafen.clm.cnam.core;

import com.raltafen.clm.cnam.core.impl.ErrorHandler;
import com.raltafen.clm.cnam.core.impl.StreamInInterceptor;
import com.raltafen.clm.cnam.core.impl.StreamOutInterceptor;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.ws.addressing.MAPAggregator;
import org.apache.cxf.ws.addressing.soap.MAPCodec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CxfClientFactory {

	/** Force les web services CXF en Document / Literal / Bare */
	private static final String SOAP_FORCE_DOCLIT_BARE = "soap.force.doclit.bare";

	@Autowired
	private StreamInInterceptor streamInInterceptor;

	@Autowired
	private StreamOutInterceptor streamOutInterceptor;

	@Autowired
	private ErrorHandler errorHandler;

	/**
	 * Initialise un client web service avec les intercepteurs de flux et de gestion d'erreur
	 * 
	 * @param webServiceClient
	 *            le client web service cible à initialiser
	 * @return le client CXF associé
	 */
	public Client setupCxfClient(Object webServiceClient) {
		// webServiceClient must be a proxy created by CXF.
		Client cxfClient = ClientProxy.getClient(webServiceClient);
		cxfClient.getInInterceptors().add(streamInInterceptor);
		// errorHandler sits on both the normal and the fault chains, so it sees regular responses
		// as well as SOAP faults.
		cxfClient.getInInterceptors().add(errorHandler);
		cxfClient.getInFaultInterceptors().add(errorHandler);
		cxfClient.getOutInterceptors().add(streamOutInterceptor);

		// Force le webservice client en Document / Litéral / Bare
		cxfClient.getEndpoint().getEndpointInfo().getService().setProperty(SOAP_FORCE_DOCLIT_BARE, true);

		// Active la journalisation des messages SOAP
		activateSoapMessagesLoggingFeature(cxfClient);
		return cxfClient;
	}

	private void activateSoapMessagesLoggingFeature(Client cxfClient) {
		LoggingFeature loggingFeature = new LoggingFeature();
		// 5 * 1024 * 1024 = 5,242,880 bytes logged per message; larger payloads are truncated in
		// the log.
		loggingFeature.setLimit(5 * 1024 * 1024);
		loggingFeature.setPrettyLogging(Boolean.TRUE);
		loggingFeature.initialize(cxfClient, cxfClient.getBus());
	}

	/**
	 * Not called by setupCxfClient; call it after setup for endpoints that need WS-Addressing
	 * headers.
	 */
	public void addMapInterceptors(Client cxfClient) {
		cxfClient.getOutInterceptors().add(new MAPAggregator());
		cxfClient.getOutInterceptors().add(new MAPCodec());
	}

}
