/** Stand-in (stubs/) for the maker's security library: what the applet (DIRECT mode) hands over. */
package com.raltafen.clm.security.remote;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import lombok.Getter;
import lombok.Setter;

/**
 * The applet's card and key store, the assertion it fills in, and its last error; these last two
 * cross from the applet's thread to the one that waits for them.
 */
@Getter
@Setter
public class DirectAuthenticationData {

    private CPSCard cpsCard;

    private CPSKeyStoreInfo keyStoreInfo;

    private volatile SAMLData samlData;

    private volatile String error;
}
