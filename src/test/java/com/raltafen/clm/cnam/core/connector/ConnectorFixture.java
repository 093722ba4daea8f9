package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.impl.CallFixture;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;

import org.w3c.dom.Element;

/** Shared state reset and assertion reading for the connector tests. */
final class ConnectorFixture {

    static final String PS = "899700000001";

    private ConnectorFixture() {
    }

    /** Resets the shared context, security context, card selection and reader overrides. */
    static CNAMContext reset() {
        return CallFixture.reset();
    }

    /** True when the assertion's enveloped signature validates for the certificate's key. */
    static boolean validates(SAMLData data, X509Certificate certificate) throws Exception {
        Element assertion = (Element) data.getAssertionPS();
        assertion.setIdAttributeNS(null, "ID", true);
        DOMValidateContext validateContext = new DOMValidateContext(
                KeySelector.singletonKeySelector(certificate.getPublicKey()),
                assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext).validate(validateContext);
    }

    /** Text of the first SAML element with that local name. */
    static String text(SAMLData data, String localName) {
        return ((Element) data.getAssertionPS())
                .getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", localName).item(0).getTextContent();
    }
}
