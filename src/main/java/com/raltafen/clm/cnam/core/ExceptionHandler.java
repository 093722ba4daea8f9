package com.raltafen.clm.cnam.core;

import java.net.SocketTimeoutException;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.helpers.DOMUtils;
import org.w3c.dom.Element;

import com.raltafen.clm.cnam.core.impl.AbstractCNAMService;

/**
 * Every path converts the exception into T and throws it. cnamContext must not be null, because
 * its logIn and logOut are copied onto every thrown exception.
 */
public class ExceptionHandler<T extends CNAMException> {

	CNAMContext cnamContext = null;
	String defaultErrorCode = "CNAM_CORE_000";
	Class<T> exceptionClass = null;

	public ExceptionHandler(Class<T> exceptionClass, CNAMContext cnamContext, String defaultErrorCode) {
		this.cnamContext = cnamContext;
		this.defaultErrorCode = defaultErrorCode;
		this.exceptionClass = exceptionClass;

	}

	public void handleException(Exception e) throws T {
		// SOAPFaultException extends WebServiceException, so it must be tested first or its fault
		// codes would be lost.
		if (e instanceof SOAPFaultException) {
			handleSOAPFaultException((SOAPFaultException) e);
		} else if (e instanceof WebServiceException) {
			handleWebServiceException((WebServiceException) e);
		} else {
			T cnamException = newException(defaultErrorCode, e.getMessage());
			cnamException.setLogIn(cnamContext.getLogIn());
			cnamException.setLogOut(cnamContext.getLogOut());
			throw cnamException;
		}
	}

	private void handleSOAPFaultException(SOAPFaultException e) throws T {
		String errorCode = defaultErrorCode;
		String detailCode = null;
		String detailLabel = null;
		if (e.getCause() instanceof SoapFault) {
			SoapFault soapFault = (SoapFault) e.getCause();
			if (soapFault.getSubCode() != null) {
				errorCode = soapFault.getSubCode().getLocalPart();
			}
			if (soapFault.getDetail() != null) {
				try {
					Element detail = soapFault.getDetail();
					// Reads the first element of the detail. If code is present but severite is
					// missing, detailCode is kept and detailLabel stays null. Any missing node
					// ends the read with the defaults.
					detailCode = DOMUtils.getFirstElement(detail).getAttributes().getNamedItem("code").getNodeValue();
					// l'attribut severite doit être présent pour lire le libellé
					DOMUtils.getFirstElement(detail).getAttributes().getNamedItem("severite").getNodeValue();
					detailLabel = DOMUtils.getFirstElement(detail).getTextContent();
				} catch (Exception ex1) {
					// continue avec valeurs par défaut
				}
			}
		}
		T cnamException = newException(e.getMessage());
		cnamException.setErrorCode(errorCode);
		cnamException.setDetailCode(detailCode);
		cnamException.setDetailLabel(detailLabel);
		cnamException.setLogIn(cnamContext.getLogIn());
		cnamException.setLogOut(cnamContext.getLogOut());
		throw cnamException;
	}

	private void handleWebServiceException(WebServiceException e) throws T {
		T cnamException = null;
		// A timeout is recognised only two causes down. The message carries the timeout
		// parameter, defaulting to DEFAULT_TIMEOUT_VALUE. A T that a CNAMCoreException is not an
		// instance of gets the timeout's code and label.
		if (e.getCause() != null && e.getCause().getCause() instanceof SocketTimeoutException) {
			String timeout = cnamContext.getParameters().getOrDefault("cnam.timeout.value", AbstractCNAMService.DEFAULT_TIMEOUT_VALUE);
			CNAMCoreException timeoutException = new CNAMCoreException("CNAM_CORE_TIMEOUT", timeout);
			cnamException = exceptionClass.isInstance(timeoutException) ? exceptionClass.cast(timeoutException)
					: newException(timeoutException.getErrorCode(), timeoutException.getMessage());
		} else {
			cnamException = newException(defaultErrorCode, e);
		}
		cnamException.setLogIn(cnamContext.getLogIn());
		cnamException.setLogOut(cnamContext.getLogOut());
		throw cnamException;
	}

	/**
	 * Builds T by reflection. If T lacks a matching constructor, a plain CNAMException is
	 * returned.
	 */
	private T newException(String message) {
		try {
			return exceptionClass.getConstructor(String.class).newInstance(message);
		} catch (Exception ex) {
			// probleme à la construction de l'exception
			// j'essaye de construire une CNAMException de base
			return (T) new CNAMException(message);
		}
	}

	private T newException(String errorCode, String message) {
		try {
			return exceptionClass.getConstructor(String.class, String.class).newInstance(errorCode, message);
		} catch (Exception ex) {
			// probleme à la construction de l'exception
			// j'essaye de construire une CNAMException de base
			return (T) new CNAMException(errorCode);
		}
	}

	private T newException(String errorCode, Throwable e) {
		try {
			return exceptionClass.getConstructor(String.class, Throwable.class).newInstance(errorCode, e);
		} catch (Exception ex) {
			// probleme à la construction de l'exception
			// j'essaye de construire une CNAMException de base
			return (T) new CNAMException(errorCode, e);
		}
	}

}
