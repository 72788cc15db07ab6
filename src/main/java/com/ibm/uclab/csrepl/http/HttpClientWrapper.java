/*
 * The HTTP client the codestation client talks through: one pooled client from
 * HttpClientBuilder2, with connect and socket timeouts applied to every request that does not set
 * its own. close releases the client and its connections.
 */
package com.ibm.uclab.csrepl.http;

import com.torrotix.commons.httpcomponentsutil.HttpClientPackage;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpClientWrapper implements Closeable {
    private final CloseableHttpClient client;
    private volatile RequestConfig requestConfig;

    public HttpClientWrapper(HttpClientPackage clientPackage) {
        this.client = Objects.requireNonNull(clientPackage.getClient());
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    /**
     * Sets the connect and socket (read) timeouts in milliseconds; 0 means no timeout.
     */
    public void setTimeout(int connectTimeout, int socketTimeout) {
        this.requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
    }

    /**
     * Executes the request; the caller consumes or closes the response entity.
     */
    public HttpResponse execute(HttpUriRequest req) throws IOException {
        RequestConfig rc = requestConfig;
        if (rc != null && req instanceof HttpRequestBase) {
            HttpRequestBase base = (HttpRequestBase) req;
            if (base.getConfig() == null) {
                base.setConfig(rc);
            }
        }
        return client.execute(req);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
