package com.raltafen.clm.cnam.core.util;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Fermeture silencieuse des flux.
 */
public class StreamClosingUtil {

    private StreamClosingUtil() {
    }

    /**
     * A null reader is ignored, and so is an error on close.
     */
    public static void closeQuietly(XMLStreamReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (XMLStreamException e) {
                // rien à faire
            }
        }
    }
}
