/** Stand-in (stubs/) for the maker's card library: the PS (card holder) data of a CPS card. */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The holder's national id, names, card type, profession code and specialty. */
@Getter
@Setter
public class InfosPS implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idNatPS;

    private String nomExerc;

    private String nomPatronym;

    private String prenomUsuel;

    private String typeCartePS;

    private Integer codeProfessionPS;

    private String specOrdRPPS;
}
