/*
 * Builds the AgentInitMessage that describes the agent to the server on one channel. Fixed
 * identity data comes from the constructor fields; per-connection data (local and remote address
 * and port, MAC for the local IP, channel ID, proxy-reported relay ID) is read from the channel;
 * platform and Java home helpers supply the rest. Extra sections depend on the features:
 * "java-dist" adds the Java home list, and "server-pin-dist" adds server and relay URLs with pin
 * data, or drops that feature from the message if the pins cannot be loaded. The finished message
 * is logged at info level and returned.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.javahome.JavaHomeConfigInfo;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Factory for WebSocket frames.
 */
public class WebSocketFrameFactory {
    private final static Logger log = Logger.getLogger(WebSocketFrameFactory.class);

    private final AgentId agentId;
    private final String name;
    private final String version;
    private final File agentHome;
    private final File workDir;
    private final AgentProperties properties;
    private final long invocationTime;
    private final UUID invocationId;
    private final AgentFeatures features;
    private final List<URI> serverUris;
    private final List<ProxyAddress> proxyAddresses;
    private final PublicKeyMultiPinDirectory pinDirectory;
    private final boolean verifyServerIdentityEnabled;
    private final PlatformHelper platformHelper;
    private final JavaHomeHelper javaHomeHelper;
    private final OS os;
    private final CPU cpu;

    public WebSocketFrameFactory(AgentId agentId, String name, String version,
            AgentProperties properties, UUID invocationId, long invocationTime, File agentHome,
            File workDir, AgentFeatures features, List<URI> serverUris,
            List<ProxyAddress> proxyAddresses, PublicKeyMultiPinDirectory pinDirectory,
            boolean verifyServerIdentityEnabled, PlatformHelper platformHelper,
            JavaHomeHelper javaHomeHelper, OS os, CPU cpu) {
        this.agentId = Objects.requireNonNull(agentId);
        this.name = Objects.requireNonNull(name);
        this.version = Objects.requireNonNull(version);
        this.properties = Objects.requireNonNull(properties);
        this.invocationId = Objects.requireNonNull(invocationId);
        this.invocationTime = invocationTime;
        this.agentHome = Objects.requireNonNull(agentHome);
        this.workDir = Objects.requireNonNull(workDir);
        this.features = Objects.requireNonNull(features);
        this.serverUris = Objects.requireNonNull(serverUris);
        this.proxyAddresses = Objects.requireNonNull(proxyAddresses);
        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.verifyServerIdentityEnabled = verifyServerIdentityEnabled;
        this.platformHelper = Objects.requireNonNull(platformHelper);
        this.javaHomeHelper = Objects.requireNonNull(javaHomeHelper);
        this.os = Objects.requireNonNull(os);
        this.cpu = Objects.requireNonNull(cpu);
    }

    /**
     * Meant for a connected channel; on an unconnected one both addresses are null, so the IP
     * fields become "" and the ports 0.
     */
    public AgentInitMessage createAgentInitMessage(Channel ch) {
        SocketAddress localAddress = ch.localAddress();
        SocketAddress remoteAddress = ch.remoteAddress();
        // Set by WebSocketClientHandler from the proxy's X-UCD-Relay-ID header; null with no proxy
        // or an invalid ID, and then no AgentRelayInfo is attached.
        RelayId relayId = ch.attr(UCDAttrKeys.ProxyRelayId).get();
        
        AgentInitMessage msg = new AgentInitMessage();
        msg.setId(agentId);
        msg.setName(name);
        msg.setVersion(version);
        msg.setPropertyCookie(properties.getPropertyCookie());
        msg.setInvocationId(invocationId); 
        msg.setInvocationTime(invocationTime);
        msg.setHardwareFingerprint(platformHelper.getNetworkHardwareFingerprint());
        msg.setIp(getIp(localAddress));
        msg.setPort(getPort(localAddress));
        msg.setRemoteIp(getIp(remoteAddress));
        msg.setRemotePort(getPort(remoteAddress));
        msg.setHostName(platformHelper.getSystemHostName());
        msg.setHardwareAddress(getHardwareAddress(localAddress));
        msg.setAgentHome(agentHome.getAbsolutePath());
        msg.setWorkDir(workDir.getAbsolutePath());
        msg.setPid(platformHelper.getPid());
        msg.setChannelId(ch.id().toString());
        // The features set here may be replaced further down when pin data cannot be loaded.
        msg.setFeatures(features);
        if (relayId != null) {
            AgentRelayInfo info = new AgentRelayInfo();
            info.setRelayId(relayId);
            msg.setRelayInfo(info);
        }
        
        JavaHomeConfigInfo javaConfigInfo = javaHomeHelper.getJavaHomeConfigInfo(); 
        msg.setActiveJavaInfo(javaConfigInfo.getActive());
        // The configured Java info is set only when present; otherwise the message keeps its
        // default for that field.
        javaConfigInfo.getConfigured().ifPresent(msg::setConfiguredJavaInfo);
        msg.setOs(os.name());
        msg.setCpu(cpu.name());

        // If the Java home list cannot be read, the error is logged and the message is sent
        // without the list and its limit.
        if (features.isSupported("java-dist")) {
            try {
                msg.setJavaHomeInfoList(javaHomeHelper.getJavaHomeList().toJavaHomeInfoList());
                msg.setJavaHomeInfoListLimit(16);
            }
            catch (IOException e) {
                log.error("Cannot set javahome list on init message", e);
            }
        }
        
        if (features.isSupported("server-pin-dist")) {
            // Both URL lists and the pins are built before any setter runs, so an IOException from
            // getPinInfo leaves the message with no partial pin section: no URLs, pins, limits or
            // verify flag.
            try {
                List<String> serverUrls = serverUris.stream()
                        .map(URI::toString)
                        .collect(Collectors.toList());
                
                List<String> relayUrls = proxyAddresses.stream()
                        .map(ProxyAddress::getUri)
                        .map(URI::toString)
                        .collect(Collectors.toList());
                
                List<PinInfo> serverPins = pinDirectory.getPinInfo();

                msg.setServerUrls(serverUrls);
                msg.setRelayUrls(relayUrls);
                msg.setServerPins(serverPins);
                msg.setServerPinHostLimit(16);
                msg.setServerPinPerHostLimit(8);
                msg.setVerifyServerIdentityEnabled(verifyServerIdentityEnabled);
            }
            catch (IOException e) {
                // The message's features are replaced by a set without "server-pin-dist", so the
                // server is not told the feature is on when its data is missing.
                AgentFeatures withoutServerPinDist = features.clone();
                withoutServerPinDist.removeFeature("server-pin-dist");
                msg.setFeatures(withoutServerPinDist);
                log.error("Failed to load server pin distribution metadata; disabling feature", e);
            }
        }
        
        // Everything logged is read back from the message, so the log shows what is actually sent,
        // including the changed features after a pin failure.
        log.info(String.format("Sending agent info: id=%s ver=%s invid=%s invt=%d hwfp=%s " +
                "ip=%s port=%d hwaddr=%s dir=[%s] pid=%d features=%s relay=%s activejava=%s " +
                "configjava=%s os=%s cpu=%s javas=%s javaslimit=%d serverurls=%s relayurls=%s " +
                "pinhostlimit=%d pinperhostlimit=%d verifyserveridenty=%s pins=%s",
                msg.getId(), msg.getVersion(), msg.getInvocationId(),
                msg.getInvocationTime(), msg.getHardwareFingerprint(), msg.getIp(), msg.getPort(),
                msg.getHardwareAddress(), msg.getAgentHome(), msg.getPid(), msg.getFeatures(),
                msg.getRelayInfo(), msg.getActiveJavaInfo(), msg.getConfiguredJavaInfo(),
                msg.getOs(), msg.getCpu(), msg.getJavaHomeInfoList(),
                msg.getJavaHomeInfoListLimit(), msg.getServerUrls(), msg.getRelayUrls(),
                msg.getServerPinHostLimit(), msg.getServerPinPerHostLimit(),
                msg.isVerifyServerIdentityEnabled(), msg.getServerPins()));
        
        return msg;
    }

    /**
     * Returns "" when the address is not an InetSocketAddress, including null, or when it is
     * unresolved and getAddress returns null.
     */
    private String getIp(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null) {
                return ip.getHostAddress();
            }
        }
        return "";
    }
    
    /**
     * Returns 0 for a null or non-inet address.
     */
    private int getPort(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            return ((InetSocketAddress) addr).getPort();
        }
        return 0;
    }
    
    /**
     * The MAC is looked up only for a resolved local IP; otherwise "" is sent.
     */
    private String getHardwareAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null) {
                return platformHelper.getMacForIp(ip);
            }
        }
        return "";
    }
}
