/*
 * Checks X.509 client certificates against a JKS trust store and against certificate revocation
 * lists fetched over LDAP. verifyIsTrustedAndNotRevoked rejects self-signed certificates, then
 * looks for a trusted entry whose subject DN equals the certificate's issuer DN, whose key usage
 * allows certificate signing and whose key verifies the signature, and only then checks the CRLs.
 * CRLs come from the certificate's CRL distribution point extension or a fixed LDAP default; each
 * must be signed by a trusted entry with CRL-signing usage and is cached per certificate for up to
 * a day. The key store is loaded once in the constructor and only read afterwards, and
 * checkValidity is a separate date check that callers invoke themselves.
 */
package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.cnam.core.CNAMCoreException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.springframework.util.CollectionUtils;

public class CertificateValidator {

	private static Logger LOGGER = LogManager.getLogger(CertificateValidator.class.getName());
	
	/**
	 * Unchecked exception carrying a code string, thrown during CRL loading; since loading runs
	 * inside the cache loader, it reaches updateCrls wrapped by the Guava cache and is turned into
	 * a CNAMCoreException there.
	 */
	public static class CertificateUtilsException extends RuntimeException {

		private String code;

		public CertificateUtilsException(String code) {
			this.code = code;
		}

		public CertificateUtilsException(String code, String message) {
			super(message);
			this.code = code;
		}

		public String getCode() {
			return code;
		}

	}

	/**
	 * Returned by readCRLURL when the certificate has no CRL distribution point extension, when no
	 * LDAP URI is found in it, or when parsing the extension fails.
	 */
	private static final String DEFAULT_CRL_SOURCE = "ldap://annuaire.gip-cps.fr/OU=AC-CLASSE-4, O=GIP-CPS, C=FR";

	private static final String KEYSTORE_INSTANCE_TYPE = "JKS";

	private KeyStore keyStore;

	/**
	 * Keys are matched with X509Certificate equals and hashCode, which compare encoded forms, so
	 * the same certificate presented again hits the cached CRL list.
	 */
	private LoadingCache<X509Certificate, List<X509CRL>> crlCertificateCache;

	public CertificateValidator(String truststore, String truststorePassword) throws CNAMCoreException {

		this.keyStore = initKeyStore(truststore, truststorePassword);

		// The loader runs only on a miss, so the LDAP download happens on the first revocation
		// check of a certificate and is reused until the entry expires, is evicted past ten
		// entries, or is invalidated in updateCrls.
		this.crlCertificateCache = CacheBuilder.newBuilder().maximumSize(10).expireAfterWrite(1, TimeUnit.DAYS)
				.build(new CacheLoader<X509Certificate, List<X509CRL>>() {
					@Override
					public List<X509CRL> load(X509Certificate key) throws Exception {
						return loadCRLs(key);
					}
				});
	}

	/**
	 * Any load failure, such as a wrong password, a non-JKS file or a read error, is logged and
	 * reported as CNAM_CORE_021; a missing store surfaces as CNAM_CORE_022 from
	 * getKeyStoreInputStream.
	 */
	private KeyStore initKeyStore(String path, String password) throws CNAMCoreException {

		KeyStore keyStore;
		try {
			InputStream keyStoreInputStream = getKeyStoreInputStream(path);

			keyStore = KeyStore.getInstance(KEYSTORE_INSTANCE_TYPE);
			// A null password throws NullPointerException from toCharArray, which is not caught
			// here and leaves the constructor.
			keyStore.load(keyStoreInputStream, password.toCharArray());

			keyStoreInputStream.close();

			return keyStore;
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException exception) {
			LOGGER.error(exception.getMessage());
			throw new CNAMCoreException("CNAM_CORE_021");
		}
	}

	/**
	 * The path is tried first as a classpath resource and only then as a filesystem path, so a
	 * resource named "truststore.jks" wins over a file of the same name in the working directory.
	 */
	private InputStream getKeyStoreInputStream(String path) throws IOException, CNAMCoreException {

		InputStream keyStoreInputStream = getClass().getClassLoader().getResourceAsStream(path);

		if (keyStoreInputStream == null) {
			try {
				keyStoreInputStream = new FileInputStream(path);
			} catch (FileNotFoundException fileNotFoundException) {
				LOGGER.error("Unable to load. KeyStore not found.");
				LOGGER.error(fileNotFoundException.getMessage());
				if (keyStoreInputStream != null)
					keyStoreInputStream.close();
				throw new CNAMCoreException("CNAM_CORE_022");
			}
		} else {
			LOGGER.debug("Server keystore : " + getClass().getClassLoader().getResource(path));
		}

		return keyStoreInputStream;
	}

	// Verify the incoming partner/client certificate to check its authenticity
	public void verifyIsTrustedAndNotRevoked(X509Certificate certificateToValidate) throws CNAMCoreException {

		// This runs before the store is searched, so a self-signed certificate is rejected as
		// CNAM_CORE_018 even when that exact certificate is a trusted entry.
		if (isSelfSigned(certificateToValidate)) {
			LOGGER.debug("Unauthorized - Self signed certificate.");
			throw new CNAMCoreException("CNAM_CORE_018");
		}

		try {
			String subject = certificateToValidate.getSubjectDN().getName();
			String issuer = certificateToValidate.getIssuerDN().getName();
			LOGGER.debug("\nSubjectName: [ " + subject + "]");
			LOGGER.debug("\nIssuerName: [ " + issuer + "]");
			X509Certificate signingcert = null;
			Enumeration<String> aliases = keyStore.aliases();
			// Aliases are scanned in the store's enumeration order and key entries are skipped;
			// the first matching trusted entry ends the search, so the revocation check runs once.
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isCertificateEntry(alias)) { // trusted certificate entries

					// When a DN-matching entry fails signature verification,
					// isTheSigningCertificate throws CNAM_CORE_024, which stops the scan instead
					// of trying later aliases.
					if (isTheSigningCertificate(alias, certificateToValidate)) {
						signingcert = (X509Certificate) keyStore.getCertificate(alias);
						LOGGER.info("Signing certificate found in KeyStore.");
						 // Revocation is checked only once the issuer is confirmed; a revoked
						 // certificate throws CNAM_CORE_017, and a failed CRL fetch or cache load
						 // throws CNAM_CORE_023 from updateCrls.
						 checkGIPRevokedCertificate(certificateToValidate);
						break;
					}

				}
			}

			if (signingcert == null) {
				LOGGER.debug("Unable to find a signing certificate in keystore matching or authenticating the input.");
				throw new CNAMCoreException("CNAM_CORE_019");
			}
		} catch (KeyStoreException keyStoreException) {
			LOGGER.error(keyStoreException.getMessage());
			throw new CNAMCoreException("CNAM_CORE_023", keyStoreException);
		}
	}

	private boolean isSelfSigned(X509Certificate certificate) {
		try {
			PublicKey key = certificate.getPublicKey();
			// Verification with the certificate's own public key succeeds only when it signed
			// itself; a CA-issued certificate fails with one of the caught exceptions and so
			// counts as not self-signed.
			certificate.verify(key);
		} catch (SignatureException | InvalidKeyException | CertificateException | NoSuchAlgorithmException
				| NoSuchProviderException sigEx) {
			// Invalid signature --> not self signed
			return false;
		}
		return true;
	}

	// Find the matching signing certificate (from keystore) for
	// incoming certificate issuer dn and verify signature.
	private boolean isTheSigningCertificate(String storedCertificateAlias, X509Certificate certificateToVerify)
			throws CNAMCoreException {

		try {

			X509Certificate storedCertificate = (X509Certificate) keyStore.getCertificate(storedCertificateAlias);
			// Issuer and subject DNs are compared as exact strings, so a difference in spacing or
			// attribute order between the two renderings prevents a match.
			String issuer = certificateToVerify.getIssuerDN().getName();
			// find the matching signing certificate (key usage bit 5: keyCertSign); one without
			// key usage is skipped
			if (issuer.equals(storedCertificate.getSubjectDN().getName())
					&& storedCertificate.getKeyUsage() != null && storedCertificate.getKeyUsage()[5]) {
				LOGGER.debug("Found matching issuer DN certificate in keystore ["
						+ storedCertificate.getSubjectDN().getName() + "] \r\n Checking signature ...");
				// verify throws on a bad signature, so true is returned only after the signature
				// has checked out.
				certificateToVerify.verify(storedCertificate.getPublicKey());
				LOGGER.debug("Signature verified.");
				return true;
			} else {
				return false;
			}
		} catch (KeyStoreException e) {
			// An alias whose certificate cannot be read counts as a non-match, so the caller's
			// scan moves on to the next alias.
			return false;
		} catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException
				| SignatureException e) {
			LOGGER.error("Failed to verify signature on certificate with matching cert DN");
			LOGGER.error(e.getMessage());
			throw new CNAMCoreException("CNAM_CORE_024");
		}
	}

	// Verify the incoming partner/client certificate to check it is not expired
	public void checkValidity(X509Certificate certificate) throws CNAMCoreException {
		try {
			// Compares the current time with the notBefore and notAfter dates: expiry maps to
			// CNAM_CORE_025 and a not-yet-valid certificate to CNAM_CORE_026.
			certificate.checkValidity();
		} catch (CertificateExpiredException expiredException) {
			LOGGER.error("Unauthorized Access - Certificate is expired.");
			throw new CNAMCoreException("CNAM_CORE_025");
		} catch (CertificateNotYetValidException notYetValidException) {
			LOGGER.error("Unauthorized Access - Certificate is not yet valid.");
			throw new CNAMCoreException("CNAM_CORE_026");
		}
	}

	private void checkGIPRevokedCertificate(X509Certificate certificateToValidate) throws CNAMCoreException {
		List<X509CRL> crls = updateCrls(certificateToValidate);
		if (!CollectionUtils.isEmpty(crls)) {
			// A certificate counts as revoked only when a CRL lists it and the entry's revocation
			// date is already past; a future-dated entry does not reject it, and an empty list
			// passes.
			Boolean revoked = crls.stream().anyMatch(crl -> crl.isRevoked(certificateToValidate)
					&& isRevocationDateInPast(certificateToValidate, crl));
			if (revoked) {
				LOGGER.error("Certificate has been revoked.");
				throw new CNAMCoreException("CNAM_CORE_017");
			}
		}

	}

	private List<X509CRL> updateCrls(X509Certificate certificate) throws CNAMCoreException {
		try {
			// The first get loads the CRLs through the cache on a miss; if any cached CRL has a
			// nextUpdate before now, the entry is invalidated and the second get reloads from
			// LDAP, e.g. a CRL whose nextUpdate was yesterday triggers a fresh download. The
			// reloaded list is returned without checking nextUpdate again.
			List<X509CRL> crls = crlCertificateCache.get(certificate);
			if(!CollectionUtils.isEmpty(crls)) {
				crls.stream().filter(crl-> crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date())).forEach(crl->crlCertificateCache.invalidate(certificate));
			}
				
			return crlCertificateCache.get(certificate);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new CNAMCoreException("CNAM_CORE_023", e.getMessage());
		}
	}

	private boolean isRevocationDateInPast(X509Certificate certificate, X509CRL crl) {
		// getRevokedCertificate yields null when the CRL has no entry for this certificate, which
		// makes the result false.
		X509CRLEntry entry = crl.getRevokedCertificate(certificate);
		return entry != null && entry.getRevocationDate().before(new Date());
	}

	/**
	 * Uses the same alias scan as the certificate check but matches on the CRL issuer; when no
	 * trusted entry signed the CRL it throws CNAM_CORE_020, which makes loadCRLs reject the whole
	 * download.
	 */
	public void verifyCrlIsTrusted(X509CRL crlToValidate) throws CertificateUtilsException, CNAMCoreException {
		try {
			String crlIssuer = crlToValidate.getIssuerDN().getName();

			LOGGER.debug("CRL Issuer Name:\r" + crlIssuer);

			X509Certificate signingcert = null;
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isCertificateEntry(alias)) {
					if (isTheSigningCertificateForCrl(alias, crlToValidate)) {
						signingcert = (X509Certificate) keyStore.getCertificate(alias);
						LOGGER.info("Signing certificate for CRL found in KeyStore.");
						break;
					}
				}
			}

			if (signingcert == null) {
				throw new CNAMCoreException("CNAM_CORE_020");
			}
		} catch (KeyStoreException keyStoreException) {
			LOGGER.error(keyStoreException.getMessage(), keyStoreException);
			throw new CNAMCoreException("CNAM_CORE_023", keyStoreException.getMessage());
		}
	}

	/*
	 * Find the matching certificate on trust store for incoming CRL issuer dn and
	 * verify crl signature.
	 */
	private boolean isTheSigningCertificateForCrl(String certificateAlias, X509CRL crlToValidate)
			throws CNAMCoreException {
		try {
			String crlIssuer = crlToValidate.getIssuerDN().getName();
			X509Certificate storedCertificate = (X509Certificate) keyStore.getCertificate(certificateAlias);

			// Exact string comparison of DNs, as in the certificate check.
			if (crlIssuer.equals(storedCertificate.getSubjectDN().getName())) {
				// key usage bit 6: cRLSign; a certificate without key usage is skipped
				if (storedCertificate.getKeyUsage() != null && storedCertificate.getKeyUsage()[6]) {

					LOGGER.debug("Found matching issuer DN certificate in keyStore ["
							+ storedCertificate.getSubjectDN().getName() + "] \r\n Checking signature on CRL ...");

					// A signature mismatch throws here and becomes CNAM_CORE_023, ending the alias
					// scan rather than trying other entries.
					crlToValidate.verify(storedCertificate.getPublicKey());

					LOGGER.debug("Signature verified on crl");
					return true;
				}
			}
			return false;

		} catch (KeyStoreException keyStoreException) {
			// An unreadable alias is treated as not the signer so the scan continues.
			return false;
		} catch (CRLException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException
				| SignatureException e) {
			throw new CNAMCoreException("CNAM_CORE_023", e.getMessage());
		}

	}

	/**
	 * Searches the LDAP URL anonymously over the subtree for entries holding a binary CRL
	 * attribute, parses each value as an X.509 CRL and keeps it only after verifyCrlIsTrusted
	 * passes. Any parse, trust or naming failure throws CertificateUtilsException with
	 * PEM_TECH_000, so one bad CRL discards the whole list.
	 */
	private List<X509CRL> loadCRLs(X509Certificate cert) throws CertificateUtilsException {
		/*
		 * load the CRL into a X509CRL
		 */
		List<X509CRL> crls = new ArrayList<>();

		String crlURL = readCRLURL(cert);
		if (crlURL != null) {

			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// Spaces in the DN part are percent-encoded for the LDAP URL, e.g. "OU=A, O=B" becomes
			// "OU=A,%20O=B".
			env.put(Context.PROVIDER_URL, crlURL.replace(" ", "%20"));
			env.put(Context.SECURITY_AUTHENTICATION, "none");

			DirContext ctx = null;
			NamingEnumeration<?> results = null;
			try {
				ctx = new InitialDirContext(env);
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				String filter = "(certificateRevocationList;binary=*)";

				// An empty name searches from the DN given in the provider URL.
				results = ctx.search("", filter, controls);

				while (results.hasMore()) {
					SearchResult searchResult = (SearchResult) results.next();
					Attributes attributes = searchResult.getAttributes();
					Attribute attr = attributes.get("certificateRevocationList;binary");
					// Only the first value of the attribute is read; the ";binary" option makes
					// the JNDI LDAP provider return it as raw DER bytes.
					byte[] crlBytes = (byte[]) attr.get();
					InputStream inStream = new ByteArrayInputStream(crlBytes);
					X509CRL crl;
					try {
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						crl = (X509CRL) cf.generateCRL(inStream);
						verifyCrlIsTrusted(crl);
						crls.add(crl);
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
						throw new CertificateUtilsException("PEM_TECH_000", e.getMessage());
					}
				}
			} catch (NamingException e) {
				LOGGER.error(e.getMessage(), e);
				throw new CertificateUtilsException("PEM_TECH_000", e.getMessage());
			} finally {
				// Closing in finally releases the results and the connection whether the search
				// succeeds or throws; close failures are only logged.
				if (results != null) {
					try {
						results.close();
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
				if (ctx != null) {
					try {
						ctx.close();
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		}
		return crls;
	}

	private String readCRLURL(X509Certificate certificate) {
		try {
			// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the bytes
			// are parsed twice: once to unwrap the octet string and once to read the CRLDistPoint
			// structure.
			byte[] bytes = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
			if(bytes==null) {
				return DEFAULT_CRL_SOURCE;
			} 
			ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
			ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
	
			aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
			ASN1Primitive obj = aIn.readObject();
			CRLDistPoint dist = CRLDistPoint.getInstance(obj);
			DistributionPoint[] distributionPoints = dist.getDistributionPoints();
			for (DistributionPoint distributionPoint : distributionPoints) {
				DistributionPointName distributionPointName = distributionPoint.getDistributionPoint();
				
				// Distribution points given as a relative name are skipped; only full names are
				// searched, in order.
				if (DistributionPointName.FULL_NAME == distributionPointName.getType()) {
	
					GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
					GeneralName[] names = generalNames.getNames();
					for (GeneralName name : names) {
						if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
							DERIA5String derStr = DERIA5String.getInstance((ASN1TaggedObject) name.toASN1Primitive(), false);
							if(derStr.getString().startsWith("ldap://"))
								return  derStr.getString();
						}
					}
				}
			}
			
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}

		return DEFAULT_CRL_SOURCE;
	}
}
