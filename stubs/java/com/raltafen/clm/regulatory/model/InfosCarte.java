/** Stand-in (stubs/) for the maker's regulatory model: the card part of a CPS card. */
package com.raltafen.clm.regulatory.model;

/** The card library's InfosCarte (category, signature certificate). */
public class InfosCarte extends com.raltafen.clm.cryptolib.model.InfosCarte {

    private static final long serialVersionUID = 1L;
}
