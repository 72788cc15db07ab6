/*
 * Downloads a versioned plugin archive and its expected hash over HTTP, checks the archive's
 * digest, and unpacks it into a directory under the storage directory named after plugin ID,
 * version and hash. getHash fetches the hash text. fetch downloads the zip to a temp file, checks
 * it against that hash, extracts and transcodes it in a temp directory, then moves that directory
 * into place. Both send their GETs through executeGetMethod, which retries network errors, 429 and
 * 503 with randomized, doubling waits. A proxy given through setProxy takes precedence over the
 * HttpConnectionSettings proxy, and setHttpConnectionSettings must be called before fetch or
 * getHash.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * As a ProxyListener, setProxy replaces the proxy used for later requests; getProxy shows how that
 * choice combines with the settings.
 */
public class FetcherHttp 
extends Fetcher 
implements ProxyListener {
    
    private static final Logger logger = Logger.getLogger(FetcherHttp.class);

    private static final String restUrl = "/plugins/";
    
    /**
     * Read from a system property when the class loads; the default of Integer.MAX_VALUE means
     * retriable failures are retried with no practical limit.
     */
    private static final int MAX_DOWNLOAD_TRIES =
            Integer.getInteger("com.torrotix.air.plugin.command.runtime.FetcherHttp.numTries", Integer.MAX_VALUE);
    
    /** Maximum wait time between retries */
    private static final int MAX_RETRY_WAIT_PERIOD =
            Integer.getInteger("com.torrotix.air.plugin.command.runtime.FetcherHttp.maxRetryWaitPeriod", 4 * 60 * 1000);
    
    /**
     * Sentinels compared by identity and never used as real hosts. PROXY_UNSET means setProxy was
     * never called, so getProxy falls back to the settings. PROXY_NONE records an explicit
     * setProxy(null), which turns proxying off even when the settings would proxy.
     */
    private static final HttpHost PROXY_NONE = new HttpHost("PROXY_NONE");
    private static final HttpHost PROXY_UNSET = new HttpHost("PROXY_UNSET");
    
    /**
     * Null until setHttpConnectionSettings is called; fetch and getHash reject that state, while
     * getBaseUrl and createHostConfiguration read it without a check.
     */
    private HttpConnectionSettings settings;
    /**
     * Supplied by the constructor or built lazily by getHttpClient on the first request, then
     * reused for every request.
     */
    private HttpClient httpClient;
    
    /**
     * When non-null, names a response header that must equal "true" on non-200 responses, or the
     * response is retried; the other two constructors leave it null, which skips the check.
     */
    private String serverHeaderName;
    private HttpHost proxy;

    /**
     * Source of the random jitter in executeGetMethod's retry waits.
     */
    private final Random rand;
    
    /**
     * Chains to the two-argument constructor, then turns on the server header check in
     * retryIfResponseNotFromUCD.
     */
    public FetcherHttp(File storageDir, HttpClient httpClient, String serverHeaderName) {
        this(storageDir, httpClient);
        this.serverHeaderName = serverHeaderName;
    }
    
    public FetcherHttp(File storageDir, HttpClient httpClient) {
        super(storageDir);
        this.httpClient = httpClient;
        rand = new Random();
        proxy = PROXY_UNSET;
    }
    
    /**
     * Leaves httpClient null, so getHttpClient builds one from system properties and settings on
     * first use; serverHeaderName also stays null.
     */
    @Deprecated
    public FetcherHttp(File storageDir) {
        super(storageDir);
        rand = new Random();
        proxy = PROXY_UNSET;
    }
    
    /**
     * Resolves the effective proxy. An explicit host from setProxy wins, and after setProxy(null)
     * there is none. If setProxy was never called, the settings' proxy host and port are used when
     * shouldProxy says so, else null. A null result leaves the request config untouched in
     * configureProxy.
     */
    public HttpHost getProxy() {
        HttpHost proxy = getProxy0();
        if (proxy == PROXY_UNSET) {
            if (settings != null && settings.shouldProxy()) {
                return new HttpHost(settings.getProxyHost(), settings.getProxyPort());
            }
            else {
                return null;
            }
        }
        else if (proxy == PROXY_NONE) {
            return null;
        }
        return proxy;
    }
    
    /**
     * Reads the field under the same lock setProxy writes it with, so a value set on another
     * thread is seen even though getProxy itself is not synchronized.
     */
    protected synchronized HttpHost getProxy0() {
        return proxy;
    }

    @Override
    public synchronized void setProxy(HttpHost proxy) {
        // Null is stored as PROXY_NONE rather than null, so getProxy can tell an explicit "no
        // proxy" from never having been told.
        if (proxy == null) {
            this.proxy = PROXY_NONE;
        }
        else {
            this.proxy = proxy;
        }
    }

    /**
     * Returns this so it can be chained after the constructor. Replacing the settings later does
     * not rebuild a client that getHttpClient has already cached.
     */
    public FetcherHttp setHttpConnectionSettings(
            HttpConnectionSettings settings) {
        this.settings = settings;
        return this;
    }

    private String getFileUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".zip";
    }
    
    private String getHashUrl(String id, Long version) {
        return getBaseUrl(id, version) + ".hash";
    }
    
    /**
     * Builds the server-relative path without extension, dropping one trailing slash from the
     * settings path. For example, path "/ctx/", id "foo" and version 3 give "/ctx/plugins/foo_3";
     * with an empty path the result is "/plugins/foo_3".
     */
    private String getBaseUrl(String id, Long version) {
        String path = settings.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() -1);
        }
        return path + restUrl + id + "_" + version;
    }

    /**
     * Synchronized so concurrent callers build at most one client. Certificates go unverified only
     * when verify.server.identity is "false". The proxy values passed to the builder are the
     * settings as they are at first use, because the client is cached afterwards, and are passed
     * only when a proxy applies then, since the client's proxy is used for every request to which
     * configureProxy gives none.
     */
    private synchronized HttpClient getHttpClient() {
        if (httpClient != null) {
            return httpClient;
        }
        
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        boolean verifyServerIdentity =
                Boolean.parseBoolean(System.getProperty("verify.server.identity", "true"));
        builder.setTrustAllCerts(!verifyServerIdentity);

        // getProxy() acts only as a gate here; the builder always receives the settings' host,
        // port and credentials, and configureProxy passes no credentials per request.
        if (getProxy() != null) {
            builder.setProxyHost(settings.getProxyHost());
            builder.setProxyPort(settings.getProxyPort());
            builder.setProxyUsername(settings.getProxyUserName());
            builder.setProxyPassword(settings.getProxyPassword());
        }

        return httpClient = builder.buildClient();
    }
    
    /**
     * Builds the target host from the settings' scheme, host and port, reading them under the
     * settings' lock. A port of -1 (none in the server URI) makes HttpHost use the scheme's
     * default port.
     */
    private HttpHost createHostConfiguration() {
        synchronized (settings) {
            String scheme = settings.getScheme();
            String hostName = settings.getHostName();
            int port = settings.getPort();

            return new HttpHost(hostName, port, scheme);
        }
    }

    /**
     * Downloads, verifies, extracts and transcodes the plugin, returning
     * storageDir/pluginId_version_hash, e.g. "foo_3_<hash>" for id foo and version 3. Because the
     * hash is part of the name, a changed archive under the same version lands in a new directory.
     * The work happens in temp files beside the result, and the outer finally removes them after
     * success and failure alike.
     */
    @Override
    protected File fetch(String pluginId, Long version, String hash)
    throws FetcherException {
        // Arguments and settings are checked before any temp file is created, so a bad call leaves
        // nothing on disk.
        if (pluginId == null) {
            logger.error("No pluginId was given to " 
                    + "fetch()." 
            );
            throw new NullPointerException(
                    "No pluginId was given to " 
                            + "fetch()." 
            );
        }
        if (version == null) {
            logger.error("No version was given to " 
                    + "fetch()." 
            );
            throw new NullPointerException(
                    "No version was given to " 
                            + "fetch()." 
            );
        }
        if (hash == null) {
            logger.error("No hash was given to " 
                    + "fetch()."
            );
            throw new NullPointerException(
                    "No hash was given to " 
                            + "fetch()." 
            );
        }
        if (settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException("No HttpConnectionSettings was set in the FetcherHttp.");
        }
        
        String prefix = pluginId + "_" + version.toString();
        File tmpZip = null;
        File tmpDir = null;
        
        File resultDir = new File(storageDir, prefix + "_" + hash);
        
        try {
            try {
                // createTempFile gives a unique name on each call, so concurrent fetches of the
                // same plugin and version don't share temp files.
                tmpZip = File.createTempFile(prefix + "_", ".zip.tmp", storageDir)
                        .getAbsoluteFile();

                tmpDir = File.createTempFile(prefix + "_", "_tmp", storageDir)
                        .getAbsoluteFile();
            
                // We want an empty directory so we discard the file and replace it
                // with a directory.
                tmpDir.delete();
                tmpDir.mkdir();
            }
            catch (IOException e) {
                throw new FetcherException("Failed to create temporary files", e);
            }

            logger.info("Downloading Plugin to: " + tmpZip.getAbsolutePath());

            String fileUrl = getFileUrl(pluginId, version);
            HttpHost host = createHostConfiguration();
            HttpGet method = new HttpGet(fileUrl);

            try {
                // Returns only on a 200. A non-retried status or exhausted retries surfaces as an
                // exception, which the catch below wraps.
                HttpResponse response = executeGetMethod(host, method);

                // Recreates the storage directory if it has vanished. A failure here is only
                // logged; the copy below then fails and is wrapped as a FetcherException.
                File parentDirectory = tmpZip.getCanonicalFile().getParentFile();
                if (!parentDirectory.exists()) {
                    if (!parentDirectory.mkdirs()) {
                        logger.error("Could not create directory " + parentDirectory.getAbsolutePath());
                    }
                }
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, tmpZip);
                dataStream.close();
                
                // The download counts only if its digest matches; a mismatch's FetcherException is
                // wrapped like any other error below.
                verifyDigest(tmpZip, hash);
            }
            catch (Exception e) {
                // InterruptedException comes from the retry sleep; restoring the flag lets callers
                // still see the interrupt.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new FetcherException(
                        "Error downloading plugin from " 
                                + host.toURI() 
                                + fileUrl, 
                        e
                );
            }
            finally {
                // Runs after success or failure, so the connection is given back whether or not
                // the body was read.
                method.releaseConnection();
            }
            
            try {
                logger.info("Extracting Plugin zip: " + tmpZip + " to: " + tmpDir);
                IO.unzip(tmpZip, tmpDir);
            }
            catch (IOException e) {
                throw new FetcherException(
                        "Failed to extract Plugin zip file '" + tmpZip + "'.", 
                        e
                );
            }

            try {
                // Transcoding runs on the temp tree before the move, so the result directory
                // appears only once extraction and transcoding have both succeeded.
                new CharsetTranscoder(tmpDir).transcode();
            } catch (IOException e) {
                throw new FetcherException("Failed to transcode a file");
            }

            try {
                logger.info("Finalizing Plugin directory: " + tmpDir + " to: " + resultDir);
                IO.move(tmpDir, resultDir);
            }
            catch (IOException e) {
                throw new FetcherException(
                        "Failed to finalize Plugin directory '" + tmpDir + "'.", 
                        e
                );
            }
        }
        finally {
            try {
                // Runs on every path. delete skips the null left when createTempFile failed first,
                // and cleanup failures are only logged, so they don't replace the exception
                // already in flight.
                delete(tmpZip);
            }
            catch (IOException e) {
                logger.error(
                        "Could not clean up failed download of " 
                                + pluginId 
                                + " to " 
                                + tmpZip, 
                        e
                );
            }
            try {
                // Also runs after a successful move.
                delete(tmpDir);
            }
            catch (IOException e) {
                logger.error(
                        "Could not clean up failed extraction of " 
                                + pluginId 
                                + " to " 
                                + tmpDir, 
                        e
                );
            }
        }
        
        return resultDir;
    }

    /**
     * Fetches the expected hash text from the base URL plus ".hash", e.g.
     * "/ctx/plugins/foo_3.hash", and returns it exactly as read, without trimming. verifyDigest
     * later compares it with the archive's hex digest, ignoring case.
     */
    @Override
    protected String getHash(String id, Long version)
    throws FetcherException {
        if (id == null) {
            logger.error("No id was given to " 
                    + "getHash()." 
            );
            throw new NullPointerException(
                    "No id was given to " 
                            + "getHash()." 
            );
        }
        if (version == null) {
            logger.error("No version was given to " 
                    + "getHash()." 
            );
            throw new NullPointerException(
                    "No version was given to " 
                            + "getHash()." 
            );
        }
        if (settings == null) {
            logger.error("No HttpConnectionSettings was set in the FetcherHttp.");
            throw new IllegalStateException("No HttpConnectionSettings was set in the FetcherHttp.");
        }
        
        String result = null;
        
        String hashUrl = getHashUrl(id, version);
        HttpHost host = createHostConfiguration();
        HttpGet method = new HttpGet(hashUrl);
        
        try {
            HttpResponse response = executeGetMethod(host, method);

            result = IO.readText(response.getEntity().getContent());
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new FetcherException(
                    "Error downloading plugin hash from " 
                            + host.toURI() 
                            + hashUrl, 
                    e
            );
        }
        finally {
            method.releaseConnection();
        }
        
        // An empty body counts as a missing hash even though the server answered 200.
        if (result == null || result.length() == 0) {
            throw new FetcherException(
                    "Could not find hash for Plugin ID '" 
                    + id 
                    + "' and version '" 
                    + version 
                    + "' at " 
                    + hashUrl
            );
        }
        
        logger.trace("Found hash: " + result);
        
        return result;
    }
    
    /**
     * Sends the GET until a 200 arrives, looping only on RetriableException. Network IOExceptions
     * and 429 or 503 responses are retriable, as is any non-200 response that fails the server
     * header check. 401, 403, 404, 500 and other statuses throw a plain IOException, which leaves
     * the loop at once. The same HttpGet is reused on each try, and the caller must release its
     * connection.
     */
    private HttpResponse executeGetMethod(HttpHost hostConfig, HttpGet method)
    throws IOException, InterruptedException {
        HttpResponse response = null;
        int numTries = 0;
        // Stays zero until the first retriable failure sets it from that exception's initial
        // delay; later failures keep doubling it regardless of their own delays.
        int retryWaitPeriod = 0;

        while (true) {
            try {
                ++numTries;
                if (logger.isDebugEnabled()) {
                    String path = method.getURI().getPath(); // Just show the path in the log
                    logger.debug("Trying to get from server " + path
                            + ". Try #:" + numTries);
                }

                try {
                    // Applied on every try, so a proxy changed through setProxy between retries
                    // takes effect.
                    configureProxy(method);
                    response = getHttpClient().execute(hostConfig, method);
                } catch (IOException e) {
                    // Assume we're OK to retry all network issues here.
                    throw new RetriableException("Error making http call", 5000, e);
                }

                // Non-OK responses: 429 and 503 are retried, the rest fail
                int statusCode = response.getStatusLine().getStatusCode();
                String reason = response.getStatusLine().getReasonPhrase();
                if (statusCode != HttpStatus.SC_OK) {
                    // Runs before the status switch. With serverHeaderName set, any non-200
                    // response lacking the header value "true", even a 404, is therefore retried
                    // with the shorter 5-second base delay.
                    retryIfResponseNotFromUCD(response);

                    switch (statusCode) {
                        case HttpStatus.SC_UNAUTHORIZED: 
                            throw new IOException(
                                    "Unauthorized access."
                            );
                        case HttpStatus.SC_FORBIDDEN:
                            throw new IOException(reason);
                        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                            InputStream content = response.getEntity().getContent();
                            throw new IOException(reason + ": " + IO.readText(content));
                        case HttpStatus.SC_NOT_FOUND:
                            throw new IOException(
                                    "404 Not Found: "
                                            + method.getURI()
                            );
                        case HttpStatus.SC_SERVICE_UNAVAILABLE:
                            throw new RetriableException("Service Unavailable", 60000);
                        case 429:
                            throw new RetriableException("Too Many Requests", 60000);
                        default:
                            throw new IOException(reason);
                    }
                }
                
                break; // Got a response
            }
            catch (RetriableException e) {
                // Drains the failed response's body before sleeping, so its connection can be
                // reused.
                if (response != null) {
                    EntityUtils.consumeQuietly(response.getEntity());
                }
                // After numTries reaches the limit, the failure becomes a non-retriable
                // IOException that wraps the last RetriableException.
                if (numTries >= MAX_DOWNLOAD_TRIES) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error retrieving plugin hash.", e);
                    }
                    throw new IOException("Error retrieving file", e);
                }
                
                // With the defaults, a network error sets the window to 5000 ms. Sleeps are then
                // drawn uniformly from [0, 5000), [0, 10000), [0, 20000) and so on, until the
                // window reaches MAX_RETRY_WAIT_PERIOD, 240000 ms by default. A first failure from
                // a 503 or 429 starts the window at 60000 instead.
                if (retryWaitPeriod == 0) {
                    retryWaitPeriod = e.getInitialDelay();
                }
                
                // Wait a random amount of time between now and when
                // the wait period expires.  This ensures that the agents won't
                // hammer the server all at the same time.
                Thread.sleep(rand.nextInt(retryWaitPeriod));
                
                // Double the wait period for the next try up to the max.
                retryWaitPeriod = Math.min(MAX_RETRY_WAIT_PERIOD, (retryWaitPeriod << 1));
            }
        }
        
        return response;
    }

    /**
     * Unless the configured header is present with exactly "true" (case-sensitive), the response
     * is treated as not coming from the expected server and is retried rather than failed. Does
     * nothing when serverHeaderName is null.
     */
    private void retryIfResponseNotFromUCD(HttpResponse response) throws RetriableException {
        if (serverHeaderName != null) {
            Header serverContacted = response.getFirstHeader(serverHeaderName);
            
            if ((serverContacted == null) || !(serverContacted.getValue()).equals("true")) {
                throw new RetriableException("Could not reach server to download plugin", 5000);
            }
        }
    }
    
    private void delete(File f) throws IOException {
        if (f != null) {
            IO.delete(f);
        }
    }
    
    /**
     * Hashes the file with IO.sha256Digester and compares the uppercase hex with hexDigest,
     * ignoring case, so a lowercase server hash still matches.
     */
    private void verifyDigest(File f, String hexDigest)
            throws IOException, FetcherException {
        MessageDigest digest = IO.sha256Digester();
        IO.digest(f, digest);
        byte[] digestBytes = digest.digest();
        String digestString = toHex(digestBytes);
        if (!digestString.equalsIgnoreCase(hexDigest)) {
            throw new FetcherException(
                    "Error downloading plugin " 
                            + f + " - expected digest " 
                            + hexDigest 
                            + ", actual digest " 
                            + digestString
            );
        }
        logger.info("Verified hash: " + digestString + " of " + f.getAbsolutePath());
    }

    /**
     * Writes two uppercase hex digits per byte; Formatter adds 256 to negative bytes, so (byte) -1
     * becomes "FF".
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Copies any existing request config, so only its proxy is replaced. When getProxy is null the
     * request is left as it is, and the default proxy, if any, that getHttpClient built into the
     * client applies.
     */
    private void configureProxy(HttpGet req) {
        HttpHost proxy = getProxy();
        if (proxy == null) {
            return;
        }
    
        RequestConfig config = req.getConfig();
        final RequestConfig.Builder configBuilder;
        if(null != config) {
          configBuilder = RequestConfig.copy(config);
        } else {
          configBuilder = RequestConfig.custom();
        }
        configBuilder.setProxy(proxy);
        req.setConfig(configBuilder.build());
        if (logger.isTraceEnabled()) {
            logger.trace("Connecting through proxy " + proxy.getHostName() + ":" + proxy.getPort());
        }
    }


}
