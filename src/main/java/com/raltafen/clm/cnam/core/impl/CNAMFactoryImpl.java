/*
 * Lazily builds one shared Spring application context from spring-cnam-client.xml, with XML
 * validation off and namespace support on, and installs a JVM-wide default uncaught-exception
 * handler when it does.
 */
package com.raltafen.clm.cnam.core.impl;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CNAMFactoryImpl {

	private static ApplicationContext springContext = null;

	/**
	 * Permet de récupérer le contexte Spring
	 * @return le contexte Spring
	 */
	public static synchronized ApplicationContext getApplicationContext() {
		// Synchronization makes concurrent first callers build only one context.
		if (springContext == null) {
			// Set before the context loads, so that CXF sees it while its beans are created.
			System.setProperty("org.apache.cxf.JDKBugHacks.all", "true");

			springContext = new ClassPathXmlApplicationContext("spring-cnam-client.xml") {
				@Override
				protected void initBeanDefinitionReader(XmlBeanDefinitionReader beanDefinitionReader) {
					beanDefinitionReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
					beanDefinitionReader.setNamespaceAware(true);
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(new CNAMUncaughtExceptionHandler());
		}
		return springContext;
	}

}
