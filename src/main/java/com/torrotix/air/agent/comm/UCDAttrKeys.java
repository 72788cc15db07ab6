package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.net.URI;

/**
 * Helper class for attribute keys 
 */
public final class UCDAttrKeys {
	
	/**
	 * Only static keys and accessors live here, so the class is never instantiated.
	 */
	private UCDAttrKeys() {
	}
	
    /**
     * URI of the server.
     */
    public static final AttributeKey<URI> ServerUri = AttributeKey.valueOf("ServerUri");
    
    /**
     * Address of the forwarding proxy server uses for connections.
     */
    public static final AttributeKey<ProxyAddress> ProxyAddress = AttributeKey.valueOf("ProxyAddress");
    
    /**
     * The ID of the relay that the proxy reported for the connection.
     * Null if no valid relay ID was reported.
     */
    public static final AttributeKey<RelayId> ProxyRelayId = AttributeKey.valueOf("ProxyRelayId");
    
    /**
     * The ID of the server connected to.
     */
    public static final AttributeKey<ServerId> ServerId = AttributeKey.newInstance("ServerId");

	/**
	 * The conn path for the channel.
	 */
    	public static final AttributeKey<ServerConnectionPath> ServerConnectionPath = AttributeKey.newInstance("ServerConnectionPath"); 
    
    /**
     * Indicates whether or not a channel has received a first message.
     */
    public static final AttributeKey<Boolean> FirstMessageReceived = AttributeKey.newInstance("FirstMessageReceived");
    
    /**
     * A sender for channels. 
     */
    public static final AttributeKey<SendHelper> Sender = AttributeKey.newInstance("Sender");
    
    /**
     * A receiver for channels. 
     */
    public static final AttributeKey<RecvHelper> Recver = AttributeKey.newInstance("Recver");

    /**
     * Returns null if the attribute was never set on this map.
     */
    public static ServerConnectionPath getServerConnectionPath(AttributeMap ctx) {
        return ctx.attr(ServerConnectionPath).get();
    }

	public static ServerId getServerId(AttributeMap ctx) {
		return ctx.attr(ServerId).get();
	}

	/**
	 * Replaces any ID stored earlier on the same map.
	 */
	public static void setServerId(AttributeMap ctx, ServerId id) {
		ctx.attr(ServerId).set(id);
	}

	public static boolean isFirstMessageReceived(AttributeMap ctx) {
		Boolean val = ctx.attr(FirstMessageReceived).get();
		// An attribute that was never set reads as null and counts as false, which also avoids an
		// unboxing NullPointerException.
		return val != null && val;
	}
	
    /**
     * The value is autoboxed and stored, so a later false overwrites an earlier true.
     */
    public static void setFirstMessageReceived(AttributeMap ctx, boolean firstMessageReceived) {
        ctx.attr(FirstMessageReceived).set(firstMessageReceived);
    }
}
