/*
 * Collects a flat name-to-value map describing the host: environment variables, host name, JVM
 * system properties under sys.*, per-interface addresses under if-*, and the local IP used to
 * reach the server. An optional AgentNetworkInfoLookup is consulted first for the host name and
 * IP, with system lookups used when it returns null. When the lookup is present, it is the only
 * source of network interfaces. Failures are logged and the item is left out; a failed IP probe is
 * also recorded in errors for getErrors. The merged map is finally stripped of volatile entries
 * and of empty or over-long names.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PropertiesCollectorImpl implements PropertiesCollector {
    private static final Logger log = Logger.getLogger(PropertiesCollectorImpl.class);
    
    /**
     * matches() requires the whole key to match. JAVA_MAIN_CLASS_4321 is removed, while
     * JAVA_MAIN_CLASS_X is kept.
     */
    private static final Pattern macMainClassEnvVarPattern = Pattern.compile("JAVA_MAIN_CLASS_\\d+");
    
    private static final String ERROR_HTTP_CONNECT = "ERROR_HTTP_CONNECT";
    
    /**
     * Inclusive limit: a 255-character name is kept and a 256-character name is dropped.
     */
    private static final int PROP_NAME_MAX_LEN = 255;
    
    private final String serverWebUrl;
    
    private final AgentNetworkInfoLookup netInfoLookup;
    
    /**
     * Written only by getAgentIP, under ERROR_HTTP_CONNECT, so it holds at most one entry, and
     * each failure replaces the previous message.
     */
    private final Map<String, String> errors;
    
    private final Supplier<Environment> environmentSupplier;
    
    public static PropertiesCollectorImpl createWithAgentNetworkInfoLookup(
        final AgentNetworkInfoLookup netInfoLookup) {
        
        Objects.requireNonNull(netInfoLookup);
        
        // No server URL is given, so the agent IP is expected to come from the lookup.
        return new PropertiesCollectorImpl(null, netInfoLookup, Environment::getGlobalInstance);
    }
    
    public PropertiesCollectorImpl(String serverWebUrl) {
        // With no lookup, the host name, interfaces and IP all come from the local system.
        this(serverWebUrl, null, Environment::getGlobalInstance);
    }
    
    PropertiesCollectorImpl(
        final String serverWebUrl,
        final AgentNetworkInfoLookup netInfoLookup,
        final Supplier<Environment> environmentSupplier) {
        
        this.serverWebUrl = serverWebUrl;
        this.netInfoLookup = netInfoLookup;
        this.environmentSupplier = Objects.requireNonNull(environmentSupplier);
        this.errors = new HashMap<String, String>();
    }
    
    @Override
    public Map<String, String> getProperties() {
        // Sources are merged in order, and later putAll calls overwrite equal keys; for example,
        // an environment variable named ip is replaced by the agent IP. The filters run last so
        // they apply to every source.
        HashMap<String, String> result = new HashMap<>();
        
        // environment variables
        result.putAll(environmentSupplier.get().toImmutableMap());
        
        String hostName = getHostname();
        if (hostName != null) {
            result.put("Hostname", hostName);
        }
        
        // jvm properties
        result.putAll(getJVMProperties());
        
        result.putAll(getNetworkProperties());
        
        String ip = getAgentIP();
        if (ip != null) {
            result.put("ip", ip);
        }
        
        removeFrequentlyChangingProperties(result);
        
        removePropertiesWithLongNames(result);
        
        return result;
    }
    
    @Override
    public Map<String, String> getErrors() {
        // A read-only view over the live map, so it also shows errors recorded after this call.
        return Collections.unmodifiableMap(errors);
    }
    
    private String getHostname() {
        if (netInfoLookup != null) {
            final String name = netInfoLookup.getHostName();
            if (name != null) {
                return name;
            }
        }
        
        String hostName = null;
        try {
            // Tries the canonical name first and falls back to the plain host name if that throws.
            // If both fail, the result is null and getProperties omits Hostname.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e) {
            String msg = "Could not resolve canonical hostname";
            log.warn(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg + ": " + e.getMessage(), e);
            }
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception ex) {
                msg = "Could not resolve any hostname";
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug(msg + ": " + ex.getMessage(), ex);
                }
            }
        }
        return hostName;
    }
    
    private Map<String, String> getJVMProperties() {
        Map<String, String> sysPropertyMap = new HashMap<String, String>();
        Properties sysProperties = System.getProperties();
        for (Object key : sysProperties.keySet()){
            // Each key gets a sys. prefix, so java.version becomes sys.java.version.
            sysPropertyMap.put("sys."+ key, sysProperties.get(key).toString());
        }
        return sysPropertyMap;
    }

    /**
     * Returns ips for each net interfaces.
     * 
     * @return key value map string property names prefixed with "if-".
     */
    private Map<String, String> getNetworkProperties() {
        final Map<String, String> networkProperties = new HashMap<>();
        
        try {
            final Enumeration<NetworkInterface> interfaces;
            if (netInfoLookup != null) {
                interfaces = netInfoLookup.getNetworkInterfaces();
            }
            else {
                interfaces = NetworkInterface.getNetworkInterfaces();
            }
            
            while (interfaces.hasMoreElements()) {
                final NetworkInterface netInterface = interfaces.nextElement();
                final String prefix = "if-";
                final String name = netInterface.getName();
                
                // The index restarts for each interface. For example, eth0 with two addresses
                // yields if-eth0-0-ip and if-eth0-1-ip.
                int i = 0;
                Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    final String suffix = "-" + i + "-ip";
                    
                    final String propName = prefix + name + suffix;
                    
                    networkProperties.put(propName, inetAddress.getHostAddress());
                    
                    i++;
                }
            }
        }
        catch (final Exception e) {
            // An exception partway through still returns the entries already collected.
            log.error("Failed to obtain network properties: " + e.getMessage(), e);
        }
        
        return networkProperties;
    }
    
    /**
     * Opens a real TCP connection and reads the socket's local address, which is the address the
     * system chose for reaching the server or proxy.
     */
    private String getAgentIP() {        
        if (netInfoLookup != null) {
            final String ip = netInfoLookup.getIp();
            if (ip != null) {
                return ip;
            }
        }
        
        String result = null;

        String host = null;
        int port = 0;
        try {
            final URI serverURI = new URI(serverWebUrl);
            host = serverURI.getHost();
            port = serverURI.getPort();

            // A URL without an explicit port gets the scheme default: 80 for http, 443 for https.
            if (port == -1) {
                if ("http".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 80;
                }
                else if ("https".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 443;
                }
                else {
                    // Any other scheme is thrown into the catch below and recorded like a
                    // connection failure.
                    throw new RuntimeException(
                        "Unexpected URI scheme: " + serverURI.getScheme());
                }
            }

            String proxyHost = System.getProperty("http.proxyHost");
            // When a proxy host is set, the probe connects to the proxy instead. A missing or
            // non-numeric http.proxyPort makes parseInt throw, and that is also caught below.
            if (StringUtil.isEmpty(proxyHost) == false) {
                host = proxyHost;
                port = Integer.parseInt(System.getProperty("http.proxyPort"));
            }

            log.info("Checking connection to " + host + ":" + port + "...");
            // try-with-resources closes the socket right after the local address is read.
            try (Socket socket = new Socket(host, port)) {
                result = socket.getLocalAddress().getHostAddress();
                log.info("Socket connection successful.");
            }
        }
        catch (Throwable t) {
            // Catching Throwable turns any failure here into a null result plus an error entry
            // containing the full stack trace text.
            log.error("Error obtaining IP: " + t.getMessage(), t);

            StringWriter errorWriter = new StringWriter();
            PrintWriter errorPrintWriter = new PrintWriter(errorWriter);
            t.printStackTrace(errorPrintWriter);
            String message = "Connecting to " + host 
                    + ":" + port + ": \n" + errorWriter;
            errors.put(ERROR_HTTP_CONNECT, message);
        }
        return result;
    }
    
    private void removeFrequentlyChangingProperties(final Map<String, String> properties) {
        properties.remove("sys.com.torrotix.air.mw.common.Monitor.port");
        
        properties.entrySet().removeIf((p) -> macMainClassEnvVarPattern.matcher(p.getKey()).matches());

        // Drops keys that begin with an equals sign, such as =C:.
        properties.entrySet().removeIf((p) -> p.getKey().startsWith("="));
    }
    
    private void removePropertiesWithLongNames(final Map<String, String> properties) {
        // Removes names that are empty or longer than PROP_NAME_MAX_LEN, logging each exclusion at
        // debug level.
        properties.entrySet().removeIf(e -> {
            final String name = e.getKey();
            final int len = name.length();
            
            if (len < 1) {
                if (log.isDebugEnabled()) {
                    log.debug("Excluding agent property: name is empty string");
                }
                return true;
            }
                
            if (len > PROP_NAME_MAX_LEN) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Excluding agent property: name is too long: name=[%s]", name));
                }
                return true;
            }
            
            return false;
        });
    }
}
