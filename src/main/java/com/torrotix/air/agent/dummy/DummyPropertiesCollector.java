/*
 * Builds the agent's property map from the template resource prop-collector.properties. Each @...@
 * token in a value is replaced with a value set through the setters, or with an IP from the
 * network lookup. Setters and getProperties may run on different threads, and the volatile fields
 * make each set value visible to the next read. Errors are never reported.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DummyPropertiesCollector implements
        PropertiesCollector {
    private final AgentNetworkInfoLookup ipLookup;

    /**
     * Each of these must be set to a non-null value before getProperties runs on a template with
     * entries. String.replace throws NullPointerException on a null replacement even when the
     * token is absent.
     */
    private volatile String agentHome;
    private volatile String agentId;
    private volatile String agentName;
    private volatile String agentUser;
    private volatile String agentPath;

    private volatile String serverHost;
    private volatile String serverPort;

    public DummyPropertiesCollector(AgentNetworkInfoLookup ipLookup) {
        this.ipLookup = ipLookup;
    }

    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setAgentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public Map<String, String> getProperties() {
        HashMap<String, String> result = new HashMap<String, String>();
        Properties p = new Properties();
        // Resolved relative to this class's package.
        InputStream in = getClass().getResourceAsStream("prop-collector.properties");
        try {
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        catch (IOException e) {
            // A read failure is only printed, and any entries loaded before it are still
            // processed.
            e.printStackTrace();
        }

        String agentIp = ipLookup.getIp();
        if (agentIp == null) {
            // Falls back to loopback when the lookup finds no IP.
            agentIp = "127.0.0.1";
        }

        String tokens[] = new String[] { "@AGENTHOME@", "@AGENTIP@", "@AGENTID@",
          "@AGENTNAME@", "@AGENTHOST@", "@AGENTUSER@", "@AGENTPATH@", "@SERVERHOST@", "@SERVERPORT@", };
        String values[] = new String[] { agentHome, agentIp, agentId, agentName,
          agentIp, agentUser, agentPath, serverHost, serverPort };
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            String v = e.getValue().toString();
            for (int i = 0; i < tokens.length; i++) {
                v = v.replace(tokens[i], values[i]);
            }
            result.put(e.getKey().toString(), v);
        }
        // Put last, so it overrides any "ip" entry from the template.
        result.put("ip", agentIp);
        return result;
    }

    public Map<String, String> getErrors() {
        return Collections.<String, String> emptyMap();
    }
}
