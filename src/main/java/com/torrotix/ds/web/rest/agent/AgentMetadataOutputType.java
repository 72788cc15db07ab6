/*
 * Turns an agent's metadata into JSON nested under one "metadata" key. It is used as an extra
 * output formatter for Agent objects. Connection, environment, host, Java and server-pin limit
 * values are copied one by one. Then the lists of Java homes, server URLs, relay URLs and server
 * pins become arrays. The formatter holds no state, so a single shared INSTANCE is exposed, and
 * getCacheId reports NAME as its identity.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.AgentServerPin;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Formats the details coming from the agent metadata
 */
public class AgentMetadataOutputType implements JSONOutputFormatter<Agent> {
    /**
     * Also returned by getCacheId, so changing it changes the id under which this formatter's
     * output is identified.
     */
    public static final String NAME = "AGENT_METADATA";

    /**
     * The class has no fields, so one instance can serve every request.
     */
    public static final AgentMetadataOutputType INSTANCE =
            new AgentMetadataOutputType();

    @Override
    public JSONObject getJSON(Agent target) throws Exception {
        // The output shape is {"metadata": {...}}. m is attached first and filled afterwards
        // through the same reference.
        JSONObject o = new JSONObject();
        JSONObject m = new JSONObject();
        o.put("metadata", m);

        // Every line below dereferences metadata, so the agent must have metadata for this
        // formatter to work.
        AgentMetadata metadata = target.getMetadata();

        // connection
        m.put("agentIp", metadata.getAgentIp());
        m.put("agentPort", metadata.getAgentPort());
        m.put("agentRemoteIp", metadata.getAgentRemoteIp());
        m.put("agentRemotePort", metadata.getAgentRemotePort());
        m.put("agentChannelId", metadata.getAgentChannelId());
        m.put("serverId", metadata.getServerId());
        m.put("serverIp", metadata.getServerIp());
        m.put("serverPort", metadata.getServerPort());
        m.put("serverRemoteIp", metadata.getServerRemoteIp());
        m.put("serverRemotePort", metadata.getServerRemotePort());
        m.put("serverChannelId", metadata.getServerChannelId());

        // env
        m.put("pid", metadata.getPid());
        m.put("agentHome", metadata.getAgentHome());
        m.put("invocationId", metadata.getInvocationId());
        m.put("invocationTime", metadata.getInvocationTime());

        // info
        m.put("cpu", metadata.getCpu());
        m.put("os", metadata.getOs());
        m.put("hardwareFingerprint", metadata.getHardwareFingerprint());
        m.put("hardwareAddress", metadata.getHardwareAddress());
        m.put("hostName", metadata.getHostName());
        m.put("javaHomeLimit", metadata.getJavaHomeLimit());

        m.put("activeJavaHome", metadata.getActiveJavaHome());
        m.put("activeJavaVendor", metadata.getActiveJavaVendor());
        m.put("activeJavaVersion", metadata.getActiveJavaVersion());
        m.put("configuredJavaHome", metadata.getConfiguredJavaHome());
        m.put("configuredJavaVendor", metadata.getConfiguredJavaVendor());
        m.put("configuredJavaVersion", metadata.getConfiguredJavaVersion());

        m.put("pluginListVersion", metadata.getPluginListVersion());

        m.put("serverPinHostLimit", metadata.getServerPinHostLimit());
        m.put("serverPinPerHostLimit", metadata.getServerPinPerHostLimit());

        // The flag is written only for agents that report SERVER_PIN_DIST. For other agents the
        // key is absent, not false.
        if (target.getFeatures().contains(
                com.torrotix.ds.subsys.deploy.agent.Agent.
                        Feature.SERVER_PIN_DIST)) {

            m.put("verifyServerIdentityEnabled",
                    metadata.isVerifyServerIdentityEnabled());
        }

        // Each Java home becomes an object with six fields. JSONObject.put returns the object
        // itself, which allows the chained calls.
        JSONArray jh = new JSONArray();
        for (AgentJavaHomeListMember home : metadata.getJavaHomes()) {
            jh.put(new JSONObject()
                    .put("name", home.getName())
                    .put("vendor", home.getVendor())
                    .put("version", home.getVersion())
                    .put("active", home.isActive())
                    .put("configured", home.isConfigured())
                    .put("usable", home.isUsable()));
        }
        m.put("javaHomes", jh);

        JSONArray serverUrls = new JSONArray();
        // Server and relay URLs are copied in the iteration order of the collections the metadata
        // returns.
        for (String u : metadata.getServerUrls()) {
            serverUrls.put(u);
        }
        m.put("serverUrls", serverUrls);

        JSONArray relayUrls = new JSONArray();
        for (String u : metadata.getRelayUrls()) {
            relayUrls.put(u);
        }
        m.put("relayUrls", relayUrls);

        JSONArray serverPins = new JSONArray();
        for (AgentServerPin pin : metadata.getServerPins()) {
            // Host is rendered with toString and both fingerprints as hex strings. Host and both
            // fingerprints must be non-null because they are dereferenced.
            serverPins.put(new JSONObject().
                    put("host", pin.getHost().toString()).
                    put("publicKeyFingerprint",
                            pin.getPublicKeyFingerprint().toHex()).
                    put("certificateFingerprint",
                            pin.getCertificateFingerprint().toHex()).
                    put("subject", pin.getSubject()).
                    put("issuer", pin.getIssuer()).
                    put("notBefore", pin.getNotBefore()).
                    put("notAfter", pin.getNotAfter()));
        }
        m.put("serverPins", serverPins);

        return o;
    }

    @Override
    public String getCacheId() {
        // Returns the same constant as NAME, so all instances share one cache id.
        return NAME;
    }
}
