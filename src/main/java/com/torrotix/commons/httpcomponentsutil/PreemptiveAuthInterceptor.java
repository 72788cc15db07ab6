/*
 * Sets up Basic authentication before any server challenge. It does this only when the target auth
 * state has no scheme yet and the context's credentials provider has credentials for the target
 * host and port.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Preemptive authentication: when no auth scheme has been chosen yet and credentials
 * exist for the target host, basic authentication is set up before any challenge.
 */
class PreemptiveAuthInterceptor
    implements HttpRequestInterceptor {
    /**
     * CTOR
     */
    public PreemptiveAuthInterceptor() {
    }

    public void process(HttpRequest request, HttpContext oldContext)
            throws HttpException, IOException {
        HttpClientContext context = HttpClientContext.adapt(oldContext);
        AuthState authState = context.getTargetAuthState();
        // Skipping when a scheme is already set keeps an existing scheme in place for later
        // requests on the same context.
        if (authState.getAuthScheme() == null) {
            CredentialsProvider credsProvider = context.getCredentialsProvider();
            HttpHost targetHost = context.getTargetHost();
            // The lookup uses only host name and port; when nothing matches, the request goes out
            // unchanged.
            Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(),
                                                                           targetHost.getPort()));
            if (creds != null) {
                // Setting CHALLENGED before update makes the client act as if a challenge already
                // arrived, so it can send credentials now.
                authState.setState(AuthProtocolState.CHALLENGED);
                authState.update(new BasicScheme(), creds);
            }
        }
    }
}
