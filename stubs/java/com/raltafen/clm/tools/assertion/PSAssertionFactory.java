/** Stand-in (stubs/) for the maker's assertion library: the PS (health professional) SAML assertion. */
package com.raltafen.clm.tools.assertion;

import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SAML 2.0 PS assertion: Issuer = the certificate issuer DN, Subject NameID = the PS national id,
 * one Attribute per map entry. Signed locally (createAssertion) or in four steps for a remote
 * signer: createUnsignedAssertion, computeDigest, prepareDataToSign (the canonical SignedInfo the
 * remote party signs with SHA256withRSA), applySignature.
 */
public class PSAssertionFactory {

    /** A PS assertion signed with the key, the certificate in its KeyInfo. */
    public SAMLData createAssertion(X509Certificate certificate, PrivateKey key, String idNat,
            Map<String, String> attributes) throws AssertionException {
        SAMLData data = createUnsignedAssertion(certificate, idNat, attributes);
        AssertionDom.sign((Element) data.getAssertionPS(), key, AssertionDom.certificateInfo(certificate),
                null, null);
        return data;
    }

    /** The assertion of createAssertion, not signed yet. */
    public SAMLData createUnsignedAssertion(X509Certificate certificate, String idNat,
            Map<String, String> attributes) throws AssertionException {
        return createPSCAssertion(certificate.getIssuerX500Principal().getName(), idNat, attributes);
    }

    /** An unsigned PS assertion whose Issuer is the given text. */
    public SAMLData createPSCAssertion(String issuer, String idNat, Map<String, String> attributes)
            throws AssertionException {
        Element assertion = AssertionDom.newAssertion(issuer, idNat, attributes);
        SAMLData data = new SAMLData();
        data.setId(assertion.getAttribute("ID"));
        data.setAssertionPS(assertion);
        data.setAssertionPSDate(new Date());
        data.setAssertionPSIssuer(issuer);
        return data;
    }

    /**
     * Base64 SHA-256 digest of the assertion as the enveloped Reference computes it (enveloped
     * transform, exclusive c14n): a copy is run through the JDK signer and its digest is read.
     */
    public String computeDigest(Node assertion) throws AssertionException {
        XMLSignature signature = AssertionDom.sign(AssertionDom.copy(assertion),
                AssertionDom.SignatureRelay.REMOTE_KEY, null, null, new AssertionDom.SignatureRelay(null));
        return Base64.getEncoder().encodeToString(
                signature.getSignedInfo().getReferences().get(0).getDigestValue());
    }

    /**
     * The exclusive-c14n text of the SignedInfo that applySignature puts in the assertion: the JDK
     * signer canonicalizes it for a placeholder assertion with that ID and hands it to the relay.
     */
    public String prepareDataToSign(String assertionId, String digest) throws AssertionException {
        Element placeholder = AssertionDom.newAssertion(null, null, null);
        placeholder.setAttributeNS(null, "ID", assertionId);
        AssertionDom.SignatureRelay relay = new AssertionDom.SignatureRelay(null);
        AssertionDom.sign(placeholder, AssertionDom.SignatureRelay.REMOTE_KEY, null,
                Base64.getDecoder().decode(digest), relay);
        return new String(relay.signedData(), StandardCharsets.UTF_8);
    }

    /**
     * Puts the enveloped ds:Signature into the unsigned assertion: the SignedInfo of
     * prepareDataToSign, the remote SignatureValue and the certificate.
     */
    public SAMLData applySignature(SAMLData unsigned, String digest, String base64Signature,
            X509Certificate certificate) throws AssertionException {
        AssertionDom.sign((Element) unsigned.getAssertionPS(), AssertionDom.SignatureRelay.REMOTE_KEY,
                AssertionDom.certificateInfo(certificate), Base64.getDecoder().decode(digest),
                new AssertionDom.SignatureRelay(Base64.getDecoder().decode(base64Signature)));
        unsigned.setAssertionPSIssuer(certificate.getIssuerX500Principal().getName());
        return unsigned;
    }
}
