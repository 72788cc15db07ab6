/*
 * Relays one HTTP request to the server at the configured external URL and returns the raw
 * response. It uses a single pooled Apache HttpClient that the constructor builds once and every
 * call shares. Each call joins the base URL with the given path and signs the request with a token
 * built from the current user id, the method, the path and the current time. It then copies the
 * caller's headers, adds its own Authorization header and runs the request in a fresh context that
 * holds no credentials and only the supplied cookies. The protected getters can be overridden to
 * replace the builders, context, base URL, user and cookie store.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.ds.HelperLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.tasks.DfeToken;
import com.torrotix.ds.web.tasks.DfeTokenFactory;
import com.torrotix.ds.web.tasks.DfeTokenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

public class BackendProxyClient {

    private static final Logger log = Logger.getLogger(BackendProxyClient.class);

    /**
     * System property that sets the connection pool size. It is read once in the constructor and
     * defaults to 50.
     */
    private static final String CONN_POOL_SIZE =
        "server.dfe.backendConnectionPoolSize";

    /**
     * Credentials provider that stores nothing and always returns null, so the client never
     * answers an authentication challenge with stored credentials. Authentication comes only from
     * the Authorization header that request adds.
     */
    private static class NoCredentialsProvider implements CredentialsProvider {
        @Override
        public void setCredentials(AuthScope authscope, Credentials credentials) {
        }

        @Override
        public Credentials getCredentials(AuthScope authscope) {
            return null;
        }

        @Override
        public void clear() {
        }
    }

    /**
     * Holds no state, so one instance is shared by all requests.
     */
    private static final CredentialsProvider NO_CREDENTIALS_PROVIDER =
        new NoCredentialsProvider();

    /**
     * Built once in the constructor and reused by every request until close is called.
     */
    private CloseableHttpClient client;

    private DfeTokenFactory dfeTokenFactory;

    private HelperLookup helperLookup;


    public BackendProxyClient(boolean verifyServerIdentity) {
        this(verifyServerIdentity, new DfeTokenFactory(), new HelperLookup());
    }

    /**
     * Both collaborators must be non-null, or requireNonNull throws NullPointerException before
     * any client is built.
     */
    protected BackendProxyClient(boolean verifyServerIdentity, DfeTokenFactory dfeTokenFactory, HelperLookup dfeTokenHelperLookup) {
        this.dfeTokenFactory = Objects.requireNonNull(dfeTokenFactory);
        this.helperLookup = Objects.requireNonNull(dfeTokenHelperLookup);

        HttpClientBuilder2 builder = getClientBuilder();
        builder.setTimeoutMillis(60000);

        if (!verifyServerIdentity) {
            builder.setTrustAllCerts(true);
        }

        // The value is trimmed before parsing, so " 20 " gives 20. A non-numeric value throws
        // NumberFormatException and the constructor fails.
        int poolSize =
            Integer.parseInt(System.getProperty(CONN_POOL_SIZE, "50").trim());

        // The same limit is used for the whole pool and for each route, so requests to the single
        // backend host can use every connection.
        builder.setMaxConns(poolSize);
        builder.setMaxConnsPerRoute(poolSize);

        this.client = builder.buildClient();
    }

    /**
     * headers must be non-null because it is iterated directly, while queryParams and cookies may
     * be null. The caller owns the returned response and its entity stream.
     */
    public HttpResponse request(String method, String url,
                                String queryParams,
                                Map<String, List<String>> headers,
                                Map<String, List<String>> cookies,
                                InputStream body)
            throws IOException {

        String fullUrl = joinUrlPath(getBaseUrl(), url);
        String path = new URL(fullUrl).getPath();


        if (queryParams != null) {
            // The query string is appended exactly as received, with no re-encoding.
            fullUrl = fullUrl + "?" + queryParams;
        }

        // The helper prepares the token with initHmac before toHeader is read below.
        DfeToken token = dfeTokenFactory.create(getUserId(), method, path, System.currentTimeMillis());
        DfeTokenHelper helper = helperLookup.getDfeTokenHelper();
        helper.initHmac(token);

        RequestBuilder builder = getRequestBuilder(method, body, fullUrl);
        // Each value of a multi-valued header is added as its own header line.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey();
            for (String value : header.getValue()) {
                builder.addHeader(name, value);
            }
        }

        // Added after the caller's headers. The filter removes any incoming Authorization header,
        // so only this one is sent.
        builder.addHeader("Authorization", "X-UCD-UserID " + token.toHeader());

        HttpUriRequest req = builder.build();

        // A new context per call keeps one request's cookies out of another's, even though the
        // client is shared.
        HttpClientContext context = createClientContext();
        context.setCredentialsProvider(NO_CREDENTIALS_PROVIDER);

        setupCookies(cookies, context);

        // Timing is used only for the debug message. The response body is left unread for the
        // caller.
        long start = System.currentTimeMillis();
        HttpResponse response = client.execute(req, context);

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Got status code %d in %d milliseconds for forwarded request to '%s' method '%s'",
                response.getStatusLine().getStatusCode(),
                System.currentTimeMillis() - start,
                fullUrl, method));
        }

        return response;
    }


    /**
     * The single-argument InputStreamEntity has an unknown length, so the body is streamed as it
     * is read.
     */
    protected RequestBuilder getRequestBuilder(String method, InputStream body, String fullUrl) {
        return RequestBuilder.create(method)
                .setUri(fullUrl)
                .setEntity(new InputStreamEntity(body));
    }


    protected HttpClientContext createClientContext() {
        return HttpClientContext.create();
    }


    protected HttpClientBuilder2 getClientBuilder() {
        return new HttpClientBuilder2();
    }


    protected String getBaseUrl() {
        return SystemConfiguration.getInstance().getExternalURL();
    }

    protected String getUser() {
        return UserLookup.getUser().getName();
    }


    protected String getUserId() {
        return UserLookup.getUser().getId();
    }


    /**
     * Returns a new empty store on every call, so cookies never carry over between requests.
     */
    protected CookieStore getCookieStore() {
        return new BasicCookieStore();
    }


    /**
     * Each name/value pair becomes one cookie scoped to the external URL's host, so the client
     * sends it to that host. A null map still installs an empty store.
     */
    private void setupCookies(Map<String, List<String>> cookies, HttpClientContext context) {
        CookieStore cookieStore = getCookieStore();

        if (cookies != null) {
            for (Map.Entry<String, List<String>> cook : cookies.entrySet()) {
                String name = cook.getKey();
                for (String value : cook.getValue()) {
                    BasicClientCookie reqCookie = new BasicClientCookie(name, value);
                    reqCookie.setDomain(getCookieDomain());
                    cookieStore.addCookie(reqCookie);

                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Adding cookie %s", reqCookie));
                    }
                }
            }
        }

        context.setCookieStore(cookieStore);
    }


    private String getCookieDomain() {
        String base = getBaseUrl();

        // Strip trailing slash
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        URL url;
        try {
            url = new URL(base);
        }
        catch (MalformedURLException e) {
            throw new TranslatableException("Error communicating with backend. %s is not a valid url. Please ensure external url is correct on system settings page",
                e, base);
        }

        return url.getHost();
    }

    public void close() throws IOException {
        client.close();
    }

    private String joinUrlPath(String prefix, String suffix) {
        String p = prefix, s = suffix;

        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }

        while (s.startsWith("/")) {
            s = s.substring(1);
        }

        return p + "/" + s;
    }
}
