package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.tools.assertion.model.SAMLData;

import org.w3c.dom.Element;

/** Assertion reading for the connector tests. */
final class ConnectorFixture {

    private ConnectorFixture() {
    }

    /** Text of the first SAML element with that local name. */
    static String text(SAMLData data, String localName) {
        return ((Element) data.getAssertionPS())
                .getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", localName).item(0).getTextContent();
    }
}
