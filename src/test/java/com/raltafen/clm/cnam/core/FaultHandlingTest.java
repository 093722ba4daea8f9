package com.raltafen.clm.cnam.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cnam.core.impl.CNAMFactoryImpl;
import com.raltafen.clm.cnam.core.impl.CallFixture;
import com.raltafen.clm.cnam.core.impl.ErrorHandler;
import com.raltafen.clm.cnam.core.impl.SAMLMessageHandler;
import com.raltafen.clm.cnam.core.impl.TLSActions;

import example.SecuredCallExample.AgentException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import standin.cnam.CnamService;
import standin.cnam.CnamServiceStandIn;

class FaultHandlingTest {

    private static CnamServiceStandIn service;

    @BeforeAll
    static void start() throws Exception {
        // Started once for all tests and closed after them, so every test calls the same url.
        service = CnamServiceStandIn.start();
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @BeforeEach
    @AfterEach
    void reset() {
        // Resetting both before and after keeps one test's parameters and context out of the next.
        CallFixture.reset();
    }

    @Test
    void agentFaultCarriesTheSubcodeDetailAndLogs() {
        // Without the Vitale serial no Vitale assertion is sent and the service answers with
        // ASSERTION_VITALE_ABSENTE; the code must land in the context as well as the exception,
        // logIn must hold the response with the fault and logOut the request naming LireMT.
        CallFixture.parameters("STANDARD").remove("carte.identificationExterne.numSerie");
        AgentException e = assertThrows(AgentException.class,
                () -> CallFixture.agent().call(service.url(), TLSActions.INFO_MT, p -> p.lireMT("mt")));
        assertEquals("ASSERTION_VITALE_ABSENTE", CNAMContextHolder.currentContext().getErrorCode());
        assertEquals("ASSERTION_VITALE_ABSENTE", e.getErrorCode());
        assertEquals("SEC_003", e.getDetailCode());
        assertEquals("Assertion Vitale absente", e.getDetailLabel());
        assertTrue(e.getLogIn().contains("siram:ASSERTION_VITALE_ABSENTE"), e.getLogIn());
        assertTrue(e.getLogOut().contains("urn:MT:3.0.0:LireMT"), e.getLogOut());
    }

    @Test
    void coreExceptionsKeepTheBundleLabel() {
        // through the agent (ExceptionHandler): its default code, the label of checkPS's CNAM_CORE_003
        CallFixture.parameters("STANDARD").put("cnam.client.ps", "899700000009");
        // A connected PS other than the card holder fails in the check before the operation;
        // ExceptionHandler gives the exception its default code but keeps the bundle label, with
        // both PS numbers put in, as the message.
        AgentException e = assertThrows(AgentException.class, () -> CallFixture.agent().call(service.url(),
                TLSActions.GET_VERSIONS_REFERENTIEL, p -> p.getVersionsReferentiel("v")));
        // The label uses a typographic apostrophe, so a straight quote here would not match.
        String label = "Le PS connecté (899700000009) n’est pas le porteur de la CPS (" + CallFixture.PS + ")";
        assertEquals("CNAM_CORE_000", e.getErrorCode());
        assertEquals(label, e.getMessage());
        // ErrorHelper keeps the code of a CNAMException
        CNAMCoreException core = new CNAMCoreException("CNAM_CORE_003", "899700000009", CallFixture.PS);
        // Given a CNAMException, ErrorHelper keeps its code CNAM_CORE_003 instead of the default,
        // and its message need only contain the label.
        AgentException helped = ErrorHelper.handleException(core, "CNAM_CORE_000", AgentException.class);
        assertEquals("CNAM_CORE_003", helped.getErrorCode());
        assertTrue(helped.getMessage().contains(label), helped.getMessage());
    }

    @Test
    void faultDetailIsReadFromItsFirstElement() throws Exception {
        // an indented detail whose entry has a code but no severite
        SOAPFault fault = SOAPFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL)
                .createFault("Assertion Vitale absente", SOAPConstants.SOAP_SENDER_FAULT);
        fault.appendFaultSubcode(new QName("urn:siram", "ASSERTION_VITALE_ABSENTE"));
        Detail detail = fault.addDetail();
        // This whitespace text node comes before the entry, so the detail's first child is not an
        // element and the reader must skip ahead to the first element to find the code.
        detail.addTextNode("\n  ");
        detail.addDetailEntry(new QName("urn:siram", "Erreur")).addAttribute(new QName("code"), "SEC_003")
                .addTextNode("Assertion Vitale absente");
        // The SOAPFaultException is built on the SAAJ fault, with a CXF SoapFault carrying the
        // same subcode and detail as its cause, so both forms of the fault are present.
        SOAPFaultException raw = new SOAPFaultException(fault);
        SoapFault cause = new SoapFault("Assertion Vitale absente", SoapFault.FAULT_CODE_CLIENT);
        cause.setSubCode(new QName("urn:siram", "ASSERTION_VITALE_ABSENTE"));
        cause.setDetail(detail);
        raw.initCause(cause);

        AgentException helped = ErrorHelper.handleException(raw, "CNAM_CORE_000", AgentException.class);
        assertEquals("ASSERTION_VITALE_ABSENTE", helped.getErrorCode());
        assertEquals("SEC_003", helped.getDetailCode());
        assertEquals("Assertion Vitale absente", helped.getDetailLabel());
        // ExceptionHandler reads the label only with a severite
        AgentException handled = assertThrows(AgentException.class, () -> new ExceptionHandler<>(AgentException.class,
                CNAMContextHolder.currentContext(), "CNAM_CORE_000").handleException(raw));
        // The detail code is still read from the same first element.
        assertEquals("SEC_003", handled.getDetailCode());
        assertNull(handled.getDetailLabel());
    }

    @Test
    void errorHandlerReadsFaultsOnSeveralThreadsAtOnce() throws Exception {
        // One handler instance serves four threads; HTTP mode is on so each thread, bound to its
        // own session, gets its own context to receive the error code.
        ErrorHandler handler = new ErrorHandler();
        new CNAMContextHolder().setHttpClient(true);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> codes = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                String code = "ERR_" + t;
                codes.add(threads.submit(() -> {
                    CNAMContextHolder.setThreadLocalHttpSession(ContextTest.session(code));
                    for (int i = 0; i < 300; i++) {
                        // Clearing the code before each message stops a value left from the last
                        // round from passing the check.
                        CNAMContextHolder.currentContext().setErrorCode(null);
                        SoapMessage message = new SoapMessage(new MessageImpl());
                        // A SOAP 1.2 fault with subcode siram:ERR_t; the check below requires
                        // ERR_t, without the prefix, in this thread's own context.
                        message.setContent(InputStream.class, new ByteArrayInputStream(("<Envelope xmlns=\"http://www.w3.org/2003/05/soap-envelope\">"
                                + "<Body><Fault><Code><Value>Sender</Value><Subcode><Value>siram:" + code
                                + "</Value></Subcode></Code></Fault></Body></Envelope>").getBytes(StandardCharsets.UTF_8)));
                        handler.handleMessage(message);
                        if (!code.equals(CNAMContextHolder.currentContext().getErrorCode())) {
                            // Returning the round number instead of throwing lets the assertion
                            // below show where a code went missing or came from another thread.
                            return "lost at " + i;
                        }
                    }
                    return code;
                }));
            }
            for (int t = 0; t < 4; t++) {
                // A 30-second bound per thread keeps a hang from stalling the run.
                assertEquals("ERR_" + t, codes.get(t).get(30, TimeUnit.SECONDS));
            }
        } finally {
            // Pool threads keep their thread-local sessions, so the pool is shut down and HTTP
            // mode turned off even when an assertion fails.
            threads.shutdownNow();
            new CNAMContextHolder().setHttpClient(false);
        }
    }

    @Test
    void cxfClientFactoryProxyKeepsLogsAndFaultForErrorHelper() throws Exception {
        ApplicationContext spring = CNAMFactoryImpl.getApplicationContext();
        CNAMContext context = CNAMContextHolder.currentContext();
        CPSListenerAndTLSManager manager = spring.getBean("cnam-core.cpsTlsManager", CPSListenerAndTLSManager.class);
        Map<String, String> parameters = CallFixture.parameters("STANDARD");
        parameters.remove("carte.identificationExterne.numSerie");
        // The manager is set up from the parameters, minus the Vitale serial, before the port
        // exists, so the later LireMT call carries no Vitale assertion.
        manager.init(parameters, context);
        manager.initPSParams(context);

        // The port is built by hand with the SOAP 1.2 binding and then given CxfClientFactory's
        // setup and interceptors, WS-Addressing and the SAML handler, so these parts are tested
        // without the agent.
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setBindingId("http://schemas.xmlsoap.org/wsdl/soap12/");
        factory.setServiceClass(CnamService.class);
        factory.setAddress(service.url());
        CnamService port = (CnamService) factory.create();
        CxfClientFactory cxfClientFactory = spring.getBean(CxfClientFactory.class);
        cxfClientFactory.addMapInterceptors(cxfClientFactory.setupCxfClient(port));
        BindingProvider provider = (BindingProvider) port;
        provider.getRequestContext().put("org.apache.cxf.ws.addressing.using", Boolean.TRUE);
        provider.getBinding().setHandlerChain(List.of(new SAMLMessageHandler()));

        // The successful call must leave the response in logIn, the request with its action in
        // logOut, and no error code.
        String answer = port.getVersionsReferentiel("v");
        assertEquals(CallFixture.PS, CallFixture.fields(answer).get("ps"));
        assertTrue(context.getLogIn().contains(answer), context.getLogIn());
        assertTrue(context.getLogOut().contains("urn:aat:4.1.0:GetVersionsReferentiel"), context.getLogOut());
        assertNull(context.getErrorCode());

        // The proxy throws the raw SOAPFaultException, yet the error code is already in the
        // context; ErrorHelper then builds the agent exception with the fault detail and the logs
        // of this failed call.
        SOAPFaultException raw = assertThrows(SOAPFaultException.class, () -> port.lireMT("mt"));
        assertEquals("ASSERTION_VITALE_ABSENTE", context.getErrorCode());
        AgentException e = ErrorHelper.handleException(raw, "CNAM_CORE_000", AgentException.class);
        assertEquals("ASSERTION_VITALE_ABSENTE", e.getErrorCode());
        assertEquals("SEC_003", e.getDetailCode());
        assertEquals("Assertion Vitale absente", e.getDetailLabel());
        assertTrue(e.getLogIn().contains("siram:ASSERTION_VITALE_ABSENTE"), e.getLogIn());
        assertTrue(e.getLogOut().contains("urn:MT:3.0.0:LireMT"), e.getLogOut());
    }
}
