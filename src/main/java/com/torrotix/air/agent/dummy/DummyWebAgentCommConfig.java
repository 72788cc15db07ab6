package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.TrustManagerFactory;

/**
 * Supplies only an agent id, a key pair, pins and empty server and proxy lists. Each keystore,
 * truststore and verification getter throws UnsupportedOperationException, so any code that
 * reaches one fails at once.
 */
class DummyWebAgentCommConfig extends WebAgentCommConfig {

    private final AgentId agentId;
    private final CertificateKeyPair keyPair;

    DummyWebAgentCommConfig(AgentId id, CertificateKeyPair keyPair) {
        this.agentId = id;
        // A null id or key pair makes the constructor throw, so getAgentId and
        // getCertificateKeyPair never return null.
        Objects.requireNonNull(id);
        this.keyPair = keyPair;
        Objects.requireNonNull(keyPair);
    }

    /**
     * @return the agentId
     */
    @Override
    public AgentId getAgentId() {
        return agentId;
    }

    /**
     * @return the keyPair
     */
    @Override
    public CertificateKeyPair getCertificateKeyPair() {
        return keyPair;
    }

    @Override
    public PublicKeyMultiPinDirectory getPublicKeyMultiPinDirectory() {
        // Pins come from createDummyInstance, not from any configuration.
        return PublicKeyMultiPinDirectory.createDummyInstance();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getServerURIs()
     */
    @Override
    public List<URI> getServerURIs() {
        // Empty, like the proxy list, so no server address is configured.
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getProxyAddresses()
     */
    @Override
    public List<ProxyAddress> getProxyAddresses() {
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getKeystoreFile()
     */
    @Override
    public File getKeystoreFile() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getConnectionPaths()
     */
    @Override
    public List<ServerConnectionPath> getConnectionPaths() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getKeystorePasswordCrypt()
     */
    @Override
    public String getKeystorePasswordCrypt() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getTrustManagerFactory()
     */
    @Override
    public TrustManagerFactory getTrustManagerFactory() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getTruststoreFile()
     */
    @Override
    public File getTruststoreFile() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getTruststorePasswordCrypt()
     */
    @Override
    public String getTruststorePasswordCrypt() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#getTruststoreType()
     */
    @Override
    public String getTruststoreType() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#isPublicKeyPinCheckEnabled()
     */
    @Override
    public boolean isPublicKeyPinCheckEnabled() {
        // getting this indicates programming error
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.WebAgentCommConfig#isVerifyServerIdentityEnabled()
     */
    @Override
    public boolean isVerifyServerIdentityEnabled() {
        // AgentWSClientFactory.create reports this flag to the server; the dummy agents trust any
        // server (InsecureTrustManagerFactory), so they verify no server identity.
        return false;
    }

}
