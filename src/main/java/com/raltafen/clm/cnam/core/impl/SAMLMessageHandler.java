/*
 * Adds WS-Security assertions to outgoing SOAP requests as a JAX-WS handler; incoming messages
 * pass through untouched. For each outbound message it removes the WS-Addressing To and ReplyTo
 * headers. It then reads the Action header and maps it to a TLSActions constant, whose PS and
 * Vitale levels decide which SAML assertions go into a new wsse:Security header. PS assertions are
 * cached per AssertionType in the current CNAMContext and built by one of three paths (local
 * signature, remote polling, daemon), chosen by the CPS access mode. Vitale assertions are cached
 * in the same context together with their issuer, card serial number and date.
 */
package com.raltafen.clm.cnam.core.impl;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMCoreRuntimeException;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.CLMSecurityContext;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.CPSAccessMode;
import com.raltafen.clm.security.remote.AssertionType;
import com.raltafen.clm.security.resip.AssertionResponse;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.security.resip.ResipDaemonClient;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.DateUtils;
import com.raltafen.clm.tools.assertion.SAMLAssertionFactory;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Node;

public class SAMLMessageHandler implements SOAPHandler<SOAPMessageContext> {

    /**
     * Délai avant expiration d'une assertion PS en réutilisation : on crée une nouvelle assertion si
     * l'ancienne a plus de 55 minutes.
     */
    private static final int ASSERTION_PS_DUREE_VIE = 55;

    /** Délai avant expiration d'une assertion VITALE en réutilisation : 15 minutes. */
    private static final int ASSERTION_VITALE_DUREE_VIE = 15;
    private static Logger logger = Logger.getLogger(SAMLMessageHandler.class);
    /**
     * Shared by every message this handler instance processes; it builds both the PS and the
     * Vitale assertions.
     */
    private SAMLAssertionFactory samlAssertionFactory;

    /**
     * If the assertion factory cannot be built, the failure is logged and rethrown as a
     * CNAM_CORE_000 runtime exception, so no handler exists without a working factory.
     */
    public SAMLMessageHandler() {
        try {
            this.samlAssertionFactory = new SAMLAssertionFactory();
        } catch (AssertionException e) {
            logger.error(e.getMessage(), e);
            throw new CNAMCoreRuntimeException("CNAM_CORE_000", e.getMessage());
        }
    }

    /**
     * Always returns true, so the handler chain continues. Any failure is raised as a
     * CNAMCoreRuntimeException rather than signalled through the return value.
     */
    @Override
    public boolean handleMessage(SOAPMessageContext smc) {
        SOAPMessage message = smc.getMessage();

        Boolean outboundProperty =
                (Boolean) smc.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

        // Only outbound messages are changed; for an inbound one the method returns at once.
        if (!outboundProperty) {
            // pas besoin de traiter les messages entrants
            return true;
        }

        try {
            SOAPPart sp = message.getSOAPPart();
            SOAPEnvelope se = sp.getEnvelope();
            // This name is used only when an Action header is found, to create the wsse:Security
            // element that holds the assertions.
            Name wsseHeaderName =
                    se.createName(
                            "Security",
                            "wsse",
                            "http://docs.oasis-open.org/wss/2004/01/oasis-"
                            + "200401-wss-wssecurity-secext-1.0.xsd");
            // A header is created when the envelope has none, because every later step reads,
            // removes or adds elements through se.getHeader().
            if (se.getHeader() == null) {
                se.addHeader();
            }

            // si To existe, le supprimer
            Iterator<?> tos =
                    se.getHeader()
                    .getChildElements(
                            new QName(
                                    "http://www.w3.org/2005/08/addressing",
                                    "To"));
            // Each WS-Addressing To element in the header is removed; ReplyTo elements get the
            // same treatment just below.
            while (tos.hasNext()) {
                se.getHeader().removeChild((SOAPHeaderElement) tos.next());
            }
            // si ReplyTo existe, le supprimer
            Iterator<?> replyTos =
                    se.getHeader()
                    .getChildElements(
                            new QName(
                                    "http://www.w3.org/2005/08/addressing",
                                    "ReplyTo"));
            while (replyTos.hasNext()) {
                se.getHeader().removeChild((SOAPHeaderElement) replyTos.next());
            }
            // Adressing
            Iterator<?> actions =
                    se.getHeader()
                    .getChildElements(
                            new QName(
                                    "http://www.w3.org/2005/08/addressing",
                                    "Action"));
            // The Security header and the assertions are added only when an Action header is
            // present. Without one, the message leaves with only To and ReplyTo removed.
            if (actions.hasNext()) {

                // The first Action element is fetched again here; its text is the URN used to look
                // up the TLSActions entry.
                SOAPHeaderElement actionSOAPHeader =
                        (SOAPHeaderElement) se.getHeader()
                        .getChildElements(
                                new QName(
                                        "http://www.w3.org/2005/08/addressing",
                                        "Action")).next();
                // getActionFromUrn returns the enum constant whose URN equals the header value
                // exactly.
                TLSActions action =
                        TLSActions.getActionFromUrn(actionSOAPHeader.getValue());
                // The wsse:Security element is appended before either assertion is known to exist.
                // Both assertions, when present, are added to this one element.
                SOAPHeaderElement securityElement =
                        se.getHeader().addHeaderElement(wsseHeaderName);

                Node elAssertionPS = null;
                // A PS level of 0 means no PS assertion. Otherwise the action picks the
                // AssertionType, and that type is both the cache key and the attribute set used by
                // getAssertionPSElement.
                if (action.getAssertionPSLevel() > 0) {
                    if (action == TLSActions.ACQUISITION_DROITS) {
                        // PS
                        elAssertionPS =
                                getAssertionPSElement(action.getAssertionPSLevel(),
                                        AssertionType.ADR);
                    } else if (action == TLSActions.ECV_DEMANDER_CONTEXT) {
                        // PS
                        elAssertionPS =
                                getAssertionPSElement(action.getAssertionPSLevel(),
                                        AssertionType.ECV);
                    } else if (action == TLSActions.PEM_CONSULTER
                             || action == TLSActions.PEM_RECHERCHER
                             || action == TLSActions.PEM_CREER
                             || action == TLSActions.PEMV2_CREER_PRESCRIPTION
                             || action == TLSActions.PEMV2_CREER
                             || action == TLSActions.PEMV2_RECHERCHER
                             || action == TLSActions.PEMV2_CONSULTER)  {
                        //utilisation d'une assertion PEM pour PEM V1 et V2
                         elAssertionPS =
                                 getAssertionPSElement(action.getAssertionPSLevel(), AssertionType.PEM);
                     } else if (action == TLSActions.IDB
                              || action == TLSActions.CLC
                              || action == TLSActions.ABONNEMENT_PS
                              || action == TLSActions.CONVENTION_PS) {
                    	 // The four AMC-related actions share the TPG assertion type and therefore
                    	 // one cached assertion.
                    	 elAssertionPS =
                                 getAssertionPSElement(action.getAssertionPSLevel(), AssertionType.TPG);
                    } else if (action == TLSActions.AMC_ANNUAIRE) {
                      	 elAssertionPS =  null;
                         
                 	} else {
                        // PS
                        elAssertionPS =
                                getAssertionPSElement(action.getAssertionPSLevel(),
                                        AssertionType.STANDARD);
                    }
                    // The assertion node belongs to another DOM document, so it is deep-imported
                    // into the message's own document before being appended under Security.
                    if (elAssertionPS != null) {
                        securityElement.appendChild(securityElement
                                .getOwnerDocument().importNode(elAssertionPS,
                                        true));
                    }
                }
                
                if (action.getAssertionVitaleLevel() > 0) {
                    // The Vitale resource comes from the "ressourceVitale" context parameter. A
                    // null result (no card serial number and the assertion not mandatory) adds
                    // nothing.
                    Node elAssertionVitale =
                            getAssertionVitale(
                                    action.getAssertionVitaleLevel(), 
                                    action.isAssertionVitaleMandatory(),
                                    CNAMContextHolder.currentContext().getParameters().get("ressourceVitale"));
                    if (elAssertionVitale != null) {
                        securityElement.appendChild(securityElement
                                .getOwnerDocument().importNode(
                                        elAssertionVitale, true));
                    }
                }
            }

            return true;
        } catch (CNAMCoreRuntimeException e) {
            // Runtime exceptions from this module are logged and rethrown unchanged, so their own
            // code (for example CNAM_CORE_011) is kept.
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a SOAPException, is wrapped as CNAM_CORE_010 with the
            // original message.
            logger.error(e.getMessage(), e);
            throw new CNAMCoreRuntimeException("CNAM_CORE_010", e.getMessage());
        }

    }

    /**
     * Returns the DOM node of a PS assertion for the given type and either reuses or replaces the
     * cached one. Level 1 forces a new assertion on every call. Any higher level reuses the cached
     * assertion while its issuer matches the current keystore issuer and it is no older than
     * ASSERTION_PS_DUREE_VIE minutes. A new assertion replaces the cache entry for that type.
     */
    public Node getAssertionPSElement(int assertionPSLevel, AssertionType type) throws CNAMCoreException {
        Long t1 = System.currentTimeMillis();
        // The cache is the map of PS assertions held by the current context, keyed by
        // AssertionType, so each type is reused independently.
        SAMLData assertionPS = CNAMContextHolder.currentContext().getPsAssertions().get(type);
        
        if (assertionPS == null || assertionPSLevel == 1) {
            // Jamais de réutilisation
            logger.debug("Create assertion, current assertion=" + assertionPS + ", assertionLevel="
                    + assertionPSLevel);
            assertionPS = getNewAssertionPS(type);
            CNAMContextHolder.currentContext().getPsAssertions().put(type, assertionPS);
        } else {
            // Vérifier que l'assertion n'est pas trop vieille, et que son
            // émetteur n'a pas changé
            String newIssuer =
                    CLMSecurityContext.get().getKeyStoreInfo()
                    .getIssuer();
            // Reuse window: at 10:50 maxTime is 09:55, so an assertion dated 10:00 is kept. At
            // 10:56 maxTime is 10:01, so the same assertion is older than the limit and is
            // rebuilt.
            DateTime maxTime =
            		new DateTime().minusMinutes(ASSERTION_PS_DUREE_VIE);
            DateTime assertionTime =
            		new DateTime(assertionPS.getAssertionPSDate());
            // A change of issuer (for example a different card or keystore) forces a new assertion
            // even within the time window; StringUtils.equals treats two nulls as equal.
            if (!StringUtils.equals(assertionPS.getAssertionPSIssuer(),
                    newIssuer) || assertionTime.isBefore(maxTime)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Create new assertion, "
                            + "old issuer=" + assertionPS.getAssertionPSIssuer()
                            + " new issuer=" + newIssuer
                            + ", old time=" + assertionTime
                            + ", max time=" + maxTime);
                }
                assertionPS = getNewAssertionPS(type);
                CNAMContextHolder.currentContext().getPsAssertions().put(type, assertionPS);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("reusing old assertion, "
                            + "old issuer=" + assertionPS.getAssertionPSIssuer()
                            + ", new issuer=" + newIssuer
                            + ", old time=" + assertionTime
                            + ", max time=" + maxTime);
                }
            }
        }
        logger.debug("Génération de l'assertion SAML en " + (System.currentTimeMillis() - t1) + " ms");
        return assertionPS.getAssertionPS();
    }

    /**
     * Builds a fresh PS assertion by the route set by the CPS access mode: signed locally
     * (STANDARD), obtained through the direct authentication data (DIRECT) or requested from the
     * daemon (DAEMON). Any other mode raises IllegalArgumentException.
     */
    private SAMLData getNewAssertionPS(AssertionType type) {
        CPSAccessMode authenticationMode =
                CLMSecurityContext.get().getCpsAccessMode();
        switch (authenticationMode) {
        case STANDARD:
            try {
                // STANDARD mode signs the assertion locally with the signature certificate and
                // private key from CryptoLibWrapper.
                X509Certificate signatureCertificate =
                        CryptoLibWrapper.getSignatureCertificate();
                PrivateKey signaturePrivateKey =
                        CryptoLibWrapper.getSignaturePrivateKey();

                Map<String, String> attributes =
                        new HashMap<String, String>();

                Map<String, String> contextParams = CNAMContextHolder.currentContext().getParameters();
                // ADR, PEM, ECV and TPG assertions carry the billing identifier. An empty or
                // missing value or key raises CNAM_CORE_013 before anything is signed.
                if ((type == AssertionType.ADR) || (type == AssertionType.PEM) || (type == AssertionType.ECV) || (type == AssertionType.TPG)) {
                    String idFactvalue = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.value");
                    String idFactCle = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.cle");

                    if (StringUtils.isEmpty(idFactvalue) || StringUtils.isEmpty(idFactCle)) {
                        throw new CNAMCoreRuntimeException("CNAM_CORE_013");
                    }
                    // The identifier is the value followed directly by its key, with no separator:
                    // value "12345678" and key "9" give "123456789".
                    String identifiantFacturation = idFactvalue + idFactCle;
                    attributes.put("identifiantFacturation", identifiantFacturation);
                }

                if (type == AssertionType.ADR) {
                    // For ADR, codeSpecialiteAMO is put even when the parameter is absent, in
                    // which case the map holds null for it.
                    attributes.put("codeSpecialiteAMO",contextParams.get("codeSpecialiteAMO"));
                }

                // The national identifier of the card holder is the subject of the assertion.
                String cpsId = contextParams.get("porteur.caracteristiquesNationales.identifiantNational.value");  
                
                return samlAssertionFactory.createAssertionPS(
                                signatureCertificate, signaturePrivateKey,
                                cpsId, attributes);
            } catch (CryptoLibException e) {
                // Crypto and assertion failures are wrapped with their message used as the
                // exception code.
                throw new CNAMCoreRuntimeException(e.getMessage(), e);
            } catch (AssertionException e) {
                throw new CNAMCoreRuntimeException(e.getMessage(), e);
            }
        case DIRECT:
            // ADR assertions cannot be obtained in DIRECT mode.
            if (type == AssertionType.ADR) {
                throw new UnsupportedOperationException();
            }
            return getNewAssertionPSRemote();
        case DAEMON:
            return getNewAssertionPSFromDaemon(type);
        default:
            throw new IllegalArgumentException(ToStringBuilder.reflectionToString(authenticationMode));
        }
    }

    /**
     * Waits for an assertion produced outside this method. An empty SAMLData is published on the
     * direct authentication data, then polled until its assertion node is set, an error string
     * appears, or 120000 ms (two minutes) pass. The published SAMLData is reset to null on every
     * exit path.
     */
    private SAMLData getNewAssertionPSRemote() {
        SAMLData samlData = new SAMLData();
        CLMSecurityContext.get().getDirectAuthenticationData()
                .setSamlData(samlData);
        long startTime = System.currentTimeMillis();
        Node result = null;
        String error = null;
        while (result == null) {
            long time = System.currentTimeMillis();
            // The timeout is checked before each read, so a result that arrives after two minutes
            // is not taken.
            if (time - startTime > 120000) {
                CLMSecurityContext.get().getDirectAuthenticationData()
                        .setSamlData(null);
                logger.error("timeout atteint lors de la création de l'assertion.");
                throw new CNAMCoreRuntimeException("CNAM_CORE_010",
                        "timeout atteint");
            }
            result = samlData.getAssertionPS();
            error =
                    CLMSecurityContext.get().getDirectAuthenticationData()
                            .getError();
            // The error is read after the result on the same pass, so a non-empty error raises
            // CNAM_CORE_010 even if an assertion arrived too. The error is cleared so it does not
            // affect the next request.
            if (error != null && !"".equals(error)) {
                CLMSecurityContext.get().getDirectAuthenticationData()
                        .setSamlData(null);
                CLMSecurityContext.get().getDirectAuthenticationData()
                        .setError(null);
                logger.error("erreur applet : " + error);
                throw new CNAMCoreRuntimeException("CNAM_CORE_010", error);
            }
        }
        CLMSecurityContext.get().getDirectAuthenticationData()
            .setSamlData(null);
        return samlData;
    }

    /**
     * Asks the daemon for an assertion through an ASSERTION request that names the CPS resource,
     * and deserializes its reply into SAMLData. Security-layer failures are wrapped with their
     * message as the code.
     */
    private SAMLData getNewAssertionPSFromDaemon(AssertionType type) {
        try {
            DaemonInput input = new DaemonInput();
            input.setFunction(DaemonInput.Function.ASSERTION);
            input.setCpsResource(
                    CNAMContextHolder.currentContext().getParameters().get("ressourceCPS"));

            if ((type == AssertionType.ADR) 
                    || (type == AssertionType.PEM) 
                    || (type == AssertionType.ECV)
                    || (type == AssertionType.TPG)) {

                // Attributes go to the daemon as one "name=value" string separated by ";", for
                // example "identifiantFacturation=123456789;codeSpecialiteAMO=01".
                String attributes = "";

                Map<String, String> contextParams = CNAMContextHolder.currentContext().getParameters();
                String idFactvalue = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.value");
                String idFactCle = contextParams.get("porteur.situationExercice.situationFacturation.identifiantFacturation.cle");
                if (StringUtils.isEmpty(idFactvalue) || StringUtils.isEmpty(idFactCle)) {
                    throw new CNAMCoreRuntimeException("CNAM_CORE_013");
                }

                String identifiantFacturation = idFactvalue + idFactCle;
                attributes = "identifiantFacturation=" + identifiantFacturation;

                // Unlike the STANDARD path, codeSpecialiteAMO is added here only when the context
                // holds that key.
                if ((type == AssertionType.ADR) && contextParams.containsKey("codeSpecialiteAMO")) {
                    attributes += ";codeSpecialiteAMO=" + contextParams.get("codeSpecialiteAMO");
                }
                // Only the billing-related types send an argument; the other types send the
                // request with the CPS resource alone.
                input.getArgs().add(attributes);
            }

            AssertionResponse response =
                (AssertionResponse) ResipDaemonClient.callDaemon(input);
            return (SAMLData) ResipDaemonClient.deserializeObject(
                    response.getSamlData(), SAMLData.class);
        } catch (CLMSecurityException e) {
            throw new CNAMCoreRuntimeException(e.getMessage(), e);
        }

    }

    /**
     * Returns the Vitale assertion node, or null when there is no card serial number and the
     * assertion is optional. Level 1 always rebuilds. Higher levels reuse the cached assertion
     * unless the card serial number, the keystore nameId or the age check
     * (ASSERTION_VITALE_DUREE_VIE minutes) shows a change.
     */
    public Node getAssertionVitale(int assertionVitaleLevel, 
            boolean assertionVitaleMandatory, String resourceVitale) {
        try {
            Node assertion;
            CNAMContext context = CNAMContextHolder.currentContext();
            String numSerie = context.getParameters().get("carte.identificationExterne.numSerie");
            assertion = context.getAssertionVitale();
            if (assertion == null || assertionVitaleLevel == 1) {
                assertion = getNewAssertionVitale(assertionVitaleMandatory, numSerie, resourceVitale);
            } else {
                // Vérifier que l'assertion n'est pas trop vieille, et que son
                // émetteur n'a pas changé
                String oldNumSerie =
                        context.getAssertionVitaleNum();
                String oldIssuer =
                        context.getAssertionVitaleIssuer();
                // The Vitale issuer comparison uses the keystore nameId, whereas the PS cache
                // compares getIssuer.
                String newIssuer =
                        CLMSecurityContext.get().getKeyStoreInfo()
                                .getNameId();
                DateTime maxTime =
                		new DateTime().minusMinutes(ASSERTION_VITALE_DUREE_VIE);
                DateTime assertionTime =
                		new DateTime(context.getAssertionVitaleDate());
                // With a 15-minute limit, an assertion dated 10:00 is reused at 10:14 and rebuilt
                // at 10:16. A different card serial number forces a rebuild at any time.
                if (!StringUtils.equals(oldNumSerie, numSerie)
                        || !StringUtils.equals(oldIssuer, newIssuer)
                        || assertionTime.isBefore(maxTime)) {
                    assertion = getNewAssertionVitale(assertionVitaleMandatory, numSerie, resourceVitale);
                }
            }
            return assertion;
        } catch (Exception e) {
            // Every failure, including the CNAM_CORE_012 raised for a missing mandatory serial
            // number, is rewrapped as CNAM_CORE_011 that carries the original message.
            logger.error(e.getMessage(), e);
            throw new CNAMCoreRuntimeException("CNAM_CORE_011", e.getMessage());
        }
    }

    /**
     * Création d'une nouvelle assertion VITALE.
     * @param assertionVitaleMandatory si true, déclenche une erreur si le numéro de série est absent
     * @param numSerie le numéro de série de la carte vitale
     * @param resourceVitale la ressource
     * @return l'assertion vitale
     * @throws AssertionException exception
     */
    private Node getNewAssertionVitale(boolean assertionVitaleMandatory, String numSerie, String resourceVitale)
            throws AssertionException {
        CNAMContext context = CNAMContextHolder.currentContext();
        // The sign flag is true only when the profession code of the PS in the CPS session is 21,
        // 38 or 39. A missing session, PS information or code gives false.
        boolean sign =
                context.getCpsSessionInfo() != null
                        && context.getCpsSessionInfo().getInfosPS() != null
                        && context.getCpsSessionInfo().getInfosPS()
                                .getCodeProfessionPS() != null
                       && (context.getCpsSessionInfo().getInfosPS()
                                .getCodeProfessionPS().intValue() == 21
                        || context.getCpsSessionInfo().getInfosPS()
                                .getCodeProfessionPS().intValue() == 38 || context
                        .getCpsSessionInfo().getInfosPS()
                        .getCodeProfessionPS().intValue() == 39);
        Node assertion = null;
        // Without a serial number, no assertion is made and the cached one is left as it was. The
        // call fails only when the action marks the Vitale assertion as mandatory.
        if (StringUtils.isEmpty(numSerie)) {
            if (assertionVitaleMandatory) {
                // Une assertion VITALE est obligatoire pour ce service
                throw new CNAMCoreRuntimeException("CNAM_CORE_012");
            }
        } else {
            // The date is taken before the assertion is built, and it is this date that later
            // reuse checks measure against.
            XMLGregorianCalendar assertionVitaleDate =
                    DateUtils.INSTANCE.currentXMLDateUTC();
            CPSKeyStoreInfo keyStoreInfo =
                    CLMSecurityContext.get().getKeyStoreInfo();
            assertion = samlAssertionFactory.createAssertionVitale(
                    keyStoreInfo.getNameId(), numSerie, sign, resourceVitale);
            // The assertion, issuer, serial number and date are stored together so that
            // getAssertionVitale can decide on reuse next time.
            CNAMContextHolder.currentContext().setAssertionVitale(assertion);
            CNAMContextHolder.currentContext().setAssertionVitaleIssuer(
                            keyStoreInfo.getNameId());
            CNAMContextHolder.currentContext().setAssertionVitaleNum(
                            numSerie);
            CNAMContextHolder.currentContext().setAssertionVitaleDate(
                            assertionVitaleDate.toGregorianCalendar());
        }
        return assertion;
    }

    @Override
    public Set<QName> getHeaders() {
        // Returns null, so the handler declares no header names of its own to the JAX-WS runtime.
        return null;
    }

    @Override
    public void close(MessageContext context) {
    }

    /**
     * Logs a faulting message in full, prefixed with its direction. SOAP and I/O errors during
     * logging are ignored, and true lets fault processing continue.
     */
    @Override
    public boolean handleFault(SOAPMessageContext context) {
        try {
            ByteArrayOutputStream bout =
                    new ByteArrayOutputStream();

            Boolean outboundProperty =
                    (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            if (outboundProperty) {
                bout.write("Outgoing message from web service provider:"
                        .getBytes());
            } else {
                bout.write("Incoming message to web service provider:"
                        .getBytes());
            }

            SOAPMessage message = context.getMessage();

            // The whole SOAP message is serialized after the prefix into the same buffer, so the
            // log entry holds both.
            message.writeTo(bout);
            logger.error(bout.toString());
        } catch (SOAPException e) {
        } catch (IOException e) {
        }

        return true;
    }
}
