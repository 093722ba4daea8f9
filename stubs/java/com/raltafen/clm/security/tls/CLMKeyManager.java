/** Stand-in (stubs/) for the maker's security library: TLS client authentication with the CPS card. */
package com.raltafen.clm.security.tls;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import standin.reader.CardReader;

/** Offers the inserted CPS card's certificate and RSA key (alias = its idNat); nothing without a card. */
public class CLMKeyManager implements X509KeyManager {

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        String alias = alias(keyType);
        return alias == null ? null : new String[] { alias };
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return keyTypes == null ? null : Arrays.stream(keyTypes).map(this::alias)
                .filter(a -> a != null).findFirst().orElse(null);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return isCard(alias) ? new X509Certificate[] { CardReader.cpsCertificate() } : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return isCard(alias) ? CardReader.cpsKeyPair().getPrivate() : null;
    }

    private String alias(String keyType) {
        return "RSA".equals(keyType) && Boolean.parseBoolean(CardReader.get("reader.cps.present"))
                ? CardReader.get("reader.cps.idnat") : null;
    }

    private static boolean isCard(String alias) {
        return alias != null && alias.equals(CardReader.get("reader.cps.idnat"))
                && Boolean.parseBoolean(CardReader.get("reader.cps.present"));
    }
}
