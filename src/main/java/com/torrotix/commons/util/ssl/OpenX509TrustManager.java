package com.torrotix.commons.util.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate chain. Used only where the configuration asks to
 * trust all certificates explicitly.
 */
public class OpenX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every client chain is accepted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every server chain is accepted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
