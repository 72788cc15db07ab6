/*
 * Builds an ApiClient around two separately configured Apache HTTP clients: a main client for API
 * traffic and a small client for connection tests. Both get the same trust managers and the same
 * decision on whether to verify server identity, which is off only when the netty
 * InsecureTrustManagerFactory instance is passed in. The main client adds client-certificate key
 * managers, public key pinning through PinningHostnameVerifier and disabled automatic retries; the
 * test client is capped at two connections and uses only the plain hostname verifier. Both take
 * their timeouts from AgentTimeouts.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.comm.AgentTimeouts;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.api.PinningHostnameVerifier;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.CloseableHttpClient;

public class ApiClientFactory {
    
    /**
     * Pulls the certificate pair, pin directory, pin-check flag and trust manager factory from the
     * config and delegates to the full overload.
     */
    public ApiClient create(
            ServerConnectionInfo serverConnectionInfo,
            WebAgentCommConfig config,
            int maxHttpConnections,
            int maxHttpConnectionsPerRoute)
            throws GeneralSecurityException, IOException {
        return create(serverConnectionInfo, config.getCertificateKeyPair(),
                config.getPublicKeyMultiPinDirectory(),
                config.isPublicKeyPinCheckEnabled(),
                config.getTrustManagerFactory(),
                maxHttpConnections,
                maxHttpConnectionsPerRoute);
    }
    
    
    /**
     * certKeyPair must be non-null, because its key managers and subject principal are both read
     * below.
     */
    public ApiClient create(
            ServerConnectionInfo serverConnectionInfo,
            CertificateKeyPair certKeyPair,
            PublicKeyMultiPinDirectory pinDirectory,
            boolean publicKeyPinCheckEnabled,
            TrustManagerFactory trustManagerFactory,
            int maxHttpConnections,
            int maxHttpConnectionsPerRoute
            ) {
        PublicKeyPinHelperFactory publicKeyPinHelperFactory =
                new PublicKeyPinHelperFactory(publicKeyPinCheckEnabled);
        
        // A null factory leaves trustManagers null, and that null is handed to both builders as
        // is.
        TrustManager[] trustManagers = null;
        if (trustManagerFactory != null) {
            trustManagers = trustManagerFactory.getTrustManagers();
        }
        
        // Compared by reference, so a null factory or any other factory yields true; only the
        // shared InsecureTrustManagerFactory.INSTANCE turns verification off.
        boolean verifyServerIdentity =
                trustManagerFactory != InsecureTrustManagerFactory.INSTANCE;
        
        // Stays null when verification is off, and that null then reaches both the pinning
        // verifier and the test client.
        DefaultHostnameVerifier verifier = null;
        if (verifyServerIdentity) {
            verifier = new DefaultHostnameVerifier(
                    PublicSuffixMatcherLoader.getDefault());
        }
        
        HttpClientBuilder2 clientBuilder = new HttpClientBuilder2();
        clientBuilder.setTrustAllCerts(!verifyServerIdentity);
        clientBuilder.setTrustManagers(trustManagers);
        
        clientBuilder.setMaxConns(maxHttpConnections);
        clientBuilder.setMaxConnsPerRoute(maxHttpConnectionsPerRoute);
        clientBuilder.setIdleConnectionTimeout(
                AgentTimeouts.getHTTPIdleConnectionMillis());
        clientBuilder.setTimeoutMillis(
                (int) AgentTimeouts.getHTTPClientIOMillis());
        
        // Client certificate key managers go only to the main client; the test client below is
        // built without them.
        clientBuilder.setKeyManagers(certKeyPair.getKeyManagers());
        // TODO merge the two
        clientBuilder.setHostnameVerifier(new PinningHostnameVerifier(
                        pinDirectory,
                        verifier,
                        publicKeyPinHelperFactory));
        
        // Failed requests are not retried automatically.
        clientBuilder.setAutomaticRetriesDisabled(true);
        CloseableHttpClient httpClient = clientBuilder.buildClient();
        
        // Use test-specific settings for the test connections
        clientBuilder = new HttpClientBuilder2();
        // A new builder is used so nothing set on the main client, such as disabled retries or the
        // key managers, carries over to the test client.
        clientBuilder.setTrustAllCerts(!verifyServerIdentity);
        clientBuilder.setTrustManagers(trustManagers);
        // The test pool is fixed at two connections overall and per route, independent of the
        // caller's limits, with its own idle timeout.
        clientBuilder.setMaxConns(2);
        clientBuilder.setMaxConnsPerRoute(2);
        clientBuilder.setIdleConnectionTimeout(
                AgentTimeouts.getHTTPIdleTestConnectionMillis());
        clientBuilder.setTimeoutMillis(
                (int) AgentTimeouts.getHTTPClientIOMillis());
        // The test connection uses no public key pinning, only the plain
        // hostname verifier.
        clientBuilder.setHostnameVerifier(verifier);
        CloseableHttpClient testHttpClient = clientBuilder.buildClient();
        
        ProtocolSerializer serializer = new ProtocolSerializer();
        
        // Both clients are handed to ApiClient together with the certificate's subject principal
        // and new serializer and IO helper instances.
        return new ApiClient(
                serverConnectionInfo,
                httpClient,
                testHttpClient,
                certKeyPair.getSubjectPrincipal(),
                serializer,
                new IOHelper()
                );
    }
}
