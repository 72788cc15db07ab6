package com.torrotix.commons.util.ssl;

/**
 * Receives the client certificate chains seen by a {@link StoringX509TrustManager}.
 */
public interface X509CertStore {

    /**
     * @param cert the chain and authentication type presented by a client
     * @param trusted whether the wrapped trust manager accepted the chain
     */
    void store(StoredX509Cert cert, boolean trusted);
}
