/*
 * Builds a BeanConverter set to the COOL policy, with text editors for XML calendars, BigDecimal
 * and String and with the TypeNature enum registered, for turning string parameters into bean
 * properties.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.beans.BeanConverter;

import fr.sesam_vitale.xmlschemas.vitale.TypeNature;

import java.beans.PropertyEditorSupport;
import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The Class BeanConverterFactory.
 */
public class BeanConverterFactory {

	private BeanConverterFactory() {
		super();
	}
	
	/**
	 * Gets the instance of BeanConverter
	 * @return the instance
	 */
	public static BeanConverter getInstance() {
		// A new converter is returned on each call, so a caller changing its prefix does not
		// affect other callers.
		BeanConverter conv = new BeanConverter();
		conv.setPolicy(BeanConverter.Policy.COOL);
		conv.registerCustomEditor(XMLGregorianCalendar.class, new PropertyEditorSupport() {

			/* (non-Javadoc)
			 * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
			 */
			@Override
			public void setAsText(String text) {
				// Text is parsed by DateUtils, and getAsText writes the value back in XML Schema
				// lexical form through toXMLFormat.
				setValue(DateUtils.INSTANCE.parseToXMLDate(text));
			}

			/* (non-Javadoc)
			 * @see java.beans.PropertyEditorSupport#getAsText()
			 */
			@Override
			public String getAsText() {
				return ((XMLGregorianCalendar) getValue()).toXMLFormat();
			}

		});
		conv.registerCustomEditor(BigDecimal.class, new PropertyEditorSupport() {

			/* (non-Javadoc)
			 * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
			 */
			@Override
			public void setAsText(String text) {
				// The value is parsed through Long, so only whole numbers fit: '125' becomes 125,
				// while '12.5' throws NumberFormatException.
				setValue(BigDecimal.valueOf(Long.parseLong(text)));
			}

			/* (non-Javadoc)
			 * @see java.beans.PropertyEditorSupport#getAsText()
			 */
			@Override
			public String getAsText() {
				return ((BigDecimal) getValue()).toPlainString();
			}

		});
		conv.registerCustomEditor(String.class, new PropertyEditorSupport() {

			/* (non-Javadoc)
			 * @see java.beans.PropertyEditorSupport#setAsText(java.lang.String)
			 */
			@Override
			public void setAsText(String text) {
				// An empty string is stored as null, so a parameter present with no text leaves
				// the property unset rather than empty.
				if ("".equals(text)) {
					setValue(null);
				} else {
					setValue(text);
				}
			}

			/* (non-Javadoc)
			 * @see java.beans.PropertyEditorSupport#getAsText()
			 */
			@Override
			public String getAsText() {
				return (String) getValue();
			}

		});
		conv.registerEnum(TypeNature.class);
		
		return conv;
	}
}
