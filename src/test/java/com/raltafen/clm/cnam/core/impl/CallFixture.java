/*
 * Static helpers that put the secured call tests into a known state and read back their results.
 * reset empties the current thread's CNAM context, the CLM security context (access mode back to
 * STANDARD), every reader.* system property and the crypto library's national id and PIN, then
 * returns that context. Tests call parameters afterwards, because its values go into that same
 * context's map. agent builds an autowired Agent from the application context, fields parses the
 * service's text answer, and signatureValid checks an assertion's XML signature.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.security.CLMSecurityContext;

import example.SecuredCallExample.Agent;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Shared state reset, parameters and agent for the secured call tests. */
public final class CallFixture {

    /**
     * PS number sent as cnam.client.ps; tests look for it in assertion NameIDs and in logged
     * requests.
     */
    public static final String PS = "899700000001";

    private CallFixture() {
    }

    public static CNAMContext reset() {
        CNAMContext context = CNAMContextHolder.currentContext();
        context.clear();
        // Cached PS assertions are emptied explicitly, so a getAssertion call that reuses cached
        // entries cannot return one built in an earlier test.
        context.getPsAssertions().clear();
        context.setAssertionVitale(null);
        context.setErrorCode(null);
        context.setCpsSessionInfo(null);
        context.setLogIn(null);
        context.setLogOut(null);
        context.setCnamToken(null);
        context.setCertificate(null);
        context.setCertificatePassword(null);
        CLMSecurityContext security = CLMSecurityContext.get();
        security.setKeyStoreInfo(null);
        security.setInitialized(false);
        security.setCpsAccessModeFromName("STANDARD");
        // stringPropertyNames returns a snapshot set that is not backed by the properties, so
        // clearing inside forEach does not disturb the stream; this undoes settings such as
        // reader.vitale.present=false.
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("reader."))
                .forEach(System::clearProperty);
        CryptoLibWrapper.setIdNat(null);
        CryptoLibWrapper.withPin(null);
        return context;
    }

    /** True when the assertion's enveloped signature validates for the key. */
    public static boolean signatureValid(Node assertion, Key key) throws Exception {
        Element element = (Element) assertion;
        // Marks ID as an XML ID so the signature's same-document reference to the assertion can be
        // resolved during validation.
        element.setIdAttributeNS(null, "ID", true);
        DOMValidateContext validate = new DOMValidateContext(key,
                element.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // Core validation: it returns true only when both the signature value and the reference
        // digests check out.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validate).validate(validate);
    }

    /** The example's parameters: test CPS and test Vitale card of the reader. */
    public static Map<String, String> parameters(String mode) {
        // Entries go into the current context's own map, which callers still alter afterwards, as
        // the tests do with remove and put.
        Map<String, String> parameters = CNAMContextHolder.currentContext().getParameters();
        parameters.put("cps.access.mode", mode);
        parameters.put("cnam.client.ps", PS);
        parameters.put("identifiant.facturation", "123456789");
        parameters.put("carte.identificationExterne.numSerie", "12345678");
        parameters.put("carte.nature", "T");
        parameters.put("mica.enabled", "true");
        return parameters;
    }

    public static Agent agent() {
        // createBean builds a new Agent with its dependencies injected, rather than looking up a
        // registered bean.
        return CNAMFactoryImpl.getApplicationContext().getAutowireCapableBeanFactory().createBean(Agent.class);
    }

    /** The stand-in service's answer "k=v;k=v" as a map. */
    public static Map<String, String> fields(String answer) {
        Map<String, String> fields = new HashMap<>();
        // Each piece is cut at its first '=', so a value may itself hold '='; e.g. "action=X;ps=1"
        // gives {action=X, ps=1}. A later duplicate key wins, and a piece without '=' makes
        // substring throw.
        for (String field : answer.split(";")) {
            fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        return fields;
    }
}
