/*
 * Builds Apache HTTP clients through HttpClientBuilder2, either without credentials or with
 * basic-auth credentials sent preemptively. A 60-second default timeout applies unless the caller
 * gives one, and closeClient only closes the client passed to it.
 */
package com.torrotix.ds.network;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

public class UDHttpClientFactory {
    /**
     * The default timeout value for the Apache HTTP Client.
     */
    private static int DEFAULT_TIMEOUT = 60 * 1000;
    
    /**
     * Creates a new HttpClient with no auth credentials, a preconfigured timeout value, and default SSL settings. 
     */
    public CloseableHttpClient getHttpClient() {
        // Unlike the credential variants, this client gets no username, no password and no
        // preemptive authentication.
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTimeoutMillis(DEFAULT_TIMEOUT);
        // Trust-all is switched off explicitly, the same as in the credential variant.
        builder.setTrustAllCerts(false);
        return builder.buildClient();
    }
    
    /**
     * Creates a new HttpClient with given auth credentials, a preconfigured timeout value, and default SSL settings.
     * 
     * @param user String with a username to use for basic auth (user:password).
     * @param password String with a password to use for basic auth (user:password).
     * @return CloseableHttpClient with the user specified credentials.
     */
    public CloseableHttpClient getHttpClient(String user, String password) {
        // Delegates with DEFAULT_TIMEOUT, so this is the three-argument form with 60000.
        return getHttpClient(user, password, DEFAULT_TIMEOUT);
    }
    
    /**
     * Creates a new HttpClient with given auth credentials and timeout value. 
     * 
     * @param user String with a username to use for basic auth (user:password).
     * @param password String with a password to use for basic auth (user:password).
     * @param timeoutMillis int with the timeout in milliseconds. 
     * @return CloseableHttpClient with the user specified credentials and timeout.
     */
    public CloseableHttpClient getHttpClient(String user, String password, int timeoutMillis) {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTimeoutMillis(timeoutMillis);
        builder.setTrustAllCerts(false);
        builder.setUsername(user);
        builder.setPassword(password);
        // Preemptive mode sends the basic-auth header on the first request instead of waiting for
        // a 401 challenge.
        builder.setPreemptiveAuthentication(true);
        return builder.buildClient();
    }
    
    /**
     * Shuts down the specified client cleanly. 
     * 
     * @param client CloseableHttpClient to be closed.
     * @throws IOException if closing the client fails.
     */
    public void closeClient(CloseableHttpClient client) throws IOException {
        // The caller owns the client and must call this when done; a closed client cannot send
        // further requests.
        client.close();
    }    

}
