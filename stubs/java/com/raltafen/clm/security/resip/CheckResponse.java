/** Stand-in (stubs/) for the maker's security library: the RESIP daemon's answer to CHECK. */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CheckResult;

import lombok.Getter;

/** The check result and the CPS card in the reader. */
@Getter
public class CheckResponse extends DaemonResponse {

    private final CheckResult result;

    private final CPSCard cpsCard;

    public CheckResponse(CheckResult result, CPSCard cpsCard) {
        this.result = result;
        this.cpsCard = cpsCard;
    }
}
