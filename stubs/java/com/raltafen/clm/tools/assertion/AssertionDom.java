/** Stand-in (stubs/) for the maker's assertion library: the shared DOM work of the factories. */
package com.raltafen.clm.tools.assertion;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Builds SAML 2.0 assertions as DOM elements and signs them (enveloped XML signature, RSA-SHA256,
 * exclusive c14n, SHA-256 digest) with the JDK's javax.xml.crypto.dsig. Also the XML text form
 * used to serialize the SAMLData classes.
 */
public final class AssertionDom {

    static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    /** JDK dsig context property naming the JCA provider that computes the signature value. */
    private static final String SIGNATURE_PROVIDER = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

    private AssertionDom() {
    }

    /** A new saml:Assertion (alone in a new document) with Issuer, Subject/NameID and attributes. */
    static Element newAssertion(String issuer, String nameId, Map<String, String> attributes)
            throws AssertionException {
        Element assertion = newDocument().createElementNS(SAML_NS, "saml:Assertion");
        assertion.getOwnerDocument().appendChild(assertion);
        assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", SAML_NS);
        assertion.setAttributeNS(null, "ID", "_" + UUID.randomUUID());
        assertion.setIdAttributeNS(null, "ID", true);
        assertion.setAttributeNS(null, "Version", "2.0");
        assertion.setAttributeNS(null, "IssueInstant", DateUtils.INSTANCE.currentXMLDateUTC().toXMLFormat());
        child(assertion, "Issuer").setTextContent(issuer);
        child(child(assertion, "Subject"), "NameID").setTextContent(nameId);
        if (attributes != null && !attributes.isEmpty()) {
            Element statement = child(assertion, "AttributeStatement");
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                Element attribute = child(statement, "Attribute");
                attribute.setAttributeNS(null, "Name", entry.getKey());
                if (entry.getValue() != null) {
                    child(attribute, "AttributeValue").setTextContent(entry.getValue());
                }
            }
        }
        return assertion;
    }

    /** KeyInfo carrying the certificate (X509Data). */
    static KeyInfo certificateInfo(X509Certificate certificate) {
        KeyInfoFactory factory = KeyInfoFactory.getInstance("DOM");
        return factory.newKeyInfo(List.of(factory.newX509Data(List.of(certificate))));
    }

    /** KeyInfo carrying a bare public key (KeyValue). */
    static KeyInfo keyValueInfo(PublicKey publicKey) throws AssertionException {
        try {
            KeyInfoFactory factory = KeyInfoFactory.getInstance("DOM");
            return factory.newKeyInfo(List.of(factory.newKeyValue(publicKey)));
        } catch (KeyException e) {
            throw new AssertionException("TOOLS_ASS_002", e, new Object[] {e.getMessage()});
        }
    }

    /**
     * Signs the assertion in place: ds:Signature is put right after its Issuer, the Reference
     * points to its ID. A given digest (Base64 decoded) is used as is instead of being computed;
     * a given provider computes the signature value instead of the key's own provider.
     */
    static XMLSignature sign(Element assertion, PrivateKey key, KeyInfo keyInfo, byte[] digest,
            Provider provider) throws AssertionException {
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            List<Transform> transforms = List.of(
                    factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
            String uri = "#" + assertion.getAttribute("ID");
            Reference reference = digest == null
                    ? factory.newReference(uri, sha256, transforms, null, null)
                    : factory.newReference(uri, sha256, transforms, null, null, digest);
            XMLSignature signature = factory.newXMLSignature(factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                            (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                    List.of(reference)), keyInfo);
            Node issuer = assertion.getElementsByTagNameNS(SAML_NS, "Issuer").item(0);
            DOMSignContext context = issuer == null
                    ? new DOMSignContext(key, assertion)
                    : new DOMSignContext(key, assertion, issuer.getNextSibling());
            context.setDefaultNamespacePrefix("ds");
            context.setIdAttributeNS(assertion, null, "ID");
            if (provider != null) {
                context.setProperty(SIGNATURE_PROVIDER, provider);
            }
            signature.sign(context);
            return signature;
        } catch (Exception e) {
            throw new AssertionException("TOOLS_ASS_002", e, new Object[] {e.getMessage()});
        }
    }

    /** A deep copy of the node as the root element of a new document (ID attribute registered). */
    static Element copy(Node node) throws AssertionException {
        Document document = newDocument();
        Element copy = (Element) document.importNode(node, true);
        document.appendChild(copy);
        if (copy.hasAttributeNS(null, "ID")) {
            copy.setIdAttributeNS(null, "ID", true);
        }
        return copy;
    }

    /** The node as XML text (no XML declaration). */
    public static String toText(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the assertion as XML", e);
        }
    }

    /** The root element of the XML text, its ID attribute registered as an XML ID. */
    public static Element fromText(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
            if (root.hasAttributeNS(null, "ID")) {
                root.setIdAttributeNS(null, "ID", true);
            }
            return root;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the assertion XML", e);
        }
    }

    private static Document newDocument() throws AssertionException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new AssertionException("TOOLS_ASS_001", e, new Object[] {e.getMessage()});
        }
    }

    private static Element child(Element parent, String localName) {
        Element child = parent.getOwnerDocument().createElementNS(SAML_NS, "saml:" + localName);
        parent.appendChild(child);
        return child;
    }

    /**
     * A one-use JCA provider for the split signing flow: its SHA256withRSA keeps the bytes given
     * to it (the canonical SignedInfo) and answers a signature value computed elsewhere.
     */
    static final class SignatureRelay extends Provider {

        private static final long serialVersionUID = 1L;

        /** Stands for the remote party's key, which never leaves it. */
        static final PrivateKey REMOTE_KEY = new PrivateKey() {
            @Override
            public String getAlgorithm() {
                return "RSA";
            }

            @Override
            public String getFormat() {
                return null;
            }

            @Override
            public byte[] getEncoded() {
                return null;
            }
        };

        private final transient ByteArrayOutputStream signedData = new ByteArrayOutputStream();
        private final byte[] signatureValue;

        SignatureRelay(byte[] signatureValue) {
            super("AssertionSignatureRelay", "1", "Relays a signature computed elsewhere");
            this.signatureValue = signatureValue;
            putService(new Service(this, "Signature", "SHA256withRSA", Spi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Spi();
                }
            });
        }

        /** The bytes the signature was asked for. */
        byte[] signedData() {
            return signedData.toByteArray();
        }

        private final class Spi extends SignatureSpi {

            @Override
            protected void engineInitSign(PrivateKey privateKey) {
                signedData.reset();
            }

            @Override
            protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
                throw new InvalidKeyException("The relay only signs");
            }

            @Override
            protected void engineUpdate(byte b) {
                signedData.write(b);
            }

            @Override
            protected void engineUpdate(byte[] b, int off, int len) {
                signedData.write(b, off, len);
            }

            @Override
            protected byte[] engineSign() {
                return signatureValue == null ? new byte[0] : signatureValue.clone();
            }

            @Override
            protected boolean engineVerify(byte[] sigBytes) {
                return false;
            }

            @Override
            @Deprecated
            protected void engineSetParameter(String param, Object value) {
                throw new InvalidParameterException(param);
            }

            @Override
            @Deprecated
            protected Object engineGetParameter(String param) {
                throw new InvalidParameterException(param);
            }
        }
    }
}
