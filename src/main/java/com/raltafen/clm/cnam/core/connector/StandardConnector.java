/*
 * Works with a physical CPS card through static CryptoLibWrapper calls. init points the library at
 * a card by national id or resource name, applies an optional PIN, and stores card info and
 * keystore info. check confirms the card is still valid and still matches the configured
 * professional, falling back to reset otherwise. reset marks the security context uninitialized,
 * clears cached assertions and reloads card info. getAssertion signs an assertion with the card's
 * signature certificate and private key.
 */
package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CheckResult;
import com.raltafen.clm.cryptolib.util.CPSKeyStoreInfoReader;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.PSAssertionFactory;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Gestion souscription psi standard via une carte CPS.
 * Connexion à la CPS puis génération d'assertion.
 */
@Slf4j
public class StandardConnector implements Connector {

  @Override
  public void init(CNAMContext context) throws CNAMException {
    try {
      String ressourceCps = context.getParameters().get("ressourceCPS");
      // A national id from the parameters takes precedence over ressourceCPS here; check uses the
      // opposite order and prefers the resource when both are set.
      String idnatFromParameters = getIdnatFromParameters(context.getParameters());
      if (StringUtils.isNotBlank(idnatFromParameters)) {
        CryptoLibWrapper.setIdNat(idnatFromParameters);
      } else if (StringUtils.isNotBlank(ressourceCps)) {
        CryptoLibWrapper.withResource(ressourceCps);
      }

      // code pin
      String pinCode = context.getParameters().get("cps.pin.code");
      // When a PIN is given, it is set together with DISPLAY_NO_ERRORS mode; a blank PIN skips
      // both calls.
      if (StringUtils.isNotBlank(pinCode)) {
        CryptoLibWrapper.withPin(pinCode);
        CryptoLibWrapper.withMode(CryptoLibWrapper.Mode.DISPLAY_NO_ERRORS);
      }

      // info CPS
      context.setCpsSessionInfo(CryptoLibWrapper.readCard());
      // keystore
      CNAMContextHolder.currentSecurityContext().setKeyStoreInfo(CPSKeyStoreInfoReader.read());

    } catch (CryptoLibException e) {
      log.error(e.getMessage(), e);
      // Only the message is kept in the thrown exception; the cause with its stack trace is logged
      // just above.
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e.getMessage());
    }
  }

  @Override
  public void check(CNAMContext context, boolean checkVitale) throws CNAMException {
    String idnatFromParameters = getIdnatFromParameters(context.getParameters());
    String ressourceCps = context.getParameters().get("ressourceCPS");
    // The resource test uses isNotEmpty, so a whitespace-only resource is still applied, while the
    // idnat branch needs non-blank text.
    if (StringUtils.isNotEmpty(ressourceCps)) {
      CryptoLibWrapper.withResource(ressourceCps);
    } else if (StringUtils.isNotBlank(idnatFromParameters)) {
      CryptoLibWrapper.withIdNat(idnatFromParameters);
    }

    try {
      CheckResult checkResult = CryptoLibWrapper.checkCard();
      log.debug("check result {}", checkResult);
      // Any result other than OK resets the card state instead of throwing.
      if (checkResult != CheckResult.OK) {
        reset(context); // Reset card state
      } else {
        // check si carte est toujours celle dans le context
        String connectedIdNat = context.getCpsSessionInfo().getInfosPS().getIdNatPS();
        log.debug("card in session {}", connectedIdNat);
        log.debug("connected user {}", idnatFromParameters);
        // With no idnat in the parameters the comparison is skipped; a differing card, for example
        // session "A" against parameter "B", triggers a reset.
        if (idnatFromParameters != null && !idnatFromParameters.equals(connectedIdNat)) {
            log.warn("cps card different from cnam.client.ps, reset");
            reset(context);
        }
      }
    } catch (CryptoLibException e) {
      log.warn(e.getMessage(), e);
      // These three CPS_API codes are raised to the caller; every other library code, like any
      // other exception, ends in reset.
      if (Arrays.asList("CPS_API_001", "CPS_API_002", "CPS_API_003").contains(e.getCode())) {
        throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e.getMessage());
      } else {
        reset(context);
      }
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
      reset(context);
    }
  }

  @Override
  public SAMLData getAssertion(Map<String, String> params, CNAMContext context) throws CNAMException {
    try {
      X509Certificate x509Certificate = CryptoLibWrapper.getSignatureCertificate();
      PrivateKey privateKey = CryptoLibWrapper.getSignaturePrivateKey();
      // The national id comes from the porteur parameter rather than from context.getPsIdNat,
      // which the PSC connector uses.
      String idNat = context.getParameters().get("porteur.caracteristiquesNationales.identifiantNational.value");

      var factory = new PSAssertionFactory();
      return factory.createAssertion(x509Certificate, privateKey, idNat, params);
    } catch (CryptoLibException | AssertionException e) {
      throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e.getMessage());
    }
  }

  /**
   * Marks the security context uninitialized and clears cached assertions. It then re-targets the
   * wrapper at the configured idnat when one is present and reloads card info with getCPSCard.
   */
  private void reset(CNAMContext context) {
    CNAMContextHolder.currentSecurityContext().setInitialized(false);
    log.debug("Destroying assertion on card status changed...");
    context.getPsAssertions().clear();

    // reset session cps
    String idnatFromParameters = getIdnatFromParameters(context.getParameters());
    if (StringUtils.isNotBlank(idnatFromParameters)) {
      CryptoLibWrapper.withIdNat(idnatFromParameters);
    }

    // info CPS
    context.setCpsSessionInfo(CryptoLibWrapper.getCPSCard());
  }
}
