/** Stand-in (stubs/) for the maker's assertion library: date helper. */
package com.raltafen.clm.tools.assertion;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/** Date helper (singleton). */
public enum DateUtils {
    INSTANCE;

    /** The current instant as an xs:dateTime in UTC. */
    public XMLGregorianCalendar currentXMLDateUTC() {
        try {
            return DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
