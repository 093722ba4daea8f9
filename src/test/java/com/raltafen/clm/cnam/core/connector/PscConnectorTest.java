/*
 * Tests the connector for the PSC access mode against a local PSC proxy started once for the
 * class. init sends the PS data and the claims of the psc.token JWT to the proxy and keeps the
 * returned token, a date and a Base64 PKCS12 client certificate in the context. The first test
 * proves that this certificate is the one the SSL context from SSLContextManager presents. Other
 * tests cover token and proxy failures, recovery after a connection error and the choice of
 * assertion issuer.
 */
package com.raltafen.clm.cnam.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.util.SSLContextManager;
import com.raltafen.clm.cnam.core.impl.CallFixture;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.psc.PscProxyStandIn;

class PscConnectorTest {

    /**
     * Shared by all tests; it is started before the first and closed after the last.
     */
    private static PscProxyStandIn proxy;

    private CNAMContext context;

    private Connector connector;

    @BeforeAll
    static void start() throws Exception {
        proxy = PscProxyStandIn.start();
    }

    @AfterAll
    static void stop() {
        proxy.close();
    }

    @BeforeEach
    void init() {
        context = CallFixture.reset();
        context.getSecurityContext().setCpsAccessModeFromName("PSC");
        // With profession 10 and these exercise codes init succeeds; pscInitFailures switches to
        // profession 99 to reach a missing mandatory parameter.
        context.getParameters().putAll(Map.of("psc.proxy.url", proxy.url(), "psc.token", token(CallFixture.PS, "lps"),
                "cnam.client.ps", CallFixture.PS, "cps.profession.ps", "10", "codeModeExercice", "0",
                "secteurActivite", "SA07"));
        connector = Connector.get(context);
    }

    @AfterEach
    void reset() {
        CallFixture.reset();
    }

    /**
     * Builds an HS256 JWT with only national_id and client_id and no subject, so a subject read
     * after init comes from another token.
     */
    private static String token(String nationalId, String clientId) {
        return JWT.create().withClaim("national_id", nationalId).withClaim("client_id", clientId).sign(Algorithm.HMAC256("test"));
    }

    /**
     * Error code of an init that must throw a CNAMException.
     */
    private String failure() {
        return assertThrows(CNAMException.class, () -> connector.init(context)).getErrorCode();
    }

    @Test
    void pscInitKeepsTheTokenAndACertificateThatTheSslContextOffers(@TempDir Path dir) throws Exception {
        connector.init(context);
        // JWT.decode reads the claims without checking the signature; the subject of the token
        // kept by init is the PS.
        assertEquals(CallFixture.PS, JWT.decode(context.getCnamToken()).getSubject());
        assertNotNull(context.getCnamDate());
        assertEquals(CallFixture.PS, context.getCpsSessionInfo().getInfosPS().getIdNatPS());

        // a server that trusts only the PSC certificate and requires client authentication
        char[] password = context.getCertificatePassword().toCharArray();
        // The same PKCS12 store, opened with getCertificatePassword, gives the server both its key
        // and its only trusted certificate.
        byte[] store = Base64.getDecoder().decode(context.getCertificate());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(store), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        // The server presents and trusts the same certificate, and setNeedClientAuth below makes
        // the handshake fail unless the client presents it too.
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // the client trusts the server through the trust store parameters
        Path trustStore = Files.write(dir.resolve("trust.p12"), store);
        // The client's trust store parameters point at that same store, so it accepts the server's
        // certificate.
        context.getParameters().put("javax.net.ssl.trustStore", trustStore.toString());
        context.getParameters().put("javax.net.ssl.trustStorePassword", context.getCertificatePassword());

        // The client context is built from the test context, which holds the PSC certificate and
        // the trust store parameters.
        SSLContext clientContext = SSLContextManager.createSSLContext(null, context);
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setNeedClientAuth(true);
            // accept blocks until the client below connects, so it runs on another thread; writing
            // one byte completes the handshake before the peer certificate is read.
            CompletableFuture<Certificate> peer = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.getOutputStream().write(1);
                    return socket.getSession().getPeerCertificates()[0];
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory()
                    .createSocket(server.getInetAddress(), server.getLocalPort())) {
                // Reading the byte completes the client side of the handshake.
                assertEquals(1, socket.getInputStream().read());
            }
            // The certificate the server received must be the store's first entry; the wait is
            // capped at ten seconds.
            assertEquals(keyStore.getCertificate(keyStore.aliases().nextElement()), peer.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void pscInitFailures() {
        // a PSC token for another PS is refused before any call (the URL answers nothing)
        context.getParameters().put("psc.proxy.url", "http://127.0.0.1:1/psc");
        // Port 1 would fail to connect and give PSC_SERVICE_ERROR, so CNAM_TECHNICAL_ERROR shows
        // the token is refused before any call.
        context.getParameters().put("psc.token", token("899700000002", "lps"));
        assertEquals("CNAM_TECHNICAL_ERROR", failure());
        // so is a token without the national_id claim
        context.getParameters().put("psc.token", JWT.create().withClaim("client_id", "lps").sign(Algorithm.HMAC256("test")));
        assertEquals("CNAM_TECHNICAL_ERROR", failure());

        // the body carries the token's claims: a token without client_id sends "null" and is refused
        context.getParameters().put("psc.proxy.url", proxy.url());
        context.getParameters().put("psc.token", JWT.create().withClaim("national_id", CallFixture.PS).sign(Algorithm.HMAC256("test")));
        // Unlike the two refusals above, this one comes from the proxy, which the URL now reaches.
        assertEquals("PSC_SERVICE_FORBIDDEN", failure());

        context.getParameters().put("psc.token", token(CallFixture.PS, "lps"));
        // An unknown path on the proxy gives PSC_SERVICE_ERROR, with the HTTP status 404 in the
        // message.
        context.getParameters().put("psc.proxy.url", proxy.url() + "/unknown");
        CNAMException e = assertThrows(CNAMException.class, () -> connector.init(context));
        assertEquals("PSC_SERVICE_ERROR", e.getErrorCode());
        assertTrue(e.getMessage().contains("404"));

        // With profession 99 and a genre of activity, init requires codeRole, which the parameters
        // never set, and fails with CNAM_MISSING_MANDATORY_PARAM.
        context.getParameters().put("cps.profession.ps", "99");
        context.getParameters().put("codeGenreActivite", "1");
        e = assertThrows(CNAMException.class, () -> connector.init(context));
        assertEquals("CNAM_MISSING_MANDATORY_PARAM", e.getErrorCode());
        assertTrue(e.getMessage().contains("codeRole"));
    }

    @Test
    void pscConnectionFailureDoesNotBreakTheNextInit() throws Exception {
        // The first init fails to connect; the second, on the same connector and context, must
        // still obtain a token.
        context.getParameters().put("psc.proxy.url", "http://127.0.0.1:1/psc");
        assertEquals("PSC_SERVICE_ERROR", failure());
        // the proxy is reachable again: the same thread must get its token
        context.getParameters().put("psc.proxy.url", proxy.url());
        connector.init(context);
        assertNotNull(context.getCnamToken());
    }

    @Test
    void pscAssertionIssuerIsTheLpsInstanceThenTheLpsId() throws Exception {
        // contexteLPS.LPS.instance takes priority over contexteLPS.lps.id as issuer, and the id is
        // used once the instance is removed; no init runs here.
        context.getParameters().put("contexteLPS.LPS.instance", "INSTANCE");
        context.getParameters().put("contexteLPS.lps.id", "LPS-ID");
        assertEquals("INSTANCE", ConnectorFixture.text(connector.getAssertion(Map.of(), context), "Issuer"));
        context.getParameters().remove("contexteLPS.LPS.instance");
        // NameID is the client PS even though init never ran.
        var assertion = connector.getAssertion(Map.of("a", "b"), context);
        assertEquals("LPS-ID", ConnectorFixture.text(assertion, "Issuer"));
        assertEquals(CallFixture.PS, ConnectorFixture.text(assertion, "NameID"));
    }
}
