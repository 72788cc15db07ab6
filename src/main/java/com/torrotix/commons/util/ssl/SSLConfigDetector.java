package com.torrotix.commons.util.ssl;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.log4j.Logger;

/**
 * Computes enabled protocols and cipher suites from system properties, an environment variable and
 * a classpath resource, keeping only what the default TLS context supports. Results are built once
 * per instance and cached.
 */
public class SSLConfigDetector {
    private static final Logger log = Logger.getLogger(SSLConfigDetector.class);

    /**
     * A system property to configure the list of enabled TLS protocols.
     * This property is a string of protocol names to include, separated by commas.
     * For example: "TLSv1.3,TLSv1.2".
     * If not set, the value of {@link #SSL_CONTEXT_ENABLED_PROTOCOLS_ENVAR} is used.
     * If no value is set, a default list of protocols is used.
     * SSLv2Hello is always removed from the configured protocols.
     */
    static final String SSL_CONTEXT_ENABLED_PROTOCOLS = "com.torrotix.commons.util.ssl.sslContextEnabledProtocols";

    /**
     * A system property to configure the list of enabled cipher suites.
     * This property is a string of cipher suite base names, separated by any non-word character.
     * Each name is upper-cased and prefixed with "TLS_"; only names supported by the JVM are enabled.
     */
    static final String SSL_CONTEXT_ENABLED_CIPHERS = "com.torrotix.commons.util.ssl.sslContextEnabledCiphers";

    /**
     * A system property with a boolean value; when true, the suggested cipher suites are only loaded if
     * {@link #SSL_CONTEXT_ENABLED_CIPHERS} yields no cipher suites.
     *
     * @see #SUGGEST_CIPHER_LIST_RESOURCE
     */
    static final String SSL_CONTEXT_IGNORE_SUGGESTED_CIPHERS = "com.torrotix.commons.util.ssl.sslContextIgnoreSuggestedCiphers";

    /**
     * A system property with a boolean value; when true, SSLv2Hello is added to the enabled server protocols,
     * provided the JVM supports it and it is not blocked.
     */
    static final String SSL_CONTEXT_ENABLE_SSLV2_HELLO = "com.torrotix.commons.util.ssl.sslContextEnableSSLv2Hello";

    /**
     * The name of an environment variable to configure the list of enabled protocols.
     * This value is a string of protocol names to include, separated by commas.
     * For example: "TLSv1.3,TLSv1.2".
     * It is only used if {@link #SSL_CONTEXT_ENABLED_PROTOCOLS} is not set.
     */
    static final String SSL_CONTEXT_ENABLED_PROTOCOLS_ENVAR = "UC_SSL_CONTEXT_ENABLED_PROTOCOLS";

    /**
     * The name of a resource that contains suggested cipher suites.
     *
     * @see #SSL_CONTEXT_IGNORE_SUGGESTED_CIPHERS
     */
    private static final String SUGGEST_CIPHER_LIST_RESOURCE = "suggestedciphersuites.txt";

    private static final String SSLV2HELLO = "SSLv2Hello";
    private static final String CONTEXT_PROTOCOL = "TLS";

    /**
     * System properties and the environment are read once, at class initialization; later changes
     * are not seen by INSTANCE.
     */
    static final SSLConfigDetector INSTANCE =
            new SSLConfigDetector(System.getProperties(), Environment.getGlobalInstance());

    private static final String[] configuredProtocolsDefault = {
            "TLSv1.3",
            "TLSv1.2",
            // SSLv2Hello is disabled by default
    };

    /**
     * The mode the SSL Socket will run in.
     */
    public enum SSLMode {
        CLIENT,
        SERVER
    }

    /**
     * Obtain the cached list of enabled cipher suites.
     * If enabled cipher suites do not exist, then this method computes them and caches the results for future calls.
     *
     * @param mode The {@link SSLMode} used by the socket (<code>CLIENT</code> or <code>SERVER</code>).
     *
     * @return An unmodifiable list of enabled cipher suites.
     */
    public static List<String> getEnabledCipherSuites(SSLMode mode) {
        // mode is only checked for null; client and server share one cipher list.
        Objects.requireNonNull(mode);
        return INSTANCE.getCachedEnabledCipherSuites();
    }

    /**
     * Obtain the cached list of enabled protocols.
     * If enabled protocols do not exist, then this method computes them and caches the results for future calls.
     *
     * @param mode The {@link SSLMode} used by the socket (<code>CLIENT</code> or <code>SERVER</code>).
     *             SSLv2Hello may only be enabled when the mode is <code>SERVER</code>.
     *
     * @return An unmodifiable list of enabled protocols.
     */
    public static List<String> getEnabledProtocols(SSLMode mode) {
        Objects.requireNonNull(mode);
        return INSTANCE.getCachedEnabledProtocols(mode);
    }

    //
    // Implementation
    //

    final boolean ignoreSuggestedCiphers;
    /**
     * Captured at construction; blank strings are stored as null.
     */
    final boolean enableSSLv2Hello;
    final String suggestedCipherListResource;
    final String enabledCiphersProperty;
    final String enabledProtocolsProperty;
    final String enabledProtocolsEnvar;

    private volatile EnabledCache enabledCache;

    SSLConfigDetector(Properties sysprops, Environment env) {
        // Flags are true only for "true" in any case; unset or any other text means false.
        this(Boolean.parseBoolean(sysprops.getProperty(SSL_CONTEXT_IGNORE_SUGGESTED_CIPHERS)),
             Boolean.parseBoolean(sysprops.getProperty(SSL_CONTEXT_ENABLE_SSLV2_HELLO)),
             SUGGEST_CIPHER_LIST_RESOURCE,
             sysprops.getProperty(SSL_CONTEXT_ENABLED_CIPHERS),
             sysprops.getProperty(SSL_CONTEXT_ENABLED_PROTOCOLS),
             env.get(SSL_CONTEXT_ENABLED_PROTOCOLS_ENVAR));
    }

    SSLConfigDetector(boolean ignoreSuggestedCiphers, boolean enableSSLv2Hello, String suggestedCipherListResource,
                      String enabledCiphersProperty, String enabledProtocolsProperty, String enabledProtocolsEnvar) {
        if (suggestedCipherListResource == null) {
            suggestedCipherListResource = SUGGEST_CIPHER_LIST_RESOURCE;
        }
        // Blank values become null and count as unset, so a blank property falls back to the
        // environment variable.
        enabledCiphersProperty = StringUtil.trimToNull(enabledCiphersProperty);
        enabledProtocolsProperty = StringUtil.trimToNull(enabledProtocolsProperty);
        enabledProtocolsEnvar = StringUtil.trimToNull(enabledProtocolsEnvar);
        this.ignoreSuggestedCiphers = ignoreSuggestedCiphers;
        this.enableSSLv2Hello = enableSSLv2Hello;
        this.suggestedCipherListResource = suggestedCipherListResource;
        this.enabledCiphersProperty = enabledCiphersProperty;
        this.enabledProtocolsProperty = enabledProtocolsProperty;
        this.enabledProtocolsEnvar = enabledProtocolsEnvar;
        if (log.isDebugEnabled()) {
            log.debug("ignore-suggest-ciphers: " + ignoreSuggestedCiphers);
            log.debug("enable-sslv2hello: " + enableSSLv2Hello);
            log.debug("suggest-cipher-list-resource: " + suggestedCipherListResource);
            log.debug("enabled-ciphers-property: " + enabledCiphersProperty);
            log.debug("enabled-protocols-property: " + enabledProtocolsProperty);
            log.debug("enabled-protocols-envar: " + enabledProtocolsEnvar);
        }
    }

    List<String> getCachedEnabledCipherSuites() {
        return getEnabledCache().enabledCipherSuites;
    }

    List<String> getCachedEnabledProtocols(SSLMode mode) {
        Objects.requireNonNull(mode);
        if (mode == SSLMode.CLIENT) {
            return getEnabledCache().enabledProtocols;
        }
        return getEnabledCache().enabledServerProtocols;
    }

    /**
     * Double-checked locking: the volatile field publishes a fully built cache, and at most one is
     * built per instance. If building throws, nothing is cached and the next call tries again.
     */
    private EnabledCache getEnabledCache() {
        EnabledCache cache = enabledCache;
        if (cache == null) {
            synchronized (this) {
                cache = enabledCache;
                if (cache == null) {
                    enabledCache = cache = new EnabledCache();
                }
            }
        }
        return cache;
    }

    private class EnabledCache {
        final List<String> enabledProtocols;
        final List<String> enabledServerProtocols;
        final List<String> enabledCipherSuites;

        /**
         * The server list is derived from the client list, so it must be computed after it.
         */
        EnabledCache() {
            SSLContextInfo info = new SSLContextInfo();
            enabledProtocols = computeEnabledProtocols(info);
            enabledServerProtocols = computeEnabledServerProtocols(info, enabledProtocols);
            enabledCipherSuites = computeEnabledCipherSuites(info);
            if (log.isDebugEnabled()) {
                log.debug("enabled-protocols: " + enabledProtocols);
                log.debug("enabled-server-protocols: " + enabledServerProtocols);
                log.debug("enabled-cipher-suites: " + enabledCipherSuites);
            }
        }
    }

    private List<String> computeEnabledProtocols(SSLContextInfo info) {
        // Configured order is kept; SSLv2Hello, blocked and unsupported protocols are removed. The
        // result may be empty.
        Set<String> enabled = new LinkedHashSet<String>(getConfiguredProtocols());
        enabled.remove(SSLV2HELLO);
        enabled.removeAll(info.blockedProtocols);
        enabled.retainAll(info.supportedProtocols);
        return List.copyOf(enabled);
    }

    /**
     * Get a list of protocols that have been configured.
     * The value of a system property or environment variable will be used if it is set.
     * Otherwise, a set of default protocols is used.
     * If the resulting list contains SSLv2Hello, it will be omitted.
     *
     * @return An unmodifiable list of configured protocols; may be empty.
     */
    private List<String> getConfiguredProtocols() {
        String protocols = enabledProtocolsProperty;
        if (protocols == null) {
            protocols = enabledProtocolsEnvar;
        }
        if (!StringUtil.isEmpty(protocols)) {
            // Split on runs of commas, so "TLSv1.3,,TLSv1.2" gives two names. Names are taken as
            // written; an empty first entry from a leading comma is dropped later by retainAll.
            String[] array = protocols.split(",+");
            List<String> list = Arrays.asList(array);
            if (list.contains(SSLV2HELLO)) {
                // Arrays.asList is fixed-size, so it is copied before removing.
                list = new ArrayList<String>(list);
                list.removeIf(protocol -> SSLV2HELLO.equals(protocol));
            }
            return List.copyOf(list);
        }
        // Used only when neither the property nor the environment variable has a non-blank value.
        List<String> configuredProtocols = List.of(configuredProtocolsDefault);
        if (log.isDebugEnabled()) {
            log.debug("configured-protocols: " + configuredProtocols);
        }
        return configuredProtocols;
    }

    private List<String> computeEnabledCipherSuites(SSLContextInfo info) {
        // Order of first appearance is kept; names the JVM does not support are dropped.
        Set<String> enabled = new LinkedHashSet<String>(getConfiguredCipherSuites());
        enabled.retainAll(info.supportedCiphersSuites);
        return List.copyOf(enabled);
    }

    private List<String> getConfiguredCipherSuites() {
        Set<String> cipherSuites = new LinkedHashSet<String>();
        // By default the suggested suites come first and the property adds to them. With ignore
        // set, the resource is read only when the property yields no names.
        if (!ignoreSuggestedCiphers) {
            loadConfiguredCipherSuitesFromClassPath(cipherSuites);
        }
        loadConfiguredCipherSuitesFromProperty(cipherSuites);
        if (ignoreSuggestedCiphers && cipherSuites.isEmpty()) {
            loadConfiguredCipherSuitesFromClassPath(cipherSuites);
        }
        List<String> configuredCipherSuites = List.copyOf(cipherSuites);
        if (log.isDebugEnabled()) {
            log.debug("configured-cipher-suites: " + configuredCipherSuites);
        }
        return configuredCipherSuites;
    }

    private void loadConfiguredCipherSuitesFromClassPath(Set<String> cipherSuites) {
        try {
            try (InputStream resource = this.getClass().getResourceAsStream(suggestedCipherListResource)) {
                if (resource == null) {
                    // A missing resource or a read error fails the whole cache build with an
                    // unchecked exception.
                    throw new RuntimeException("Could not find resource " + suggestedCipherListResource);
                }
                try (Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8);
                     BufferedReader buffered = new BufferedReader(reader);) {
                    String line;
                    while ((line = buffered.readLine()) != null) {
                        addCipherSuite(cipherSuites, trimComment(line));
                    }
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String trimComment(String line) {
        // Everything from the first '#' is dropped and the rest trimmed; a comment-only line
        // becomes empty and addCipherSuite skips it.
        if (line.isEmpty()) {
            return line;
        }
        int pos = line.indexOf("#");
        if (pos != -1) {
            line = line.substring(0, pos);
        }
        return line.trim();
    }

    private void loadConfiguredCipherSuitesFromProperty(Set<String> cipherSuites) {
        if (enabledCiphersProperty != null) {
            // Split the contents of enabledCiphersProperty on any non-word character.
            for (String element : enabledCiphersProperty.split("\\W")) {
                addCipherSuite(cipherSuites, element.trim());
            }
        }
    }

    private void addCipherSuite(Collection<String> cipherSuites, String cipherSuiteBaseName) {
        if (!cipherSuiteBaseName.isEmpty()) {
            // Locale.US keeps upper-casing independent of the default locale. "TLS_" is always
            // prepended, so names must omit it; "tls_x" would become "TLS_TLS_X".
            String upper = cipherSuiteBaseName.toUpperCase(Locale.US);
            cipherSuites.add("TLS_" + upper);
        }
    }

    private List<String> computeEnabledServerProtocols(SSLContextInfo info, List<String> enabledProtocols) {
        List<String> enabled = enabledProtocols;
        // SSLv2Hello is appended last, and only when requested and both supported and not blocked;
        // otherwise the client list itself is returned.
        if (enableSSLv2Hello && info.isSSLv2HelloAvailable()) {
            enabled = new ArrayList<>(enabled);
            enabled.add(SSLV2HELLO);
            enabled = List.copyOf(enabled);
        }
        return enabled;
    }

    private static class SSLContextInfo {
        final List<String> supportedProtocols;
        final List<String> supportedCiphersSuites;
        final List<String> blockedProtocols;

        SSLContextInfo() {
            try {
                SSLContext ctx = SSLContext.getInstance(CONTEXT_PROTOCOL);
                // Null arguments select the default key managers, trust managers and random
                // source; the context only serves to query supported protocols and suites.
                ctx.init(null, null, null);
                SSLEngine engine = ctx.createSSLEngine();
                supportedProtocols = List.of(engine.getSupportedProtocols());
                supportedCiphersSuites = List.of(engine.getSupportedCipherSuites());
                blockedProtocols = getBlockedProtocols(engine, supportedProtocols);
                if (log.isDebugEnabled()) {
                    log.debug("supported-protocols: " + supportedProtocols);
                    log.debug("supported-cipher-suites: " + supportedCiphersSuites);
                    log.debug("blocked-protocols: " + blockedProtocols);
                }
            }
            catch (Exception e) {
                // Any failure becomes unchecked and propagates out of getEnabledCache.
                throw new RuntimeException("cannot create " + CONTEXT_PROTOCOL + " context", e);
            }
        }

        boolean isSSLv2HelloAvailable() {
            return supportedProtocols.contains(SSLV2HELLO)
                    && !blockedProtocols.contains(SSLV2HELLO);
        }

        private List<String> getBlockedProtocols(SSLEngine engine, List<String> supportedProtocols) {
            // Protocols not permitted by the engine's algorithm constraints are considered blocked
            SSLParameters params = engine.getSSLParameters();
            AlgorithmConstraints constraints = params.getAlgorithmConstraints();
            List<String> blocked = new ArrayList<>();
            // With no constraints set, no protocol counts as blocked.
            if (constraints != null) {
                Set<CryptoPrimitive> keyAgreement = Set.of(CryptoPrimitive.KEY_AGREEMENT);
                for (String proto : supportedProtocols) {
                    // A protocol counts as blocked when the constraints reject it for key
                    // agreement; no parameters are passed.
                    if (!constraints.permits(keyAgreement, proto, null)) {
                        blocked.add(proto);
                    }
                }
            }
            return List.copyOf(blocked);
        }
    }
}
