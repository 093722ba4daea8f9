/** Stand-in (stubs/) for the maker's assertion library: the Vitale assertion of an ApCV (app card). */
package com.raltafen.clm.tools.assertion;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Vitale assertion for the ApCV (Vitale application) instead of a physical card: Issuer = the PS
 * name id, Subject NameID = the serial, the ApCV token as an attribute. Left unsigned: the project
 * passes no certificate or key.
 */
public class ApCVAssertionFactory {

    public Node createAssertion(String nameId, String numSerie, String apCVToken, X509Certificate certificate,
            PrivateKey key) throws AssertionException {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("type", "APCV");
        attributes.put("apcvToken", apCVToken);
        return AssertionDom.newAssertion(nameId, numSerie, attributes);
    }
}
