/** Stand-in (stubs/) for the maker's card library: reads the key store info of the selected CPS card. */
package com.raltafen.clm.cryptolib.util;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;

/** The card's certificate (its name id and issuer come from it), after the card checks. */
public final class CPSKeyStoreInfoReader {

    private CPSKeyStoreInfoReader() {
    }

    public static CPSKeyStoreInfo read() throws CryptoLibException {
        CPSKeyStoreInfo info = new CPSKeyStoreInfo();
        info.setSignatureCertificate(CryptoLibWrapper.getSignatureCertificate());
        return info;
    }
}
