/*
 * Reads agent-to-server connection settings from a Properties object and turns them into validated
 * values. Server and proxy URI lists are parsed through a shared createURI check (required scheme,
 * host, explicit port, no path), then combined by getConnectionPaths into every server-proxy pair.
 * It also builds the TLS trust manager factory, loads or creates the agent's certificate key pair,
 * and lazily caches the pinned-key directory. Configuration problems are reported as
 * WebAgentCommConfigException with a message naming the property.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.comm.WebSocketUriHelper;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;

/**
 * Agent communication configuration based on a Properties object.
 */
public class WebAgentCommConfig {
    private final AgentPathHelper agentPathHelper;
    private final Properties props;
    private final WebSocketUriHelper uriHelper;
    /**
     * Created on first request by getPublicKeyMultiPinDirectory and guarded by that method's lock.
     */
    private PublicKeyMultiPinDirectory pinDirectory;
    
    public WebAgentCommConfig(
        final AgentPathHelper agentPathHelper,
        final Properties props) {
        
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.props = Objects.requireNonNull(props);
        this.uriHelper = new WebSocketUriHelper();
    }
    
    /**
     * Leaves agentPathHelper and props null, so a getter that reads them cannot be used on such an
     * instance unless a subclass overrides it.
     */
    protected WebAgentCommConfig() {
        this.agentPathHelper = null;
        this.props = null;
        this.uriHelper = new WebSocketUriHelper();
    }
    
    public AgentId getAgentId() {
        // The property must be present; trim() on a missing value throws NullPointerException.
        return new AgentId(this.props.getProperty("locked/agent.id").trim());
    }
    
    public boolean isVerifyServerIdentityEnabled() {
        // Boolean.parseBoolean accepts only "true", ignoring case, so any other value, such as
        // "yes", counts as false.
        return Boolean.parseBoolean(this.props.getProperty("verify.server.identity", "false").trim());
    }
    
    public boolean isPublicKeyPinCheckEnabled() {
        // Defaults to true when absent, but a present value other than "true", such as "on",
        // disables the check.
        return Boolean.parseBoolean(this.props.getProperty("agentcomm.publicKeyPinCheck.enabled", "true").trim());
    }
    
    /**
     * The list of web sockets to use for connecting to the server.  
     * 
     * Each URI must use the {@code wss} scheme with an explicit port and no path.
     * 
     * Multiple URIs may be configured with the random URL scheme handled by {@link WebSocketUriHelper}.
     * Multiple option URLs must be comma-delimited.  
     * Whitespace will be trimmed from each host entry.
     * 
     * @return The preferred order of server URIs to be used.  This list will
     *         always be complete and non-blank.
     * 
     * @throws WebAgentCommConfigException If the URLs are not valid.
     */
    public List<URI> getServerURIs() {
        final String baseMessage = "invalid server URL: agentcomm.server.uri";
        final List<URI> uris = new ArrayList<>();
        
        String setting = this.props.getProperty("agentcomm.server.uri");
        if (setting == null || (setting = setting.trim()).isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": blank or undefined");
        }
        
        // Called before the scheme test; in the non-random branch the stripped text is not used.
        String uriList = this.uriHelper.stripRandomURLScheme(setting, baseMessage);
        if (this.uriHelper.isRandomURLScheme(setting)) {
            uriList = uriList.trim();
            if (uriList.isEmpty()) {
                throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
            }
            
            // The -1 limit keeps trailing empty elements, so "a,b," fails on the blank third
            // element instead of silently dropping it.
            for (String u : uriList.split(",", -1)) {
                u = u.trim();
                if (u.isEmpty()) {
                    throw new WebAgentCommConfigException(baseMessage + ": URL element blank: " + setting);
                }
                
                final URI uri = createURI(u, baseMessage, "wss");
                uris.add(uri);
            }
        }
        else {
            // Without the random scheme, the whole setting must be a single wss URI.
            final URI uri = createURI(setting, baseMessage, "wss");
            uris.add(uri);
        }
        
        if (uris.isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
        }
        
        return uris;
    }
    
    public File getKeystoreFile() {
        // The property must be present, for the same trim() reason as getAgentId.
        return new File(this.props.getProperty("locked/agent.keystore").trim());
    }
    
    public String getKeystorePasswordCrypt() {
        // The value is returned in stored form; getCertificateKeyPair passes it through
        // CryptStringUtil.decrypt before use.
        return this.props.getProperty("locked/agent.keystore.pwd", "changeit").trim();
    }
    
    /**
     * @return May return null if no truststore is configured.
     */
    public File getTruststoreFile() {
        String path = this.props.getProperty("agentcomm.truststore");
        // A blank path counts as not configured, and getTrustManagerFactory then returns null.
        if (path == null || (path = path.trim()).length() == 0) {
            return null;
        }
        
        return new File(path);
    }
    
    public String getTruststoreType() {
        return this.props.getProperty("agentcomm.truststore.type", 
            "JKS").trim();
    }
    
    public String getTruststorePasswordCrypt() {
        return this.props.getProperty("agentcomm.truststore.password", "changeit").trim();
    }
    
    /**
     * @return The list of proxies in agentcomm.proxy.uri in the order they are specified,
     *         or an empty list if none are configured.
     * @throws WebAgentCommConfigException With a friendly message if there is a configuration problem.
     */
    public List<ProxyAddress> getProxyAddresses() {
        final String baseMessage = "invalid proxy URL: agentcomm.proxy.uri";
        final List<ProxyAddress> addresses = new ArrayList<>();
        
        String setting = this.props.getProperty("agentcomm.proxy.uri");
        // Unlike the server setting, a blank or missing proxy setting is not an error and simply
        // means a direct connection.
        if (setting == null || (setting = setting.trim()).isEmpty()) {
            return Collections.emptyList();
        }
        
        String addressList = this.uriHelper.stripRandomURLScheme(setting, baseMessage);
        if (this.uriHelper.isRandomURLScheme(setting)) {
            addressList = addressList.trim();
            if (addressList.isEmpty()) {
                throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
            }
            
            for (String a : addressList.split(",", -1)) {
                a = a.trim();
                if (a.isEmpty()) {
                    throw new WebAgentCommConfigException(baseMessage + ": URL element blank: " + setting);
                }
                
                // Proxies must use PROXY_SCHEME, so each proxy entry has to be an http URI with an
                // explicit port and no path.
                final URI uri = createURI(a, baseMessage, PROXY_SCHEME);
                addresses.add(new ProxyAddress(uri));
            }
        }
        else {
            final URI uri = createURI(setting, baseMessage, PROXY_SCHEME);
            addresses.add(new ProxyAddress(uri));
        }
        
        if (addresses.isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": URL list empty: " + setting);
        }
        
        return addresses;
    }
    
    private URI createURI(final String uriText, final String baseMessage, final String supportedScheme) {
        String text = uriText.trim();
        try {
            while (true) {
                if (text.isEmpty()) {
                    throw new WebAgentCommConfigException(baseMessage + ": empty URL: " + text);
                }
                
                final URI uri = new URI(text);
                
                final String scheme = uri.getScheme();
                final String host = uri.getHost();
                final int port = uri.getPort();
                final String path = uri.getPath();
                
                if (scheme == null) {
                    throw new WebAgentCommConfigException(baseMessage + ": missing scheme: " + text);
                }
                
                if (! scheme.equalsIgnoreCase(supportedScheme)) {
                    throw new WebAgentCommConfigException(baseMessage +
                        ": only '" + supportedScheme + "' scheme supported: " + text);
                }
                
                // getHost() returns null when the authority cannot be parsed as a server-based
                // host, for example when there is no // part.
                if (host == null) {
                    throw new WebAgentCommConfigException(baseMessage + ": invalid host: " + text);
                }
                
                if (port == -1) {
                    throw new WebAgentCommConfigException(baseMessage + ": explicit port required: " + text);
                }
                
                // Ports 1 to 65535 are accepted, so port 0 is rejected.
                if (port < 1 || port >= 65536) {
                    throw new WebAgentCommConfigException(baseMessage + ": invalid port: " + text);
                }
                
                // Only an empty path or a lone "/" is allowed; anything deeper, such as /ws, is
                // rejected.
                if (path != null && (! path.isEmpty()) && (! path.equals("/"))) {
                    throw new WebAgentCommConfigException(baseMessage + ": path not supported: " + text);
                }
                
                if (path == null || (! text.endsWith("/"))) {
                    return uri;
                }
                
                // chop the trailing slash
                text = text.substring(0, text.length() - 1);
            }
        }
        catch (final URISyntaxException e) {
            // Wraps the parse failure and reports the text as it was when parsing failed.
            throw new WebAgentCommConfigException(
                baseMessage + ": invalid syntax: " + text, e);
        }
    }
    
    public TrustManagerFactory getTrustManagerFactory() throws GeneralSecurityException, IOException {
        if (! isVerifyServerIdentityEnabled()) {
            // With identity verification off, Netty's InsecureTrustManagerFactory is returned,
            // which accepts any server certificate.
            return InsecureTrustManagerFactory.INSTANCE;
        }
        
        final String type = getTruststoreType();
        final File file = getTruststoreFile();
        final String password = CryptStringUtil.decrypt(getTruststorePasswordCrypt());
        
        // Returns null when no truststore file is configured, or when a type or decrypted password
        // is null.
        if (type == null || file == null || password == null) {
            return null;
        }
        
        // The factory uses the JVM's default trust algorithm and is initialised from the loaded
        // truststore.
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        
        final KeyStore ks = KeyStore.getInstance(type);
        // The stream is closed by try-with-resources once the keystore has been loaded.
        try (final InputStream in = IO.openInput(file)) {
            ks.load(in, password.toCharArray());
        }
        
        factory.init(ks);
        
        return factory;
    }
    
    public CertificateKeyPair getCertificateKeyPair() throws GeneralSecurityException, IOException {
        final File certStoreFile = getKeystoreFile();
        final String keystorePasswordCrypt = getKeystorePasswordCrypt();
        
        final AgentId agentId = getAgentId();
        final String endpointId = agentId.getEndpointId();
        
        final CertificateStore certificateStore = new CertificateStore(certStoreFile,
            CryptStringUtil.decrypt(keystorePasswordCrypt));
        
        // Reuses an existing key pair stored under the agent's endpoint id.
        final CertificateKeyPair keyPair = certificateStore.getCertificateKeyPair(endpointId);
        if (keyPair != null) {
            return keyPair;
        }
        
        final X509Certificate cert = certificateStore.getCertificate(endpointId);
        
        // With neither a key pair nor a certificate, a new self-signed certificate is generated
        // under the endpoint id.
        if (cert == null) {
            return certificateStore.generateSelfSignedCertificate(endpointId);
        }
        
        // A certificate without its private key cannot be repaired here, so the error names the
        // alias and the absolute, normalised keystore path.
        throw new WebAgentCommConfigException(String.format(
            "keystore unusable: identity certificate present but private key is not: alias=[%s] keystore=[%s]",
            certificateStore.getCertificateAlias(),
            certificateStore.getFile().toPath().toAbsolutePath().normalize()));
    }
    
    /**
     * The list of connection paths to attempt to use.  The paths will be prioritized in a given order.
     * This list will always be non-null and non-empty.
     */
    public List<ServerConnectionPath> getConnectionPaths() {
        // Copied into an ArrayList because the empty result from getProxyAddresses is immutable
        // and a null entry may need to be added.
        List<ProxyAddress> proxyAddresses = new ArrayList<>(getProxyAddresses());
        if (proxyAddresses.isEmpty()) {
            //no proxy configured means connecting directly
            proxyAddresses.add(null);
        }
        
        final List<ServerConnectionPath> paths = new ArrayList<>();
        // Servers form the outer loop and proxies the inner loop. For example, servers A and B
        // with proxies P and Q yield (A,P), (A,Q), (B,P), (B,Q).
        for (URI serverUri : getServerURIs()) {
            for (ProxyAddress proxyAddress : proxyAddresses) {
                paths.add(new ServerConnectionPath(serverUri, proxyAddress));
            }
        }
        
        return paths;
    }
    
    /**
     * Indicates if the checking and enforcement of the pin limit should be enabled.
     * 
     * @return {@code true} if the limit should be enforced, otherwise {@code false}.
     */
    public boolean isPinLimitEnforcementEnabled() {
        final String prop = this.props.getProperty("agentcomm.pinLimitEnforcement.enabled", "false");
        // Defaults to false, and any value other than "true", ignoring case, also gives false.
        return Boolean.parseBoolean(prop.trim());
    }
    
    /**
     * Obtains a {@link PublicKeyMultiPinDirectory} corresponding to the local filesystem location
     * for storing pinned public keys.  The directory is created once and reused.
     */
    public synchronized PublicKeyMultiPinDirectory getPublicKeyMultiPinDirectory() {
        // The pin-limit setting is read only on the first call; later changes to props do not
        // affect the cached directory.
        if (this.pinDirectory == null) {
            this.pinDirectory = new PublicKeyMultiPinDirectory(
                this.agentPathHelper.getPinnedServerPublicKeysDirectory(),
                isPinLimitEnforcementEnabled());
        }
        return this.pinDirectory;
    }
    
    private static final String PROXY_SCHEME = "http";
}
