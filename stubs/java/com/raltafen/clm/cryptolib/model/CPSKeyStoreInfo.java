/** Stand-in (stubs/) for the maker's card library: the CPS key store description. */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import lombok.Getter;
import lombok.Setter;

/**
 * The card's signature certificate; the name id (subject CN = the idNat) and the issuer (RFC 2253)
 * are read from it, null without a certificate.
 */
public class CPSKeyStoreInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private X509Certificate signatureCertificate;

    public String getNameId() {
        if (signatureCertificate == null) {
            return null;
        }
        try {
            return new LdapName(signatureCertificate.getSubjectX500Principal().getName()).getRdns().stream()
                    .filter(rdn -> "CN".equalsIgnoreCase(rdn.getType()))
                    .map(rdn -> rdn.getValue().toString())
                    .findFirst().orElse(null);
        } catch (InvalidNameException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getIssuer() {
        return signatureCertificate == null ? null : signatureCertificate.getIssuerX500Principal().getName();
    }
}
