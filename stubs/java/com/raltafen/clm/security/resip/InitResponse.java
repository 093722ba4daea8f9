/** Stand-in (stubs/) for the maker's security library: the RESIP daemon's answer to INIT. */
package com.raltafen.clm.security.resip;

import com.raltafen.clm.cryptolib.model.CPSCard;

import lombok.Getter;

/** The serialized CPSKeyStoreInfo (ResipSerializer text) and the card read. */
@Getter
public class InitResponse extends DaemonResponse {

    private final String keyStoreInfo;

    private final CPSCard cpsCard;

    public InitResponse(String keyStoreInfo, CPSCard cpsCard) {
        this.keyStoreInfo = keyStoreInfo;
        this.cpsCard = cpsCard;
    }
}
