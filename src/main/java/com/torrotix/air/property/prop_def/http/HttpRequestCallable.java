/*
 * Performs one HTTP GET for an HttpPropInfo and returns the response body as text;
 * HttpPropInfoHelper runs it on its thread pool. call picks bearer or basic authentication, and
 * the chosen path configures the client builder and the request. callWithClient then sets the
 * Accept header, executes the request, checks the status and releases the response and the client.
 * The builder and request factory can be injected through the package-private constructor.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpRequestCallable implements Callable<String> {
    
    private static final Logger log = Logger.getLogger(HttpRequestCallable.class);
    
    private static final String ACCEPT_JSON = "application/json, */*";
    private static final String ACCEPT_XML = "application/xml, */*";
    
    private HttpPropInfo info;
    
    /**
     * Each call path configures the builder in place before buildClient, so a second call on the
     * same instance starts from the first call's settings.
     */
    private final HttpClientBuilder2 builder;
    private final HttpRequestFactory factory;
    
    /**
     * Creates the GET request; the package-private constructor can supply a different factory.
     */
    interface HttpRequestFactory {
        public HttpGet get(URI uri);
    }
    
    static class HttpRequestFactoryImpl implements HttpRequestFactory {
        @Override
        public HttpGet get(URI uri) {
            return new HttpGet(uri);
        }
    }
    
    HttpRequestCallable(HttpPropInfo info, HttpClientBuilder2 builder, HttpRequestFactory factory) {
        this.info = info;
        this.builder = builder;
        this.factory = factory;
    }

    public HttpRequestCallable(HttpPropInfo info) {
        this(info, new HttpClientBuilder2(), new HttpRequestFactoryImpl());
    }

    /**
     * Dispatches on authentication type. BASIC with the username UCD_BEARER_AUTHORIZATION_TOKEN is
     * sent as bearer, with the password as the token. Other BASIC entities use basic
     * authentication, and BEARER uses bearer. The getter parses lazily, so an unknown stored type
     * throws here.
     */
    @Override
    public String call() throws Exception {
        String result = null;
        if (info.getHttpAuthenticationType() == HttpPropInfo.HttpAuthenticationType.BASIC
            && info.getUsername() != null
            && info.getUsername().equals("UCD_BEARER_AUTHORIZATION_TOKEN")) {
            result = callWithBearer();
        }
        else if (info.getHttpAuthenticationType() == HttpPropInfo.HttpAuthenticationType.BASIC) {
            result = callWithBasicAuthentication();
        }
        else if (info.getHttpAuthenticationType().equals(HttpPropInfo.HttpAuthenticationType.BEARER)) {
            result = callWithBearer();
        }
        return result;
    }

    private String callWithBearer() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Retrieving data from " + info.getUrl() + " with Bearer.");
        }
        builder.setPreemptiveAuthentication(true);
        
        URI uri = new URI(info.getUrl());
        HttpGet request = factory.get(uri);
        
        // The stored password is decrypted and sent as the token; this path never uses the
        // username.
        request.setHeader("Authorization", "Bearer " + CryptStringUtil.decrypt(info.getPassword()));
        
        CloseableHttpClient client = builder.buildClient();
        
        return callWithClient(client, request);
    }
    
    private String callWithBasicAuthentication() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Retrieving data from " + info.getUrl() + " with username " + info.getUsername());
        }
        // Null credentials are skipped rather than set, leaving whatever the builder already
        // holds.
        if (info.getUsername() != null) {
            builder.setUsername(info.getUsername());
        }
        if (info.getPassword() != null) {
            builder.setPassword(CryptStringUtil.decrypt(info.getPassword()));
        }
        builder.setPreemptiveAuthentication(true);
        
        URI uri = new URI(info.getUrl());
        HttpGet request = factory.get(uri);
        CloseableHttpClient client = builder.buildClient();
        return callWithClient(client, request);
    }

    /**
     * Any status outside 200 to 299 throws. For example, a 404 gives a TranslatableException
     * carrying the URL and the reason phrase. The inner finally consumes the entity even when that
     * exception is thrown, and the outer finally closes the client in every case, including when
     * execute itself fails.
     */
    private String callWithClient(CloseableHttpClient client, HttpGet request) throws Exception {
        String result = null;
        if (info.getFormat() == HttpPropInfo.HttpDataFormat.JSON) {
            request.setHeader("Accept", ACCEPT_JSON);
        }
        else if (info.getFormat() == HttpPropInfo.HttpDataFormat.XML) {
            request.setHeader("Accept", ACCEPT_XML);
        }
        
        HttpResponse response = null;
        try {
            try {
                response = client.execute(request);
                
                int responseCode = response.getStatusLine().getStatusCode();
                
                if (responseCode < 200 || responseCode >= 300) {
                    throw new TranslatableException("An problem occurred retrieving data from url: %s. Reason: %s", 
                            info.getUrl(), response.getStatusLine().getReasonPhrase());
                }
                else {
                    // response code was a 2**, so it was successful.
                    result = IO.readText(response.getEntity().getContent());
                    // At trace level the whole response body is logged.
                    if (log.isTraceEnabled()) {
                        log.trace(result);
                    }
                }
            }
            finally {
                if (response != null) {
                    EntityUtils.consume(response.getEntity());
                }
            }
        }
        finally {
            client.close();
        }
        return result;
    }


}
