/** Stand-in (stubs/) for the maker's regulatory model: the PS part of a CPS card, filled from parameters. */
package com.raltafen.clm.regulatory.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The card library's InfosPS plus the practice data given as parameters. The profession code is
 * given as text and kept as the Integer the card library reads.
 */
@Getter
@Setter
public class InfosPS extends com.raltafen.clm.cryptolib.model.InfosPS {

    private static final long serialVersionUID = 1L;

    private String prenoms;

    private String nomMarital;

    private String codeProfessionPF;

    private String codeSpecialiteAMO;

    private String identifiantFacturation;

    private String identifiantStructure;

    private String secteurActivite;

    private String specialiteQualification;

    /** "10" gives 10; null or blank gives null. */
    public void setCodeProfessionPS(String codeProfessionPS) {
        setCodeProfessionPS(codeProfessionPS == null || codeProfessionPS.isBlank() ? null
                : Integer.valueOf(codeProfessionPS.trim()));
    }
}
