/*
 * Inbound SOAP interceptor for the receive phase. It reads each response body, puts an equivalent
 * stream back for later interceptors, and, when the text contains "fault", parses it to record the
 * fault subcode in the current CNAMContext and to log the server's detail or reason. A single
 * builder made in the constructor serves all messages under a lock. Every error is logged and
 * swallowed, so the message continues down the chain.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContextHolder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.helpers.XPathUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Intercepteur extrayant le code et le détail des fautes SOAP reçues.
 */
public class ErrorHandler extends AbstractSoapInterceptor {

	private static Logger logger = Logger.getLogger(ErrorHandler.class);

	private DocumentBuilderFactory factory;

	private DocumentBuilder builder;

	public ErrorHandler() {
		super(Phase.RECEIVE);
		try {
			factory = DocumentBuilderFactory.newInstance();
			// Forbidding DOCTYPE declarations makes any response that declares one fail to parse;
			// that error is then only logged.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void handleFault(SoapMessage message) {
		try {
			// On a fault, the response stream is read to its end and its text is discarded. Errors
			// are only logged.
			InputStream is = message.getContent(InputStream.class);
			// Lecture complète du flux de la réponse
			IOUtils.toString(is);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}

	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		try {
			InputStream is = message.getContent(InputStream.class);
			// Reading consumes the stream, which is why a fresh stream is set back at once, with
			// the same UTF-8 bytes.
			String s = IOUtils.toString(is, StandardCharsets.UTF_8);
			message.setContent(InputStream.class, IOUtils.toInputStream(s, StandardCharsets.UTF_8));

			// The test is a case-insensitive substring match on the whole body, so any response
			// that mentions "fault" anywhere is parsed.
			if (s != null && s.toLowerCase().contains("fault")) {
				// The builder is shared by every call of this interceptor and parses one document
				// at a time.
				Document document;
				synchronized (builder) {
					document = builder.parse(new InputSource(IOUtils.toInputStream(s, StandardCharsets.UTF_8)));
				}
				is.close();
				Map<String, String> ns = new HashMap<String, String>();
				ns.put("S", "http://www.w3.org/2003/05/soap-envelope");
				ns.put("siram", "urn:siram");
				XPathUtils xu = new XPathUtils(ns);

				Element el = (Element) xu.getValue("//Fault/Code/Subcode/Value", document, XPathConstants.NODE);
				if (el != null){
					String subcode = null;
	
					String value = el.getTextContent();
					// Only the part after the first colon is kept: "siram:ERR_42" gives "ERR_42",
					// and a value without a colon is used whole.
					int index = value.indexOf(":");
					
					if (index == -1) {
						subcode = value;
					} else {
						subcode = value.substring(index+1);
					}
					CNAMContextHolder.currentContext().setErrorCode(subcode);
				}
				// The detail element takes precedence, and the reason text is logged only when no
				// detail is found.
				el = (Element) xu.getValue("//Fault/Detail/Detail/Erreur", document, XPathConstants.NODE);
				if (el != null) {
					logger.error("Détail de l'erreur du serveur : " + el.getTextContent());
				} else {
					el = (Element) xu.getValue("//Fault/Reason/Text", document, XPathConstants.NODE);
					if (el != null) {
						logger.error("Raison de l'erreur du serveur : " + el.getTextContent());
					}
				}
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}
}
