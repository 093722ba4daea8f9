/*
 * Obtains the API token and certificate for a health professional from a remote proxy, using a
 * bearer token. init validates the parameters, reads claims from the token and checks its national
 * id against the context. It then posts clientId, national id and a session public key to the
 * proxy's /getCnamApiToken endpoint. The JSON reply becomes a CnamApiResponse, and consume stores
 * its token, a timestamp, the certificate and the decrypted certificate password in the context.
 * One SecureSession, taken in init, serves both the request and the decryption. check does
 * nothing, and getAssertion builds a PSC assertion from context parameters without any certificate
 * or key.
 */
package com.raltafen.clm.cnam.core.connector;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.util.CPSCardMapper;
import com.raltafen.clm.cnam.core.util.Validator;
import com.raltafen.clm.cryptolib.util.tls.HTTPProxyInitializer;
import com.raltafen.clm.regulatory.model.psc.response.CnamApiResponse;
import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.SecureSession;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.PSAssertionFactory;
import com.raltafen.clm.tools.assertion.model.SAMLData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Log4j2
public class PscConnector implements Connector {

  static final String CONTENT_TYPE = "Content-Type";

  /**
   * Request body filled by prepareHttpRequest through positional %s placeholders, in the order
   * clientId, nationalId, publicKey; for example clientId "c1" gives "clientId" : "c1".
   */
  static final String BODY_TEMPLATE = """
      {
         "clientId" : "%s",
         "nationalId" : "%s",
         "publicKey" : "%s"
      }
      """;

  /**
   * Profession code for which validatePscParameters also requires codeRole and codeGenreActivite.
   */
  public static final String CODE_PROFESSION_UNKNOWN = "99";

  @Override
  public void init(CNAMContext context) throws CNAMException {
    log.debug("init PscConnector");
    // Runs first, so a missing psc.token or psc.proxy.url fails before any token parsing or
    // network call.
    validatePscParameters(context.getParameters());

    String token = context.getParameters().get("psc.token");
    String pscBaseURL = context.getParameters().get("psc.proxy.url");
    String idNatPs = context.getPsIdNat();
    log.debug("PscConnector : get SecureSession from pool");
    // This one session goes to authenticate, which sends its public key, and to consume, which
    // decrypts the returned certificate password with it, so both steps must receive the same
    // object.
    SecureSession session = SecureSession.getSession();
    TokenData data = getDataFromToken(token);
    // StringUtils.equals is null-safe: a token with no national_id claim passes only when the
    // context id is also null. Any other mismatch stops init before the network call.
    if (!StringUtils.equals(data.nationalId, idNatPs)) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "idNat in token doesn't match idNat in context");
    }

    CnamApiResponse response = authenticate(pscBaseURL, token, data, session);
    consume(response, context, session);
  }

  @Override
  public void check(CNAMContext context, boolean checkVitale) throws CNAMException {
    // nothing to do
  }

  @Override
  public SAMLData getAssertion(Map<String, String> params, CNAMContext context) throws CNAMException {
    log.debug("generate unsigned psc assertion");
    try {
      // Issuer lookup tries the lower-case key, then the upper-case one. If both are blank it
      // falls back to the lps.id pair in the same order; for example, only contexteLPS.LPS.id =
      // "X" gives issuer "X".
      String issuerID = StringUtils.defaultIfBlank(context.getParameters().get("contexteLPS.lps.instance"),
          context.getParameters().get("contexteLPS.LPS.instance"));

      if (StringUtils.isBlank(issuerID)) {
        issuerID = StringUtils.defaultIfBlank(context.getParameters().get("contexteLPS.lps.id"),
            context.getParameters().get("contexteLPS.LPS.id"));
      }

      var factory = new PSAssertionFactory();
      // No certificate or private key is passed here; on failure the factory's code and message
      // are carried into the thrown exception as detail.
      return factory.createPSCAssertion(issuerID, context.getPsIdNat(), params);
    } catch (AssertionException e) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "erreur de création de l'assertion")
          .withDetailCode(e.getCode())
          .withDetailLabel(e.getMessage());
    }
  }


  private void consume(CnamApiResponse response, CNAMContext context, SecureSession session) throws CNAMException {
    try {
      context.setCnamToken(response.getCnamApiToken());
      // Timestamp of when the token was obtained, set together with the token itself.
      context.setCnamDate(new Date());

      // save certificate and certificate password
      context.setCertificate(response.getCertificate());
      context.setCertificatePassword(session.decrypt(response.getCertificatePw()));

      // info CPS
      context.setCpsSessionInfo(CPSCardMapper.fill(context));
    } catch (CLMSecurityException e) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e, "Erreur de déchiffrement du mot de passe du certificat");
    }
  }

  /**
   * Reads four string claims from the JWT; any exception while decoding or reading them, such as a
   * malformed token, becomes a "Token PSC invalide" technical error.
   */
  private TokenData getDataFromToken(String token) throws CNAMException {
    try {
      DecodedJWT parsedToken = JWT.decode(token);
      String correlationId = parsedToken.getClaim("correlation_id").asString();
      String sessionState = parsedToken.getClaim("session_state").asString();
      String clientId = parsedToken.getClaim("client_id").asString();
      String idNat = parsedToken.getClaim("national_id").asString();

      return new TokenData(clientId, idNat, correlationId, sessionState);
    } catch (Exception e) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e, "Token PSC invalide");
    }
  }

  private CnamApiResponse authenticate(String baseUrl, String token, TokenData data, SecureSession session) throws CNAMException {
    try {
      String serviceUrl = baseUrl + "/getCnamApiToken";
      log.info("call proxy-esante:getAuthorization with serviceURL : {}, clientId : {}, idNat : {}, correlationId : {}, sessionState : {}",
          serviceUrl, data.clientId(), data.nationalId(), data.correlationId(), data.sessionState());
      // Process psc web service
      HttpRequest request = prepareHttpRequest(serviceUrl, token, data.clientId(), data.nationalId(), session.getPublicKey());
      // Uses the JVM default SSL context; a NoSuchAlgorithmException from getDefault and a JSON
      // mapping error each turn into their own technical error.
      String cnamContent = executeRequest(SSLContext.getDefault(), request);
      // the response holds the CNAM API token, so its content is not logged
      log.trace("CnamApiResponse received");

      return new ObjectMapper().readValue(cnamContent, CnamApiResponse.class);
    } catch (NoSuchAlgorithmException e) {
      log.error("Failed to unmarshall CnamTokenInfo : {}", e.getMessage());
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e, "Token Cnam invalide");
    } catch (JsonProcessingException e) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e, "Erreur parse reponse psc cnam");
    }
  }

  /**
   * Builds a client for each call and closes it through try-with-resources. A 403 maps to
   * PSC_SERVICE_FORBIDDEN and any other non-200 status maps to PSC_SERVICE_ERROR with the code
   * (500 gives "HttpStatus 500"); only a 200 body is returned.
   */
  private String executeRequest(SSLContext sslContext, HttpRequest request) throws CNAMException {
    HttpClient.Builder httpBuilder = prepareClientBuilder(sslContext, request);
    HttpResponse<String> response;
    try (var httpClient = httpBuilder.build()) {
      response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

      if (HttpURLConnection.HTTP_FORBIDDEN == response.statusCode()) {
        throw new CNAMCoreException("PSC_SERVICE_FORBIDDEN");
      }

      if (response.statusCode() != HttpURLConnection.HTTP_OK) {
        throw new CNAMCoreException("PSC_SERVICE_ERROR", String.format("HttpStatus %d", response.statusCode()));
      }

      return response.body();
    } catch (IOException | InterruptedException e) {
      log.error("Failed to connect to Cnam Authorization Server : {}", e.getMessage());
      // Only an interruption is handed back to the thread: a connection failure must not
      // interrupt the caller's next request.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new CNAMCoreException("PSC_SERVICE_ERROR", e, "Erreur de connexion au serveur d'autorisation");
    }
  }

  private HttpClient.Builder prepareClientBuilder(SSLContext sslContext, HttpRequest request) {
    HTTPProxyInitializer proxyInitializer = HTTPProxyInitializer.getInstance();
    Proxy proxy = proxyInitializer.getHTTPSProxy();

    if (request.uri().getHost().equalsIgnoreCase("127.0.0.1") || request.uri().getHost().equalsIgnoreCase("localhost")) {
      proxy = Proxy.NO_PROXY;
    }

    log.debug("using proxy : {}", Proxy.Type.DIRECT.equals(proxy.type()) ? "no" : proxy.address().toString());

    // NO_PROXY maps to the builder's direct-connection selector; otherwise the proxy address is
    // cast to InetSocketAddress to build a fixed selector.
    var proxySelector = Proxy.NO_PROXY.equals(proxy) ? HttpClient.Builder.NO_PROXY : ProxySelector.of((InetSocketAddress) proxy.address());

    // Only the connection has a 30-second limit; the builder sets no timeout for the response
    // itself.
    return HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .sslContext(sslContext)
        .proxy(proxySelector);
  }

  private HttpRequest prepareHttpRequest(String url, String token, String clientId, String nationalId, String publicKey) {
    String payload = BODY_TEMPLATE.formatted(clientId, nationalId, publicKey);
    // The PSC token travels as a Bearer Authorization header, alongside the JSON body built from
    // the template.
    return HttpRequest.newBuilder()
        .uri(URI.create(url))
        .header(CONTENT_TYPE, "application/json")
        .header("Authorization", "Bearer " + token)
        .POST(HttpRequest.BodyPublishers.ofString(payload))
        .build();
  }

  /**
   * Checks each listed key through Validator; a null or empty map fails first with "empty
   * parameters".
   */
  private static void validatePscParameters(Map<String, String> params) throws CNAMException {
    if (MapUtils.isEmpty(params)) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", "empty parameters");
    }
    Validator.validateParameter(params, "psc.token");
    Validator.validateParameter(params, "psc.proxy.url");
    Validator.validateParameter(params, "cnam.client.ps");
    // Identification profession de santé
    Validator.validateParameter(params, "cps.profession.ps");
    // Mode d’exercice
    Validator.validateParameter(params, "codeModeExercice");
    // Only profession "99" needs these two extra keys; other professions skip them.
    if (CODE_PROFESSION_UNKNOWN.equals(params.get("cps.profession.ps"))) {
      Validator.validateParameter(params, "codeRole");
      Validator.validateParameter(params, "codeGenreActivite");
    }
    // Category d’EDS (etablissemnt de soins)
    Validator.validateParameter(params, "secteurActivite");
  }

  /**
   * Claims read from the PSC token; clientId and nationalId go into the request body, and the
   * other two appear only in the log line.
   */
  private record TokenData(String clientId, String nationalId, String correlationId, String sessionState) {
  }
}
