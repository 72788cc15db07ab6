/*
 * Sends GET, PUT and DELETE requests to paths under a fixed base URL, always using one username
 * and password. Every public call builds its request, adds the caller's headers and then passes it
 * to doOnUrl. That method sets the common headers, obtains a client from the shared client
 * factory, runs the request, turns error statuses into exceptions and always closes the client.
 * Responses come back as UTF-8 text.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Class to handle REST calls into ULandscaper server
 */
public class Rester {

    private static final Logger log =
        Logger.getLogger(Rester.class);

    private String username;
    private String password;
    private String baseUrl;

    /**
     * Passed as the timeout to every client this class obtains.
     */
    private static int DEFAULT_TIMEOUT = 180000;

    /**
     * Constructor
     * @param baseUrl for REST calls
     */
    public Rester(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        // Ensures a trailing slash so that a base of api becomes api/ and the suffix v1/x then
        // gives api/v1/x. A null base URL fails here with a NullPointerException.
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
        this.username = username;
        this.password = password;
    }

    /**
     * Get the URL stored
     * @return string
     */
    public String getLandscaperRestUrl() {
        return baseUrl;
    }

    /**
     * Helper method to execute a GET REST call
     * @param suffix of url
     * @param headers are headers to use
     * @return string
     * @throws IOException exception
     */
    public String getOnUrl(String suffix, Map<String,String> headers)
        throws IOException {

        String url = getLandscaperRestUrl() + suffix;
        String result = null;

        HttpGet request = new HttpGet(url);
        addHeaders(request, headers);
        log.debug("GET on url " + url);
        result = doOnUrl(request);
        return result;
    }

    /**
     * Helper method to execute a GET REST call
     * @param suffix of url
     * @return string
     * @throws IOException exception
     */
    public String getOnUrl(String suffix)
        throws IOException {
        return getOnUrl(suffix, null);
    }

    /**
     * Helper method to execute a PUT REST call
     * @param suffix is the REST call
     * @param toPut is payload of the request
     * @param headers are headers to use
     * @return string
     * @throws IOException exception
     */
    public String putOnUrl(String suffix,
                           String toPut,
                           Map<String,String> headers)
        throws IOException {

        String result = null;

        String url = getLandscaperRestUrl() + suffix;

        HttpPut request = new HttpPut(url);
        addHeaders(request, headers);

        log.debug("PUT on url " + url);
        // A null payload sends the PUT with no body.
        if (toPut != null) {
            log.debug("... with body " + "\n" + toPut);
            // The body is encoded as UTF-8 text/plain.
            HttpEntity requestEntity = new StringEntity(toPut,
                                                        ContentType.create("text/plain", StandardCharsets.UTF_8));
            request.setEntity(requestEntity);
        }
        result = doOnUrl(request);
        return result;
    }

    /**
     * Add the headers to the method
     *
     * @param method the http request
     * @param headers the headers, can be null
     */
    private void addHeaders(HttpRequestBase method, Map<String, String> headers) {
        // A null or empty map adds nothing; addHeader appends, so these go alongside any header
        // already present.
        if (headers != null) {
            Set<String> keys = headers.keySet();
            if (!keys.isEmpty()) {
                for (String key : keys) {
                    method.addHeader(key, headers.get(key));
                }
            }
        }
    }

    /**
     * Helper method to execute a PUT REST call
     * @param suffix is the REST call
     * @param toPut is payload of the request
     * @return String
     * @throws IOException exception
     */
    public String putOnUrl(String suffix, String toPut)
        throws IOException {
        return putOnUrl(suffix, toPut, null);
    }

    /**
     * Set the general headers for a message
     *
     * @param method A GET/PUT/DELETE
     */
    private void setHeaders(HttpRequestBase method) {
        // setHeader replaces existing values, and doOnUrl calls this after addHeaders, so a
        // caller-supplied Content-Type or X-Requested-With is overwritten.
        method.setHeader("Content-Type", "application/json; charset=UTF-8");
        method.setHeader("X-Requested-With", "XMLHttpRequest");
    }

    /**
     * DELETE helper method
     * @param suffix base resource URL
     * @throws IllegalStateException exception
     * @throws IOException exception
     */
    public void deleteOnUrl(String suffix) throws IllegalStateException, IOException {

        String url = getLandscaperRestUrl() + suffix;
        HttpDelete request = new HttpDelete(url);

        // Send the request
        log.debug("DELETE on url " + url);
        // The response text is discarded; errors still surface as exceptions.
        doOnUrl(request);
    }

    /**
     * Helper method to execute HTTP commands
     * @param request can be get/put/delete
     * @return string which is result
     * @throws IOException exception
     * @throws IllegalStateException exception
     */
    private synchronized String doOnUrl(HttpRequestBase request)
        throws IOException, IllegalStateException {

        // Being synchronized, this method handles one request at a time per Rester. This empty
        // result is returned when the response has no entity.
        String result = "";

        // Only the path is kept, so logs and error messages omit host and query.
        String url = request.getURI().getPath();

        HttpEntity entity = null;
        setHeaders(request);

        // A new client is obtained on every call with this instance's credentials and released in
        // the finally block, even on failure.
        CloseableHttpClient httpClient = getUDHttpClientFactory().getHttpClient(username, password, DEFAULT_TIMEOUT);
        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine status = response.getStatusLine();

            entity = response.getEntity();
            // Status codes are checked only when the response carries an entity.
            if (entity != null) {
                result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                String message = "Received reponse " + status.getStatusCode()
                    + ":" + status.getReasonPhrase()
                    + " from " + request.getMethod()
                    + " @ " + url;
                log.debug(message);
                log.debug(result);

                // 401 and 404 get specific messages, and the 404 message names the base URL rather
                // than the failing path.
                if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    throw new TranslatableException("Error: Invalid username or password");
                }
                else if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    throw new TranslatableException("Error: Landscaper url '%s' is invalid", baseUrl);
                }
                else if ((status.getStatusCode() < HttpStatus.SC_OK) || (status.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES)) {
                    String errorMessage = StringUtils.isEmpty(result) ? "Error: " + message : result;
                    throw new RuntimeException(errorMessage);
                }
            }
        } catch (IllegalStateException ise) {
            // Because this catch comes first, an IllegalStateException is wrapped here with the
            // method and path rather than rethrown by the RuntimeException clause.
            throw new TranslatableException(
                "IllegalStateException while trying to %s on url: %s", ise,
                new Object[]{request.getMethod(), url});
        } catch (IOException ioe) {
            throw new TranslatableException(
                "IOException while trying to %s on url: %s", ioe,
                new Object[]{request.getMethod(), url});

        } catch (RuntimeException re) {
            // Other runtime exceptions, including the one thrown above for bad statuses, propagate
            // unchanged instead of being wrapped by the generic handler below.
            throw re;

        } catch (Exception e) {
            throw new TranslatableException(
                "Error making HTTP request: %s", e, new Object[]{e.getMessage()});
        } finally {
            if ((entity != null)) {
                // Consuming the entity releases its content stream before the client is closed.
                EntityUtils.consume(entity);
            }
            getUDHttpClientFactory().closeClient(httpClient);
        }

        return result;
    }

    /**
     * Returns UDHttpClientFactory instance
     * @return UDHttpClientFactory instance
     */
    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }
}
