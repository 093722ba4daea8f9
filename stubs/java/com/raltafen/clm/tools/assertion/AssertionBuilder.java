/** Stand-in (stubs/) for the maker's assertion library: the Vitale card SAML assertion. */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;

import java.security.KeyPair;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.reader.CardReader;

/**
 * Vitale SAML assertion: Issuer = the PS name id, Subject NameID = the card serial, an attribute
 * "type". When signing, MICA first checks that this Vitale card is in the reader, then the card's
 * own key signs the assertion (its public key in KeyInfo).
 */
public final class AssertionBuilder {

    private AssertionBuilder() {
    }

    public static Node buildAssertion(boolean sign, String nameId, String type, String numSerie,
            String resourceVitale) throws MicaException, AssertionException {
        Element assertion = AssertionDom.newAssertion(nameId, numSerie, Collections.singletonMap("type", type));
        if (sign) {
            MICA mica = new MICA();
            if (resourceVitale == null) {
                mica.testPresenceCarte(numSerie);
            } else {
                mica.testPresenceCarte(numSerie, resourceVitale);
            }
            KeyPair vitaleKeys = CardReader.vitaleKeyPair();
            AssertionDom.sign(assertion, vitaleKeys.getPrivate(), AssertionDom.keyValueInfo(vitaleKeys.getPublic()),
                    null, null);
        }
        return assertion;
    }
}
