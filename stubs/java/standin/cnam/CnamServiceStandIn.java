/** Stand-in (stubs/) for a CNAM web service: a SOAP 1.2 server on 127.0.0.1 that checks the assertions it receives. */
package standin.cnam;

import com.raltafen.clm.cnam.core.impl.TLSActions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in (stubs/) for a CNAM web service, on 127.0.0.1 with a free port. It reads the
 * WS-Addressing Action and the wsse:Security header of each SOAP 1.2 request: the PS assertion must
 * be there with an XML signature valid for the certificate it carries, and the Vitale assertion too
 * when the action's Vitale level is above 0. It then answers from what it read, else it answers a
 * SOAP 1.2 fault (no element prefixes) with a siram subcode and an Erreur detail.
 */
public final class CnamServiceStandIn implements AutoCloseable {

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";

    private final HttpServer server;

    private CnamServiceStandIn(HttpServer server) {
        this.server = server;
    }

    public static CnamServiceStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CnamServiceStandIn standIn = new CnamServiceStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cnam";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            body = answer(parse(in.readAllBytes()));
        } catch (StandInFault fault) {
            status = 500;
            body = fault.toEnvelope();
        } catch (Exception e) {
            status = 500;
            body = new StandInFault("ERREUR_TECHNIQUE", "TECH_001", String.valueOf(e.getMessage())).toEnvelope();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Document parse(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
    }

    private String answer(Document request) throws Exception {
        String action = text(request.getDocumentElement(), WSA, "Action");
        TLSActions tlsAction = TLSActions.getActionFromUrn(action);
        if (tlsAction == null) {
            throw new StandInFault("ACTION_INCONNUE", "ACT_001", "Action inconnue : " + action);
        }
        NodeList securities = request.getElementsByTagNameNS(WSSE, "Security");
        Element security = securities.getLength() == 0 ? null : (Element) securities.item(0);
        Element psAssertion = null;
        Element vitaleAssertion = null;
        NodeList assertions = security == null ? null : security.getElementsByTagNameNS(SAML, "Assertion");
        for (int i = 0; assertions != null && i < assertions.getLength(); i++) {
            Element assertion = (Element) assertions.item(i);
            if (isVitale(assertion)) {
                vitaleAssertion = assertion;
            } else {
                psAssertion = assertion;
            }
        }
        if (tlsAction.getAssertionPSLevel() > 0) {
            if (psAssertion == null) {
                throw new StandInFault("ASSERTION_PS_ABSENTE", "SEC_001", "Assertion PS absente");
            }
            checkSignature(psAssertion);
        }
        if (tlsAction.getAssertionVitaleLevel() > 0 && vitaleAssertion == null) {
            throw new StandInFault("ASSERTION_VITALE_ABSENTE", "SEC_003", "Assertion Vitale absente");
        }
        StringBuilder reponse = new StringBuilder("action=").append(tlsAction.name());
        if (psAssertion != null) {
            reponse.append(";ps=").append(text(psAssertion, SAML, "NameID"))
                    .append(";assertionPS=").append(psAssertion.getAttribute("ID"));
        }
        if (vitaleAssertion != null) {
            reponse.append(";vitale=").append(text(vitaleAssertion, SAML, "NameID"));
        }
        return "<Envelope xmlns=\"http://www.w3.org/2003/05/soap-envelope\"><Body><reponse xmlns=\""
                + CnamService.NS + "\">" + reponse + "</reponse></Body></Envelope>";
    }

    /**
     * A Vitale assertion carries the type of card (VITALE, or APCV for the application) as its
     * first attribute.
     */
    private static boolean isVitale(Element assertion) {
        return String.valueOf(text(assertion, SAML, "AttributeValue")).matches("VITALE|APCV");
    }

    /**
     * The enveloped signature must validate with the public key of the certificate in KeyInfo.
     */
    private static void checkSignature(Element assertion) throws Exception {
        NodeList signatures = assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        String certificate = text(assertion, XMLSignature.XMLNS, "X509Certificate");
        if (signatures.getLength() == 0 || certificate == null) {
            throw new StandInFault("ASSERTION_PS_NON_SIGNEE", "SEC_002", "Assertion PS non signée");
        }
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
        assertion.setIdAttribute("ID", true);
        DOMValidateContext validateContext = new DOMValidateContext(KeySelector.singletonKeySelector(x509.getPublicKey()),
                signatures.item(0));
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext).validate(validateContext)) {
            throw new StandInFault("SIGNATURE_INVALIDE", "SEC_002", "Signature de l'assertion PS invalide");
        }
    }

    private static String text(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * A refusal, written as a SOAP 1.2 fault whose elements carry no prefix.
     */
    private static final class StandInFault extends Exception {

        private final String subcode;
        private final String code;

        StandInFault(String subcode, String code, String label) {
            super(label);
            this.subcode = subcode;
            this.code = code;
        }

        /**
         * The inner Detail repeats the Erreur attributes: ErrorHandler reads Detail/Detail/Erreur,
         * the exception handlers read the first child of the fault detail.
         */
        String toEnvelope() {
            String attributes = "code=\"" + code + "\" severite=\"2\"";
            return "<Envelope xmlns=\"http://www.w3.org/2003/05/soap-envelope\"><Body>"
                    + "<Fault xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:siram=\"urn:siram\">"
                    + "<Code><Value>env:Sender</Value><Subcode><Value>siram:" + subcode + "</Value></Subcode></Code>"
                    + "<Reason><Text xml:lang=\"fr\">" + getMessage() + "</Text></Reason>"
                    + "<Detail><Detail " + attributes + "><Erreur " + attributes + ">" + getMessage() + "</Erreur></Detail></Detail>"
                    + "</Fault></Body></Envelope>";
        }
    }
}
