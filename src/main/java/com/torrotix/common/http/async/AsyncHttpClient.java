/*
 * Posts string bodies asynchronously through an Apache CloseableHttpAsyncClient and reports each
 * result through a LoggingHttpFutureCallback. All callbacks created by one instance share its
 * inProgressCount, so inProgressCount() gives the number of submitted requests not yet completed,
 * failed or cancelled. start() must be called before submitMessage, and close() when done. The
 * default constructor builds a pooled client with fixed timeouts and daemon I/O threads.
 */
package com.torrotix.common.http.async;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpClient {

    private static final int MAX_SUBMISSION_THREADS = 20;
    /**
     * Values are in milliseconds: 10 seconds to connect and 30 seconds of socket inactivity.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    private static final String SUBMISSION_THREAD_FACTORY_NAME = "webhook-service-submission-threads";

    private final CloseableHttpAsyncClient httpClient;
    private final AtomicInteger inProgressCount = new AtomicInteger(0);

    /**
     * Constructor.
     *
     * @param httpClient the asynchronous HTTP client to use.
     */
    public AsyncHttpClient(CloseableHttpAsyncClient httpClient) {
        this.httpClient = Objects.requireNonNull(httpClient);
    }

    /**
     * Constructor using a default pooled asynchronous HTTP client.
     *
     * @throws IOReactorException
     */
    public AsyncHttpClient() throws IOReactorException {
        // The timeouts are set both as request defaults and on the I/O reactor. The 20 I/O threads
        // are daemons, so they alone do not keep the JVM running.
        this(HttpAsyncClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(SOCKET_TIMEOUT)
                        .setConnectTimeout(CONNECTION_TIMEOUT)
                        .build())
                .setConnectionManager(new PoolingNHttpClientConnectionManager(new DefaultConnectingIOReactor(IOReactorConfig.custom()
                        .setIoThreadCount(MAX_SUBMISSION_THREADS)
                        .setConnectTimeout(CONNECTION_TIMEOUT)
                        .setSoTimeout(SOCKET_TIMEOUT)
                        .build(), new NamedThreadFactory(SUBMISSION_THREAD_FACTORY_NAME, NamedThreadFactory.ThreadMode.DAEMON))))
                .build());
    }

    public void start() {
        httpClient.start();
    }

    public void close()
            throws IOException {
        httpClient.close();
    }

    public int inProgressCount() {
        // Returns a snapshot that other threads may change right after, so a caller waiting for
        // zero has to poll.
        return inProgressCount.get();
    }

    /**
     * Send the given message content as an HTTP POST message to the given URL
     * using this service's asynchronous HTTP client. Once the message has been
     * sent, notify the given callback.
     *
     * @param url The URL to which the POST data will be delivered.
     * @param messageBody The content of the message to be sent.
     * @param contentType The content type to include with the message
     * @param retriesAllowed Whether or not retries are allowed.
     * @param serviceCallback The callback to be notified of the result of the
     * message send.
     * @throws IOException
     * @throws URISyntaxException
     */
    public void submitMessage(String url,
            String messageBody, String contentType, boolean retriesAllowed,
            LoggingHttpFutureCallback.CompletedCallback serviceCallback) throws IOException, URISyntaxException {
        // HttpPost parses the URL here, so a malformed one throws before any callback exists or
        // the counter changes.
        HttpPost httpPost = new HttpPost(url);

        // Set the body of the message.
        StringEntity ent = new StringEntity(messageBody, "UTF-8");

        // Set the content type on the entity if we have one. We're just going
        // to leave it blank if we don't.
        if (StringUtils.isNotEmpty(contentType)) {
            ent.setContentType(contentType);
        }

        httpPost.setEntity(ent);

        // A fresh context per request, so no state carries over between submissions.
        HttpContext context = new BasicHttpContext();

        // Submit the message.
        LoggingHttpFutureCallback httpCallback = new LoggingHttpFutureCallback(url, serviceCallback, retriesAllowed, inProgressCount);
        // The callback's constructor has already counted this request. execute returns at once,
        // and the outcome arrives later on an I/O thread.
        httpClient.execute(httpPost, context, httpCallback);
    }
}
