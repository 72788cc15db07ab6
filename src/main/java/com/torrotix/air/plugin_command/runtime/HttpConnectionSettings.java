/*
 * Holds the server address and the HTTP proxy configuration used for plugin downloads. The
 * constructor parses and checks the server URI, then loads proxy host, port, credentials and
 * non-proxy host patterns from system properties. shouldProxy combines these to decide whether
 * requests to the server's host go through the proxy. The setters can also change proxy fields one
 * by one after construction.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class HttpConnectionSettings {

    /** Logger */
    private static final Logger logger = Logger.getLogger(HttpConnectionSettings.class);
    
    public static final Pattern URI_PATTERN =
            Pattern.compile("^(?:(http|https)://)?([^/:]+)(?::(\\d+))?/?$");
    
    private URI serverUri;
    
    private String proxyHost;
    /**
     * -1 means no port is configured; it stays -1 when http.proxyPort is absent or not a number.
     */
    private int proxyPort = -1;
    private String proxyUserName;
    private String proxyPassword;
    
    /**
     * Filled from http.nonProxyHosts and only ever added to; a pattern must match the whole server
     * host name for requests to bypass the proxy.
     */
    private Collection<Pattern> nonProxiedHostPatterns;

    /**
     * Rejects a null, unparsable, relative, scheme-less or host-less URI before storing it, then
     * reads proxy settings from the current system properties.
     */
    public HttpConnectionSettings(String serverUriStr) {
        nonProxiedHostPatterns = new HashSet<Pattern>();
        if (serverUriStr == null) {
            throw new NullPointerException(
                    "The server URI for connecting with the server was null. Please set 'WEB_URL' in "
                            + "the environment."
            );
        }
        URI uri = parseUri(serverUriStr);
        
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("uri is not absolute: " + serverUriStr);
        }
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("uri does not specify a scheme: "
                    + serverUriStr);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("uri does not specify a host: " + serverUriStr);
        }
        
        serverUri = uri;
        
        setProxySettingsFromProperties(System.getProperties());
    }
    
    /**
     * Wraps URISyntaxException in an unchecked RuntimeException that carries the input.
     */
    public static URI parseUri(String uri) {
        URI result = null;
        
        try {
            result = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("invalid url: " + uri, e);
        }
        
        return result;
    }
    
    public String getServerAddress() {
        return serverUri.toString();
    }
    
    public String getScheme() {
        return serverUri.getScheme();
    }
    
    public String getHostName() {
        return serverUri.getHost();
    }
    
    /**
     * Returns -1 when the server URI has no explicit port.
     */
    public int getPort() {
        return serverUri.getPort();
    }
    
    /**
     * Returns an empty string rather than null when the URI has no path, which getBaseUrl relies
     * on.
     */
    public String getPath() {
        return serverUri.getPath();
    }
    
    /**
     * Reads the standard Java proxy properties, adding patterns without clearing earlier ones.
     * Proxy fields change only when http.proxyHost is non-empty, so a Properties without it keeps
     * earlier values; http.proxyUser, if present, overrides http.proxyUserName.
     */
    public void setProxySettingsFromProperties(Properties properties) {
        String nonProxyHostsProperty = properties.getProperty("http.nonProxyHosts");
        if (nonProxyHostsProperty != null) {
            // The pipe character delimits these elements.
            for (String patternString : nonProxyHostsProperty.split("\\|+")) {
                // Splitting on runs of pipes, together with the trim and length check, skips empty
                // entries such as the middle of "a||b".
                patternString = patternString.trim();
                if (patternString.length() > 0) {
                    try {
                        Pattern pattern = convertExpressionToPattern(patternString);
                        nonProxiedHostPatterns.add(pattern);
                    }
                    catch (java.util.regex.PatternSyntaxException e) {
                        logger.error("Invalid nonProxyHost pattern - " + patternString, e);
                    }
                }
            }
        }

        String hostStr = properties.getProperty("http.proxyHost");
        String portStr = properties.getProperty("http.proxyPort", "-1");
        String username = properties.getProperty("http.proxyUserName");
        username = properties.getProperty("http.proxyUser", username);
        String password = properties.getProperty("http.proxyPassword");
        

        if (!StringUtil.isEmpty(hostStr)) {
            setProxyHost(hostStr);
            try {
                // A non-numeric port is logged and leaves proxyPort unchanged, while host and
                // credentials are still set.
                setProxyPort(Integer.valueOf(portStr));
            }
            catch (NumberFormatException e) {
                logger.error("Invalid http.proxyPort property value (" + portStr 
                        + " is not a number)", e);
            }
            setProxyUserName(username);
            setProxyPassword(password);
        }
    }

    public String getProxyHost() {
        return proxyHost;
    }
    
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }
    
    public int getProxyPort() {
        return proxyPort;
    }
    
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
    
    public Collection<Pattern> getNonProxyiedHostPatterns() {
        // Returns a read-only view over the live set, so it reflects later additions.
        return Collections.unmodifiableCollection(nonProxiedHostPatterns);
    }

    /**
     * Returns false when the server host is missing or no proxy host is set. Otherwise it returns
     * true unless a non-proxy pattern matches the whole host; for example, "*.local" excludes
     * "db.local" but not "local".
     */
    public boolean shouldProxy() {
        String host = getHostName();
        if (host == null || StringUtil.isEmpty(getProxyHost())) {
            return false;
        }
        boolean shouldProxy = true;
        for (Pattern nonProxyPattern : getNonProxyiedHostPatterns()) {
            if (nonProxyPattern.matcher(host).matches()) {
                shouldProxy = false;
                break;
            }
        }
        return shouldProxy;
    }

    /**
     * Converting a java.net.Proxy.nonProxyHosts system property expression to a
     * java.util.regex.Pattern.
     * @param expr the java.net.Proxy.nonProxyHosts expression, must not be null
     * @return a converted Pattern
     * @throws PatternSyntaxException
     */
    protected Pattern convertExpressionToPattern(String expr)
    throws java.util.regex.PatternSyntaxException {
        // Builds a character class of the regex metacharacters, each one backslash-escaped, the
        // backslash included.
        String quoteChars = "[" +
                "\\.+[]^$?{}|()".replaceAll(".", "\\\\$0") +
                "]";

        // Escapes those characters in expr, then turns each "*" into ".*": "*.local" becomes
        // "*\.local" and then ".*\.local". Matching is case-sensitive.
        String regexPattern = expr.replaceAll(quoteChars, "\\\\$0").replace("*", ".*");
        return Pattern.compile(regexPattern);
    }
    
    /**
     * Accepts only scheme, host and port, defaulting the scheme to http. Any path, even a single
     * "/", and any query, fragment or user info is rejected. The port stays -1 when absent.
     */
    protected URI parseUriAlternate(String uri) {
        URI part = URI.create(uri.trim());

        if (part.getPath() != null && part.getPath().length() > 0) {
            throw new IllegalArgumentException("Path is not allowed - " + uri);
        }
        if (part.getQuery() != null) {
            throw new IllegalArgumentException("Query is not allowed - " + uri);
        }
        if (part.getFragment() != null) {
            throw new IllegalArgumentException("Fragment is not allowed - " + uri);
        }
        if (part.getUserInfo() != null) {
            throw new IllegalArgumentException("User Info is not allowed - " + uri);
        }

        String scheme = part.getScheme();
        if (scheme == null) {
            scheme = "http";
        }

        String host = part.getHost();
        if (host == null) {
            throw new IllegalArgumentException("A host is required - " + uri);
        }

        int port = part.getPort();

        URI result = null;

        try {
            result =
                    new URI(scheme, null, host, port, null, null, null);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("invalid url: " + uri, e);
        }
        return result;
    }
}
