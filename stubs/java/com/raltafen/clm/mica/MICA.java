/** Stand-in (stubs/) for the maker's Vitale card middleware (MICA), over the card reader stand-in. */
package com.raltafen.clm.mica;

import org.apache.commons.lang3.StringUtils;

import standin.reader.CardReader;

/**
 * Vitale card presence tests: the reader must hold a Vitale card with that serial number (both
 * left-padded with 0 to 12 characters), in the given resource or channel and reader when named.
 */
public class MICA {

    public MICA() throws MicaException {
        // nothing to open: the reader stand-in is in-process
    }

    public void testPresenceCarte(String numSerie) throws MicaException {
        checkCard(numSerie);
    }

    public void testPresenceCarte(String numSerie, String ressource) throws MicaException {
        checkCard(numSerie);
        if (!StringUtils.equals(ressource, CardReader.get("reader.vitale.resource"))) {
            throw new MicaException("No Vitale card " + numSerie + " in resource " + ressource);
        }
    }

    public void testPresenceCarte(String numSerie, int canal, int lecteur) throws MicaException {
        checkCard(numSerie);
        if (canal != Integer.parseInt(CardReader.get("reader.vitale.canal"))
                || lecteur != Integer.parseInt(CardReader.get("reader.vitale.lecteur"))) {
            throw new MicaException("No Vitale card " + numSerie + " in channel " + canal + ", reader " + lecteur);
        }
    }

    private static void checkCard(String numSerie) throws MicaException {
        if (!Boolean.parseBoolean(CardReader.get("reader.vitale.present"))) {
            throw new MicaException("No Vitale card in the reader");
        }
        String inserted = StringUtils.leftPad(CardReader.get("reader.vitale.numserie"), 12, "0");
        if (numSerie == null || !StringUtils.leftPad(numSerie, 12, "0").equals(inserted)) {
            throw new MicaException("The Vitale card in the reader is not " + numSerie);
        }
    }
}
