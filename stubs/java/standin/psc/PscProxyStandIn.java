/** Stand-in (stubs/) for the PSC token proxy: an HTTP server on 127.0.0.1. */
package standin.psc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltafen.clm.regulatory.model.psc.response.CnamApiResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in (stubs/) for the PSC token proxy, on 127.0.0.1 with a free port:
 * {@code POST <url>/getCnamApiToken} with the PSC token as Bearer and the JSON body of
 * PscConnector. 403 when the token's national_id or client_id differs from the body; otherwise a
 * CNAM API token it makes, a Base64 PKCS#12 key store holding a client certificate for that
 * national id, and the key store password encrypted with the body's public key.
 */
public final class PscProxyStandIn implements AutoCloseable {

    /** Same transformation as SecureSession.decrypt. */
    static final String CIPHER = "RSA/ECB/PKCS1Padding";

    private final HttpServer server;
    private final Algorithm tokenAlgorithm = Algorithm.HMAC256(UUID.randomUUID().toString());

    private PscProxyStandIn(HttpServer server) {
        this.server = server;
    }

    public static PscProxyStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        PscProxyStandIn standIn = new PscProxyStandIn(server);
        server.createContext("/psc/getCnamApiToken", standIn::handle);
        server.start();
        return standIn;
    }

    /** Base URL for psc.proxy.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/psc";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try (InputStream in = exchange.getRequestBody()) {
            JsonNode request = new ObjectMapper().readTree(in);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            DecodedJWT pscToken = JWT.decode(authorization.substring("Bearer ".length()));
            String nationalId = request.path("nationalId").asText();
            String clientId = request.path("clientId").asText();
            if (!nationalId.equals(pscToken.getClaim("national_id").asString())
                    || !clientId.equals(pscToken.getClaim("client_id").asString())) {
                status = 403;
            } else {
                body = new ObjectMapper().writeValueAsString(respond(nationalId, clientId, request.path("publicKey").asText()));
                status = 200;
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private CnamApiResponse respond(String nationalId, String clientId, String publicKey) throws Exception {
        String password = UUID.randomUUID().toString();
        CnamApiResponse response = new CnamApiResponse();
        response.setCnamApiToken(JWT.create().withSubject(nationalId).withClaim("client_id", clientId)
                .withExpiresAt(Instant.now().plus(1, ChronoUnit.HOURS)).sign(tokenAlgorithm));
        response.setCertificate(Base64.getEncoder().encodeToString(keyStore(nationalId, password.toCharArray())));
        PublicKey sessionKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
        response.setCertificatePw(Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))));
        return response;
    }

    /**
     * A PKCS#12 key store with a client key and a certificate whose CN is the national id.
     */
    private static byte[] keyStore(String nationalId, char[] password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + nationalId + ",O=Stand-in PSC,C=FR");
        Instant now = Instant.now();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(365, ChronoUnit.DAYS)), subject, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", keyPair.getPrivate(), password, new X509Certificate[] { certificate });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password);
        return out.toByteArray();
    }
}
