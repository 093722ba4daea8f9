/*
 * Builds and signs PS assertions for modes where the card certificate arrives in the request
 * parameters instead of from a live card session. init decodes the certificate, stores it as the
 * signature certificate on the security context, and maps the CPS session from the parameters.
 * getAssertion reads that certificate back, so init must run first. check does nothing.
 * getAssertion creates an unsigned assertion, digests it, prepares the data to sign, asks the
 * subclass for a signature and applies it. Because the three methods are final, subclasses only
 * choose how requestSignature reaches the signer.
 */
package com.raltafen.clm.cnam.core.connector;

import com.raltafen.clm.cnam.core.CNAMContext;
import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.raltafen.clm.cnam.core.CNAMException;
import com.raltafen.clm.cnam.core.util.CPSCardMapper;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.security.resip.DaemonInput;
import com.raltafen.clm.tools.assertion.AssertionException;
import com.raltafen.clm.tools.assertion.PSAssertionFactory;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public abstract class OptimizedConnectorAbs implements Connector {

    public static final String X_509_TYPE = "X.509";

    @Override
    public final void init(CNAMContext context) throws CNAMException {
        log.debug("You're using an optimized connector");
        CPSKeyStoreInfo keyStoreInfo = new CPSKeyStoreInfo();
        // A null, malformed or non-certificate value fails inside loadCertificate. Any exception
        // raised there becomes CNAM_CORE_CERT_002, including the NullPointerException that Base64
        // decoding throws on null.
        keyStoreInfo.setSignatureCertificate(loadCertificate(context.getParameters().get("cps.sign.certificate")));
        context.getSecurityContext().setKeyStoreInfo(keyStoreInfo);
        context.setCpsSessionInfo(CPSCardMapper.fill(context));
    }

    @Override
    public final void check(CNAMContext context, boolean checkVitale) throws CNAMException {
        log.debug("no check for optimized connector");
    }

    @Override
    public final SAMLData getAssertion(Map<String, String> parameters, CNAMContext context) throws CNAMException {
        try {
            X509Certificate signatureCertificate = context.getSecurityContext().getKeyStoreInfo().getSignatureCertificate();
            // The IDNAT is taken from the context, not from the parameters map, and the same value
            // goes to both the assertion and the signer.
            String psIdNat = context.getPsIdNat();
            PSAssertionFactory factory = new PSAssertionFactory();
            SAMLData assertion = factory.createUnsignedAssertion(signatureCertificate, psIdNat, parameters);
            // The digest covers the assertion's PS part and is then combined with the assertion id
            // to form the data to sign.
            String digest = factory.computeDigest(assertion.getAssertionPS());
            String dataToSign = factory.prepareDataToSign(assertion.getId(), digest);
            // Only AssertionException is caught here, so a CNAMException from the subclass
            // propagates unchanged.
            String signature = requestSignature(psIdNat, dataToSign, context);
            return factory.applySignature(assertion, digest, signature, signatureCertificate);

        } catch (AssertionException e) {
            throw new CNAMCoreException("CNAM_TECHNICAL_ERROR", e.getMessage())
                    .withDetailCode(e.getCode())
                    .withDetailLabel(e.getMessage());
        }
    }

    protected abstract String requestSignature(String psIdNat, String dataToSign, CNAMContext context) throws CNAMException;

    private static X509Certificate loadCertificate(String base64Certificate) throws CNAMException {
        try {
            return (X509Certificate) CertificateFactory.getInstance(X_509_TYPE).generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64Certificate)));

        } catch (Exception e) {
            throw new CNAMCoreException("CNAM_CORE_CERT_002", e.getMessage());
        }
    }


    protected DaemonInput buildDaemonInput(String psIdNat, String dataToSign, CNAMContext context) {
        DaemonInput input = new DaemonInput();
        input.setFunction(DaemonInput.Function.SIGN_ASSERTION);
        input.setIdnat(psIdNat);
        input.getArgs().add(dataToSign);
        // The PIN is set only when it is non-blank, unlike DaemonConnector's init input, which
        // always sets it.
        String cpsPinCode = context.getParameters().get("cps.pin.code");
        if (StringUtils.isNotBlank(cpsPinCode)) {
            input.setPinCode(cpsPinCode);
        }
        return input;
    }
}
