/*
 * Reads codestation-related JVM system properties and converts them to typed settings, trimming
 * each value and treating blank values as unset. The Codestation URL is either taken directly from
 * codestation.url or built from the HTTP proxy host and the proxy port plus one. isUseMainServer
 * is true when no URL results or when codestation.useProxy is set. Nothing is cached: every getter
 * reads the system properties again.
 */
package com.torrotix.air.agent.codestation;

import com.torrotix.air.agent.AgentConstants;

import org.apache.log4j.Logger;

/**
 * Provides a Javabean interface for getting codestation system properties.
 */
public class CodestationConfig {
    private static final Logger log = Logger.getLogger(CodestationConfig.class);

    public String getProxyHost() {
        return this.getSystemProperty("http.proxyHost", null);
    }

    /**
     * An unset or blank port yields 0, not the default. Only a value that Integer.parseInt
     * rejects, such as "80a", falls back to DEFAULT_PROXY_PORT.
     */
    public int getProxyPort() {
        String key = "http.proxyPort";
        int defaultPort = AgentConstants.DEFAULT_PROXY_PORT;
        try {
            return this.getIntSystemProperty(key, 0);
        } catch (NumberFormatException e) {
            log.error(String.format(
                    "Cannot parse proxy port; using default port: key=%s default=%d",
                    key, defaultPort), e);
            return defaultPort;
        }
    }

    public String getCodestationUrl() {
        String value = this.getSystemProperty("codestation.url", null);
        if (value == null) {
            String proxyHost = this.getProxyHost();
            if (proxyHost != null) {
                int proxyPort = this.getProxyPort();
                if (proxyPort != 0) {
                    String proto = "https";
                    if (!this.isSecure()) {
                        proto = "http";
                    }
                    ++proxyPort;
                    value = proto + "://" + proxyHost + ":" + proxyPort;
                }
            }
        }
        return value;
    }

    public boolean isVerifyCerts() {
        return this.getBooleanSystemProperty("verify.server.identity", false);
    }

    /**
     * True when no Codestation URL can be formed or when codestation.useProxy is true.
     */
    public boolean isUseMainServer() {
        return  this.getCodestationUrl() == null || this.isUseProxy();
    }

    private boolean isUseProxy() {
        return this.getBooleanSystemProperty("codestation.useProxy", false);
    }

    private boolean isSecure() {
        return this.getBooleanSystemProperty("codestation.secure", true);
    }

    private int getIntSystemProperty(String key, int def) {
        String value = this.getSystemProperty(key, null);
        if (value == null) {
            return def;
        }
        return Integer.parseInt(value);
    }

    private boolean getBooleanSystemProperty(String key, boolean def) {
        String value = this.getSystemProperty(key, null);
        if (value == null) {
            return def;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Surrounding whitespace is trimmed, and an all-blank value counts as absent, so it returns
     * def.
     */
    private String getSystemProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value != null) {
            value = value.trim();
            if (value.isEmpty()) {
                value = null;
            }
        }
        if (value != null) {
            return value;
        }
        return def;
    }
}
