/*
 * Supplies the CNAMContext that holds per-call service information, through three interchangeable
 * strategies. SingleContext keeps one context shared by every thread. WithHttpSessionInThreadLocal
 * needs the caller to bind an HttpSession to the current thread first, and keeps the context as an
 * attribute of that session. WithThreadLocal keeps one context per thread. Both the single and the
 * per-thread strategies create their context lazily on first request.
 */
package com.raltafen.clm.cnam.core;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface CNAMContextProvider {
	final static Logger LOGGER = LogManager.getLogger(CNAMContextProvider.class);

	/**
	 * Stocke les informations liées à l'appel du service dans une variable globale
	 */
	public CNAMContext getCnamContext();

	/**
	 * Une seule variable globale
	 */
	public static class SingleContext implements CNAMContextProvider {
		/**
		 * Static, so every SingleContext instance and thread shares one context.
		 */
		private static CNAMContext cnamContext;

		@Override
		public CNAMContext getCnamContext() {
			if (cnamContext == null) {
				LOGGER.debug("Creating new singleContext");
				cnamContext = new CNAMContext();
			}
			LOGGER.debug("return singleContext");
			return cnamContext;
		}
	}

	/**
	 * stocke la variable dans un http_session gérée dans un threadLocal
	 */
	public static class WithHttpSessionInThreadLocal implements CNAMContextProvider {
		private static final ThreadLocal<HttpSession> clientHttpContext = new ThreadLocal<HttpSession>();

		/**
		 * Null clears this thread's binding, so getCnamContext returns null until another session
		 * is set.
		 */
		public void setThreadLocalHttpSession(HttpSession s) {
			if (s == null)
				clientHttpContext.remove();
			else {
				LOGGER.debug("store context in http session " + s.getId());
				clientHttpContext.set(s);
			}
		}

		public HttpSession getSession() {
			return clientHttpContext.get();
		}

		@Override
		public CNAMContext getCnamContext() {
			HttpSession s = clientHttpContext.get();
			if (s == null) {
				// With no session bound, no context is created.
				return null;
			}
			// Keyed by the class name, so all calls within the same session share one context.
			CNAMContext cnamContext = (CNAMContext) s.getAttribute(CNAMContext.class.getName());
			if (cnamContext == null) {
				LOGGER.debug("create new context in http session " + s.getId());
				cnamContext = new CNAMContext();
				s.setAttribute(CNAMContext.class.getName(), cnamContext);
			}
			LOGGER.debug("get context from http session " + s.getId());
			return cnamContext;
		}
	}

	/**
	 * stocke la variable dans un threadLocal
	 */
	public static class WithThreadLocal implements CNAMContextProvider {
		private static final ThreadLocal<CNAMContext> clientContext = new ThreadLocal<CNAMContext>();

		/**
		 * Null clears the value; the next getCnamContext then creates a fresh context.
		 */
		public void setThreadLocal(CNAMContext context) {
			if (context == null)
				clientContext.remove();
			else
				clientContext.set(context);
		}

		@Override
		public CNAMContext getCnamContext() {
			CNAMContext ctx = clientContext.get();
			// This strategy never returns null.
			if (ctx == null) {
				ctx = new CNAMContext();
				clientContext.set(ctx);
			}
			return ctx;
		}
	}

}
