/*
 * Client of a server's codestation service at <url>/codestation/v1: makes builders that upload an
 * artifact set (content or metadata only) and serves the download operation. The HTTP client is
 * owned by this object and closed with it.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CodestationClient implements Closeable {
    private static final Logger log = Logger.getLogger(CodestationClient.class);

    static final String SERVICE_PATH = "/codestation/v1";

    public static final Errors errors = new Errors(log);

    private final String serviceUrl;
    private final HttpClientWrapper client;
    private boolean started;
    private boolean closed;

    /**
     * @param url the server's base URL, or the codestation service URL itself
     */
    public CodestationClient(String url, HttpClientWrapper client) {
        String u = Objects.requireNonNull(url).trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        this.serviceUrl = u.endsWith(SERVICE_PATH) ? u : u + SERVICE_PATH;
        this.client = Objects.requireNonNull(client);
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public HttpClientWrapper getHttpClient() {
        return client;
    }

    public synchronized void start() {
        if (closed) {
            throw new IllegalStateException("Client closed");
        }
        started = true;
    }

    /** Builder uploading the set's content as it is added; commit publishes it. */
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) {
        assertStarted();
        return new ArtifactSetBuilderClientData(Objects.requireNonNull(artifactSetId), client, serviceUrl);
    }

    /** Builder uploading only the metadata (with hashes and lengths) at commit. */
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) {
        assertStarted();
        return new ArtifactSetBuilderClientMeta(Objects.requireNonNull(artifactSetId), client, serviceUrl);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        started = false;
        client.close();
    }

    synchronized void assertStarted() {
        if (!started) {
            throw new IllegalStateException(closed ? "Client closed" : "Client not started");
        }
    }
}
