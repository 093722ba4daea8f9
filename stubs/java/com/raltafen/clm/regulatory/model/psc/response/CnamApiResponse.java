/** Stand-in (stubs/) for the maker's regulatory model: the PSC token proxy answer (JSON). */
package com.raltafen.clm.regulatory.model.psc.response;

import lombok.Data;

/**
 * CNAM API token, Base64 PKCS#12 client key store, and its password encrypted with the caller's
 * SecureSession public key.
 */
@Data
public class CnamApiResponse {

    private String cnamApiToken;

    private String certificate;

    private String certificatePw;
}
