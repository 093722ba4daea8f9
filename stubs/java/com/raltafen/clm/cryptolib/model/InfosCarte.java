/** Stand-in (stubs/) for the maker's card library: the card data of a CPS card. */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Card category (starting with 8 = test card) and the signature certificate as Base64 DER. */
@Getter
@Setter
public class InfosCarte implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categorieCarte;

    private String certificateSignature;
}
