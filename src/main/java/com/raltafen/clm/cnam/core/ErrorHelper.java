/*
 * Converts exceptions from SOAP web-service calls into a CNAMException subclass chosen by the
 * caller. handleException picks a path by exception type. SOAP faults yield an error code plus a
 * detail code and label read from the fault. Other web-service errors and plain exceptions use the
 * supplied code, and CNAMException inputs keep their own codes. Every path ends in getException,
 * which builds the target by reflection and copies the log-in and log-out values of the current
 * CNAM context onto it when the class has those setters.
 */
package com.raltafen.clm.cnam.core;

import java.lang.reflect.Constructor;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.helpers.DOMUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ErrorHelper<T> {

	private static final Logger LOGGER = Logger.getLogger(ErrorHelper.class);


	@SuppressWarnings("deprecation")
	private static <T extends CNAMException> T handleSOAPFaultException(SOAPFaultException e, String cnamErrorCode, Class<T> exceptionClass) {


		// Kept when neither a SOAPFault nor a CXF SoapFault cause supplies a code.
		String errorCode = "999";
		String detailCode = null;
		String detailLabel = null;
		String detailSeverite = null;
		Element detail = null;
		SOAPFault sf = e.getFault();

		if(sf != null) {
			errorCode = sf.getFaultCode();
			// The local name of the first fault subcode, when present, replaces the fault code;
			// later subcodes are ignored.
			Iterator<QName> ite = sf.getFaultSubcodes();
			if(ite != null && ite.hasNext()) {
				errorCode = ite.next().getLocalPart();
			}
			detail = sf.getDetail();
			// Without a detail element, the first reason text becomes the label; a SOAPException
			// while reading it leaves the label null.
			if(detail == null) {
				try {
					Iterator<String> it = sf.getFaultReasonTexts();
					if(it != null && it.hasNext()) {
						detailLabel = it.next();
					}
				} catch (SOAPException e1) {
				}
			}
		}
		else if( e.getCause() instanceof SoapFault ) {

			SoapFault soapFault = (SoapFault)e.getCause();

			if( soapFault.getSubCode() != null ) {
				errorCode = soapFault.getSubCode().getLocalPart();
			}

			if( soapFault.getDetail() != null ) {
				detail = soapFault.getDetail();
			}
		}

		// Reads code, severite and text from the first detail element; a missing attribute stays
		// null. Severity is only logged.
		Element entry = detail == null ? null : DOMUtils.getFirstElement(detail);
		if(entry != null) {
			detailCode = StringUtils.defaultIfEmpty(entry.getAttribute("code"), null);
			detailSeverite = StringUtils.defaultIfEmpty(entry.getAttribute("severite"), null);
			detailLabel = entry.getTextContent();
		}

		LOGGER.error(errorCode + " - " + detailCode + " - " + detailSeverite + " - " + detailLabel);

		return getException(exceptionClass, e, errorCode, detailCode, detailLabel);

	}

	private static <T extends CNAMException> T handleWebServiceException(WebServiceException e, String cnamErrorCode, Class<T> exceptionClass) {
		LOGGER.error(e.getMessage(), e);
		return getException(exceptionClass, e, cnamErrorCode, null, null);
	}

	private static <T extends CNAMException> T getException(Class<T> exceptionClass, Exception e, String errorCode, String detailCode, String detailLabel) {
		try {
			// The message is the root cause message with the code appended, so errorCode 401 gives
			// "... (401)"; a null code adds nothing.
			String param = ExceptionUtils.getRootCauseMessage(e) + (errorCode != null ? " (" + errorCode + ")" : "");
			Constructor<T> constructor = null;
			T t = null;
			try {
				constructor = exceptionClass.getDeclaredConstructor(new Class[]{String.class});
				t = constructor.newInstance(param);
			}catch(NoSuchMethodException nse) {
				constructor = exceptionClass.getDeclaredConstructor(new Class[] {String.class, String.class});
				t = constructor.newInstance(errorCode, param);
			}
			constructor.setAccessible(true);

			t.setErrorCode(errorCode);
			t.setDetailCode(detailCode);
			t.setDetailLabel(detailLabel);
			try {
				exceptionClass.getMethod("setLogIn", String.class).invoke(t, CNAMContextHolder.currentContext().getLogIn());
			}catch(NoSuchMethodException ex) {
				// cette méthode n'existe pas pour toutes les classes de CNAMException
			}
			try {
				exceptionClass.getMethod("setLogOut", String.class).invoke(t, CNAMContextHolder.currentContext().getLogOut());
			}catch(NoSuchMethodException ex) {
				// cette méthode n'existe pas pour toutes les classes de CNAMException
			}
			return t;
		}catch (Exception ex) {
			LOGGER.error(ex);
			return null;
		}

	}

	public static <T extends CNAMException> T handleException(Exception e, String cnamErrorCode, Class<T> exceptionClass) {

		// SOAPFaultException is a WebServiceException subtype, so it must be tested first to reach
		// the fault-parsing path.
		if(e instanceof SOAPFaultException ) {
			return handleSOAPFaultException((SOAPFaultException) e, cnamErrorCode, exceptionClass);
		}
		else if (e instanceof WebServiceException) {
			return handleWebServiceException((WebServiceException) e, cnamErrorCode, exceptionClass);
		}if (e instanceof CNAMException) {
			CNAMException cne = (CNAMException) e;
			return getException(exceptionClass, e, cne.getErrorCode(), cne.getDetailCode(), cne.getDetailLabel());
		}
		return getException(exceptionClass, e, cnamErrorCode, null, null);

	}

}
