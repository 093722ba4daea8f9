/** Stand-in (stubs/) for the maker's card library: the content of a CPS card. */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The PS part and the card part of a CPS card; travels through the RESIP daemon. */
@Getter
@Setter
public class CPSCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private InfosPS infosPS;

    private InfosCarte infosCarte;
}
