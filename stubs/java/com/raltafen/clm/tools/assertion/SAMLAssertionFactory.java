/** Stand-in (stubs/) for the maker's assertion library: the older factory API (PS and Vitale). */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.w3c.dom.Node;

/** Older entry point: hands PS assertions to PSAssertionFactory and Vitale ones to AssertionBuilder. */
public class SAMLAssertionFactory {

    private final PSAssertionFactory psAssertionFactory;

    public SAMLAssertionFactory() throws AssertionException {
        this.psAssertionFactory = new PSAssertionFactory();
    }

    /** A PS assertion signed with the key (see PSAssertionFactory.createAssertion). */
    public SAMLData createAssertionPS(X509Certificate certificate, PrivateKey key, String cpsId,
            Map<String, String> attributes) throws AssertionException {
        return psAssertionFactory.createAssertion(certificate, key, cpsId, attributes);
    }

    /** A Vitale assertion (see AssertionBuilder); an absent Vitale card gives TOOLS_ASS_000. */
    public Node createAssertionVitale(String nameId, String numSerie, boolean sign, String resourceVitale)
            throws AssertionException {
        try {
            return AssertionBuilder.buildAssertion(sign, nameId, "VITALE", numSerie, resourceVitale);
        } catch (MicaException e) {
            throw new AssertionException("TOOLS_ASS_000", e, new Object[] {e.getMessage()});
        }
    }
}
