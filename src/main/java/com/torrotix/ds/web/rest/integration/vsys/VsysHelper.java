/*
 * Wraps an authenticated HTTP client for a cloud product's REST API, and learns which product sits
 * behind the base URL by calling its version endpoint while the helper is being built. The get,
 * post, put and delete methods all go through invokeMethod. It appends the request path to the
 * base path, adds an API-version header chosen by the detected product, asks for JSON and sends
 * the request to the base URL's host. Callers read a response with getBody and test it with isOk.
 * Because detection is a live request made in the constructor, building a helper throws a
 * RuntimeException if the server cannot be reached or answers with something other than JSON.
 */
package com.torrotix.ds.web.rest.integration.vsys;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VsysHelper {
    private static final Logger log = Logger.getLogger(VsysHelper.class);
    /**
     * Name of a system property whose integer value, in seconds, replaces the default timeout.
     */
    public static final String VSYS_TIMEOUT = VsysHelper.class.getName()+".timeout";
    public enum CloudProduct { IPAS, IWD, SCO, ICO }
    
    private HttpClient client;
    private URI baseUrl;
    private CloudProduct product;

    /**
     * Held in milliseconds, so a property value of 30 gives 30000 and an unset property gives
     * 120000; field initializers run before the constructor body, so createClient already sees
     * this value.
     */
    private int timeout = 1000 * Integer.getInteger(VSYS_TIMEOUT, 120);
    
    // Creates a helper with a default timeout of 120 seconds
    public VsysHelper(String url, String username, String password) {
        // The order matters: invokeMethod reads the host and path from baseUrl and sends through
        // client, so both must be set before findProduct makes its request.
        this.baseUrl = createURI(url);
        createClient(username, password);
        // findProduct runs while product is still null, so the version request itself carries the
        // 1.0 header.
        this.product = findProduct();
    }
    
    public VsysHelper(CloudConnection connection) throws GeneralSecurityException {
        // The stored password is decrypted before use, and a decryption failure propagates to the
        // caller as GeneralSecurityException.
        this(connection.getUrl(), connection.getUsername(), CryptStringUtil.decrypt(connection.getPassword()));
    }

    private void createClient(String username, String password) {
        this.client = getUDHttpClientFactory().getHttpClient(username, password, timeout);
    }

    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }
    
    public HttpClient getClient() {
        return client;
    }

    public HttpResponse get(String urlSuffix) {
        // The request is sent to baseUrl's host; from the suffix, invokeMethod uses the path,
        // query and fragment.
        return invokeMethod(new HttpGet(createRequestURI(urlSuffix)));
    }

    public HttpResponse post(String urlSuffix, String body) {
        HttpPost method = new HttpPost(createRequestURI(urlSuffix));
        if (log.isDebugEnabled()) {
            log.debug("BODY: " + body);
        }
        
        try {
            // StringEntity is sent as text/plain in UTF-8; the checked
            // encoding exception is rethrown unchecked, like every other failure in this class.
            method.setEntity(new StringEntity(body, "text/plain", "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        return invokeMethod(method);
    }
    
    public HttpResponse put(String urlSuffix, String body) {
        HttpPut method = new HttpPut(createRequestURI(urlSuffix));
        if (log.isDebugEnabled()) {
            log.debug("BODY: " + body);
        }
        
        try {
            method.setEntity(new StringEntity(body, "text/plain", "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        return invokeMethod(method);
    }

    public HttpResponse delete(String urlSuffix) {
        return invokeMethod(new HttpDelete(createRequestURI(urlSuffix)));
    }

    private HttpResponse invokeMethod(HttpRequestBase method) {
        try {
            // A baseUrl with no explicit port yields port -1, which leaves HttpHost to use the
            // scheme's default port.
            HttpHost target = new HttpHost(baseUrl.getHost(), baseUrl.getPort(), baseUrl.getScheme());
            String fullPath = baseUrl.getPath();
            // Make sure the base path is '/' terminated
            if (!fullPath.endsWith("/")) {
                fullPath += "/";
            }
            // Now get the page URI portion (everything after the host)
            URI requestUri = method.getURI();
            // If the URI is starting with /, then in the final path, chomp it
            if (requestUri.getPath().startsWith("/")) {
                // With a base path "/api" and a request path "/resources/version", the result is
                // "/api/resources/version" with no doubled slash.
                fullPath += requestUri.getPath().substring(1);
            }
            // Otherwise accept it normally
            else {
                fullPath += requestUri.getPath();
            }
            // Now rebuild the URI
            method.setURI(new URI(requestUri.getScheme(), requestUri.getUserInfo(), requestUri.getHost(), requestUri.getPort(), fullPath, requestUri.getQuery(), requestUri.getFragment()));
            
            if (log.isDebugEnabled()) {
                log.debug("Sending URI: " + method.getURI());
            }
            
            // product is null only while the constructor's own detection request is running, or if
            // detection found no matching product.
            if (product != null) {
                switch (product) {
                    case IWD:
                        method.setHeader("X-IBM-Workload-Deployer-API-Version", "3.0");
                        break;
                    case SCO:
                        method.setHeader("X-IBM-Workload-Deployer-API-Version", "3.0");
                        break;
                    case ICO:
                        method.setHeader("X-IBM-Workload-Deployer-API-Version", "3.0");
                        break;
                    case IPAS:
                        method.setHeader("X-IBM-PureSystem-API-Version", "2.0");
                        break;
                    default:
                        break;
                }
            }
            // Must be 1.0 if unknown
            else {
                method.setHeader("X-IBM-Workload-Deployer-API-Version", "1.0");
            }
            
            // Request JSON responses
            method.setHeader("Accept", "application/json");
            // The response is returned with its entity unread; callers read it through getBody.
            HttpResponse result = client.execute(target, method);
            return result;
        }
        catch (ConnectException e) {
            // This clause must come before the IOException clause because ConnectException is a
            // subclass of IOException.
            throw new RuntimeException("Failed connecting to "+method.getURI()+": "+e.getMessage(), e);
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI", e);
        }
    }

    public String getBody(HttpResponse response) {
        StringBuilder builder = new StringBuilder();
        try {
            // The body is always decoded as UTF-8, whatever charset the response declares, and the
            // reader is closed in the finally block even if copying fails.
            InputStream body = response.getEntity().getContent();
            if (body != null) { 
                Reader reader = IO.reader(body, StandardCharsets.UTF_8);
                try {
                    IO.copy(reader, builder);
                }
                finally {
                    reader.close();
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException("An error occurred reading the response body.", e);
        }
        return builder.toString();
    }
    
    public CloudProduct getProduct() {
        // Runs detection again, with a new version request, only while no product has been found.
        if (product == null) {
            product = findProduct();
        }
        return product;
    }

    private CloudProduct findProduct() {
        String response = getBody(this.get("/resources/version"));
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(response);
        }
        catch (JSONException e) {
            throw new RuntimeException("Unable to parse product JSON.", e);
        }
        
        log.debug("VERSION RESPONSE: "+responseJSON.toString());
        // Could be IWD, IPAS, etc
        return JSONUtilities.getEnumFromJsonObject(responseJSON, CloudProduct.class, "product");
    }
    
    public boolean isOk(int httpStatusCode) {
        // Treats the range 200 to 204 inclusive as success, so 201 passes but 206 does not.
        return httpStatusCode >= 200 && httpStatusCode <= 204;
    }
    
    public boolean isOk(HttpResponse response) {
        return this.isOk(response.getStatusLine().getStatusCode());
    }

    private URI createRequestURI(String urlSuffix) {
        if (!urlSuffix.startsWith("/") && !urlSuffix.startsWith("https://") && !urlSuffix.startsWith("http://")) {
            urlSuffix = "/" + urlSuffix;
        }
        return createURI(urlSuffix);
    }

    private URI createURI(String uri) {
        try {
            
            // Prefix the https scheme if no scheme is given
            if (!uri.startsWith("https://") && !uri.startsWith("http://")) {
                uri = "https://"+uri;
            }
            
            URI result = new URI(uri);
            return result;
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("The URI contained invalid syntax: " + uri, e);
        }
    }

}
