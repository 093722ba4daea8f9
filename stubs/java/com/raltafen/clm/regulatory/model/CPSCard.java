/** Stand-in (stubs/) for the maker's regulatory model: a CPS card filled from parameters. */
package com.raltafen.clm.regulatory.model;

/** The card library's CPSCard, so a mapped card fits where a read card goes. */
public class CPSCard extends com.raltafen.clm.cryptolib.model.CPSCard {

    private static final long serialVersionUID = 1L;
}
