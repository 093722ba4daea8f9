package com.raltafen.clm.cnam.core.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversion des dates des paramètres en dates XML.
 */
public enum DateUtils {

    INSTANCE;

    private final DatatypeFactory datatypeFactory;

    DateUtils() {
        try {
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads an XML Schema date or dateTime ("2020-01-31", "2020-01-31T10:00:00") or yyyyMMdd
     * ("20200131"); any other text throws IllegalArgumentException.
     */
    public XMLGregorianCalendar parseToXMLDate(String text) {
        if (text != null && text.matches("\\d{8}")) {
            return datatypeFactory.newXMLGregorianCalendar(text.substring(0, 4) + "-" + text.substring(4, 6) + "-"
                    + text.substring(6));
        }
        return datatypeFactory.newXMLGregorianCalendar(text);
    }

    /**
     * Date et heure courantes en UTC.
     */
    public XMLGregorianCalendar currentXMLDateUTC() {
        return datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
    }
}
