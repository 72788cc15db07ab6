/*
 * Exposes the agent communication settings held in two Properties sets: ordinary settings come
 * from props and password values come from securedProps. Server keystore values are passed on to
 * WebAgentCommConfigCommon, which holds the same layout and property objects. Client keystore and
 * truststore values are read here. Every getter reads the properties again on each call, so a
 * change to either Properties object shows up on the next call.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.net.URI;
import java.util.Objects;
import java.util.Properties;

public class WebAgentCommConfig {

    private final ServerLayoutService layout;
    private final Properties props;
    private final Properties securedProps;
    private final WebAgentCommConfigCommon common;

    public WebAgentCommConfig(ServerLayoutService layout, Properties props,
            Properties securedProps) {
        this.layout = Objects.requireNonNull(layout);
        this.props = Objects.requireNonNull(props);
        this.securedProps = Objects.requireNonNull(securedProps);
        // The helper holds the same three references, so both objects always see the same property
        // values.
        this.common = new WebAgentCommConfigCommon(layout, props, securedProps);
    }

    public URI getURI() {
        // There is no default, so a missing key fails here. URI.create throws
        // IllegalArgumentException when the trimmed text is not a valid URI.
        String uriProp = props.getProperty("agentcomm.uri");
        if (uriProp == null) {
            throw new RuntimeException("agentcomm.uri is undefined");
        }
        return URI.create(uriProp.trim());
    }

    public boolean isPublicKeyPinCheckEnabled() {
        // Boolean.parseBoolean yields true only for "true" in any case, so a value such as "yes"
        // turns this default-on check off.
        return Boolean.parseBoolean(props.getProperty("agentcomm.publicKeyPinCheck.enabled", "true").trim());
    }

    public boolean isSupressLoadBalancerProbesEnabled() {
        return Boolean.parseBoolean(props.getProperty("agentcomm.suppressLoadBalancerProbes", "true").trim()); 
    }

    public File getServerCertFile() {
        return common.getServerCertFile();
    }

    public File getClientCertFile() {
        File file = common.getFileProperty("agentcomm.keystore");
        if (file != null) {
            return file;
        }
        // Used only when agentcomm.keystore is missing or blank.
        return layout.getDefaultClientCertFile().toFile();
    }

    public String getServerCertFilePasswordCrypt() {
        return common.getServerCertFilePasswordCrypt();
    }

    public String getServerKeyAlias() {
        String alias = common.getServerKeyAlias();
        // common returns null both for an unset alias and for a whitespace-only one, so both cases
        // fail here.
        if (alias == null) {
            throw new RuntimeException("server.key.alias is undefined");
        }
        return alias;
    }

    public String getServerKeyPasswordCrypt() {
        return common.getServerKeyPasswordCrypt();
    }

    /**
     * Read from agentcomm.keystore.password in the secured properties.
     * 
     * @return the client cert password
     */
    public String getClientCertFilePasswordCrypt() {
        // Falls back to "changeit" when the key is absent, and the value is trimmed before it is
        // returned.
        return securedProps.getProperty("agentcomm.keystore.password", "changeit").trim(); 
    }

    public boolean isVerifyClientIdentityEnabled() {
        return Boolean.parseBoolean(props.getProperty("verify.client.identity", "false").trim());
    }

    public boolean isVerifyServerIdentityEnabled() {
        return Boolean.parseBoolean(props.getProperty("verify.server.identity", "false").trim());
    }

    public File getServerTruststoreFile() {
        // Returns null when the key is unset or blank, because the truststores have no layout
        // default as the keystores do.
        return common.getFileProperty("agentcomm.serverTruststore");
    }

    public File getClientTruststoreFile() {
        return common.getFileProperty("agentcomm.clientTruststore");
    }

    public String getServerTruststoreType() {
        // Falls back to JKS when unset.
        return props.getProperty("agentcomm.serverTruststore.type","JKS").trim();
    }

    public String getClientTruststoreType() {
        return props.getProperty("agentcomm.clientTruststore.type","JKS").trim();
    }

    public String getServerTruststorePasswordCrypt() {
        return securedProps.getProperty("agentcomm.serverTruststore.password", "changeit").trim();
    }

    public String getClientTruststorePasswordCrypt() {
        return securedProps.getProperty("agentcomm.clientTruststore.password", "changeit").trim();
    }

}
