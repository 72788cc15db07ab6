/*
 * Tests a proposed server and relay address pair over websocket connection paths and, when enough
 * paths pass, moves the agent to it. testConnection builds agent properties for the pair, runs
 * every path through WebSocketConfigTester and checks the pass threshold. With server identity
 * verification on, it tries the system trust store first. It falls back to the agent keystore as
 * trust store only when a certificate path failure caused the rejection. The properties that
 * passed are then handed to the agent control, so the migration happens inside testConnection and
 * migrateConnectionConfiguration does nothing.
 */
package com.torrotix.air.agent.comm.test;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.AgentControlNoUpgrade;
import com.torrotix.air.agent.AgentPathHelper;
import com.torrotix.air.agent.CompactAgentWorker;
import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ConnectionValidationException;

import java.io.File;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.util.Properties;

public class WebSocketConnectionConfigurationMigrater implements ConnectionConfigurationMigrater {

    /**
     * Seam for building the configuration from properties; the package-private constructor lets
     * another factory be supplied.
     */
    static class ConfigFactory {
        WebAgentCommConfig create(Properties props) {
            return new WebAgentCommConfig(AgentPathHelper.create(), props);
        }
    }

    private final WebSocketConfigTester tester;

    private final ConfigFactory configFactory;

    private final AgentId agentId;

    private final AgentControlNoUpgrade agentControl;

    private final File keystorePath;

    private final String keystorePasswordCrypt;

    private final boolean verifyServerIdentity;

    private final boolean usePublicKeyPinning;

    public WebSocketConnectionConfigurationMigrater(
            AgentId agentId,
            AgentControlNoUpgrade agentControl,
            File keystorePath,
            String keystorePasswordCrypt,
            boolean verifyServerIdentity,
            boolean usePublicKeyPinning)
    {
        this(new WebSocketConfigTester(new ApiClientFactory()),
                new ConfigFactory(),
                agentId,
                agentControl,
                keystorePath,
                keystorePasswordCrypt,
                verifyServerIdentity,
                usePublicKeyPinning);
    }

    /**
     * Every reference argument is null-checked after assignment; the two booleans choose the
     * trust-store strategy and the pinning property.
     */
    WebSocketConnectionConfigurationMigrater(
            WebSocketConfigTester tester,
            ConfigFactory configFactory,
            AgentId agentId,
            AgentControlNoUpgrade agentControl,
            File keystorePath,
            String keystorePasswordCrypt,
            boolean verifyServerIdentity,
            boolean usePublicKeyPinning)
    {
        this.tester = tester;
        requireNonNull(tester);
        this.configFactory = configFactory;
        requireNonNull(configFactory);
        this.agentId = agentId;
        requireNonNull(agentId);
        this.agentControl = agentControl;
        requireNonNull(agentControl);
        this.keystorePath = keystorePath;
        requireNonNull(keystorePath);
        this.keystorePasswordCrypt = keystorePasswordCrypt;
        requireNonNull(keystorePasswordCrypt);
        this.verifyServerIdentity = verifyServerIdentity;
        this.usePublicKeyPinning = usePublicKeyPinning;
    }

    @Override
    public void testConnection(
            String initialServerUri,
            String initialRelayUri,
            String verifyId,
            int threshold)
            throws Exception
    {
        Properties workingConfig;
        // Only the first attempt's exception is inspected; an exception from the keystore retry
        // propagates unchanged.
        if (verifyServerIdentity) {
            try {
                workingConfig = testWithSystemTrustStore(initialServerUri, initialRelayUri, verifyId, threshold);
            } catch (Exception e) {
                if (certValidationFailed(e)) {
                    workingConfig = testWithAgentKeystoreTrustStore(initialServerUri, initialRelayUri, verifyId, threshold);
                } else {
                    throw e;
                }
            }
        } else {
            // With verification off, no verify or trust-store keys are set at all.
            workingConfig = testWithNoTrustStore(initialServerUri, initialRelayUri, verifyId, threshold);
        }

        // Reached only if one attempt met the threshold, since failures throw out of
        // testConnection.
        migrate(workingConfig);
    }

    private Properties testWithNoTrustStore(
            String initialServerUri,
            String initialRelayUri,
            String verifyId,
            int threshold)
    {
        // Each attempt builds fresh properties, so keys from a failed attempt never carry into the
        // next.
        Properties props = createAgentProperties(initialServerUri, initialRelayUri);
        return testWithProps(props, verifyId, threshold);
    }

    private Properties testWithSystemTrustStore(
            String initialServerUri,
            String initialRelayUri,
            String verifyId,
            int threshold)
    {
        Properties props = createAgentProperties(initialServerUri, initialRelayUri);
        // Here the trust-store keys stay unset, so migrate later passes null for them.
        props.put("verify.server.identity", "true");
        return testWithProps(props, verifyId, threshold);
    }

    private Properties testWithAgentKeystoreTrustStore(
            String initialServerUri,
            String initialRelayUri,
            String verifyId,
            int threshold)
    {
        Properties props = createAgentProperties(initialServerUri, initialRelayUri);
        props.put("verify.server.identity", "true");
        // The agent's own keystore and password double as the trust store here.
        props.put("agentcomm.truststore", keystorePath.getAbsolutePath());
        props.put("agentcomm.truststore.password", keystorePasswordCrypt);
        return testWithProps(props, verifyId, threshold);
    }

    private Properties testWithProps(Properties props, String verifyId, int threshold) {
        WebAgentCommConfig config = configFactory.create(props);
        WebSocketConfigTestResultCollector collector = new WebSocketConfigTestResultCollector();
        // The collector always continues, so every path is tried before the threshold is checked.
        tester.test(verifyId, config, collector);
        WebSocketConfigTestResult result = collector.getResult();
        // For example, threshold 2 with passes on 1 of 3 paths throws, and with threshold 0 a
        // single failure throws.
        if (!result.isPassThresholdReached(threshold)) {
            ConnectionValidationException e = new ConnectionValidationException(
                    "Failed to reach connection threshold: " + threshold);
            for (WebSocketConfigTestListener.TestFail fail : result.getFails()) {
                // Each failure is attached as a suppressed exception labelled with its path, which
                // is where certValidationFailed looks for certificate errors.
                e.addSuppressed(new RuntimeException(
                        "path=" + fail.getTest().getPath(),
                        fail.getFailure()));
            }
            throw e;
        }
        return props;
    }

    private Properties createAgentProperties(String initialServerUri, String initialRelayUri) {
        Properties props = new Properties();
        // Both URIs go in as given; Properties.put rejects null, so a null URI throws
        // NullPointerException here.
        props.put("agentcomm.server.uri", initialServerUri);
        props.put("agentcomm.proxy.uri", initialRelayUri);
        props.put("locked/agent.id", agentId.getEndpointId());
        // Stored as the string "true" or "false".
        props.put("agentcomm.publicKeyPinCheck.enabled", String.valueOf(usePublicKeyPinning));
        props.put("locked/agent.keystore", keystorePath.getAbsolutePath());
        props.put("locked/agent.keystore.pwd", keystorePasswordCrypt);
        return props;
    }

    private void migrate(Properties props) throws Exception {
        // A CompactAgentWorker receives the truststore path and password too, which are null
        // unless the keystore fallback was used.
        if (agentControl instanceof CompactAgentWorker) {
            ((CompactAgentWorker) agentControl).migrateCommunicationConfiguration(
                    props.getProperty("agentcomm.server.uri"),
                    props.getProperty("agentcomm.proxy.uri"),
                    props.getProperty("agentcomm.truststore"),
                    props.getProperty("agentcomm.truststore.password"));
        } else if (!verifyServerIdentity) {
            // Other controls are migrated only when verification is off; with it on, this method
            // changes nothing for them.
            agentControl.migrateCommunicationConfiguration(
                    props.getProperty("agentcomm.server.uri"),
                    props.getProperty("agentcomm.proxy.uri"));
        }
    }

    private boolean certValidationFailed(Throwable cause) {
        // Walks the cause chain and, recursively, each suppressed exception. For example, a
        // ConnectionValidationException whose suppressed RuntimeException has a cause chain ending
        // in CertPathValidatorException gives true.
        while (cause != null) {
            if (cause instanceof CertPathValidatorException) {
                return true;
            } else if (cause instanceof CertPathBuilderException) {
                return true;
            } else {
                for (Throwable suppressed : cause.getSuppressed()) {
                    if (certValidationFailed(suppressed)) {
                        return true;
                    }
                }
                cause = cause.getCause();
            }
        }
        // Reached when the chain ends with no certificate path exception anywhere in it.
        return false;
    }

    @Override
    public void migrateConnectionConfiguration(String serverUri, String relayUri) throws Exception {
        // This test migrater does nothing because the tester always updates the configuration.
    }

    @Override
    public void revertConnectionConfiguration() throws Exception {
        // This test migrater does nothing.
    }

}
