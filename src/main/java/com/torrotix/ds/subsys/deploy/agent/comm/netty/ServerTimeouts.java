/*
 * A static class that cannot be instantiated and passes every call through to DefaultTimeouts. It
 * gives server code one place to read its HTTP and WebSocket timeouts, all in milliseconds. Read
 * and write idle limits are split by peer kind: agent, relay and server.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.DefaultTimeouts;

public final class ServerTimeouts {

    /**
     * Each getter forwards to DefaultTimeouts on every call with no caching, so callers always get
     * whatever DefaultTimeouts currently reports.
     */
    public static long getHTTPKeepAliveMillis() {
        return DefaultTimeouts.getHTTPKeepAliveMillis();
    }

    public static long getHTTPRequestCompleteMillis() {
        return DefaultTimeouts.getHTTPRequestCompleteMillis();
    }

    public static long getWSAgentReadIdleMillis() {
        return DefaultTimeouts.getWSAgentReadIdleMillis();
    }

    public static long getWSAgentWriteIdleMillis() {
        return DefaultTimeouts.getWSAgentWriteIdleMillis();
    }

    public static long getWSRelayReadIdleMillis() {
        return DefaultTimeouts.getWSRelayReadIdleMillis();
    }

    public static long getWSRelayWriteIdleMillis() {
        return DefaultTimeouts.getWSRelayWriteIdleMillis();
    }

    public static long getWSServerReadIdleMillis() {
        return DefaultTimeouts.getWSServerReadIdleMillis();
    }

    public static long getWSServerWriteIdleMillis() {
        return DefaultTimeouts.getWSServerWriteIdleMillis();
    }

    public static long getLongWriteMillis() {
        return DefaultTimeouts.getLongWriteMillis();
    }

    public static long getLogUploadReadMillis() {
        return DefaultTimeouts.getLogUploadReadMillis();
    }

    public static long getInitialRequestMillis() {
        return DefaultTimeouts.getInitialRequestMillis();
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ServerTimeouts() {
    }

}
