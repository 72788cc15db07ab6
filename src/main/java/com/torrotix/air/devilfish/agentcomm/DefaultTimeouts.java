/*
 * Holds fixed millisecond timeouts for HTTP and WebSocket connections as static getters. Some
 * values are derived from others, so changing a base value also moves the values that depend on
 * it.
 */
package com.torrotix.air.devilfish.agentcomm;

public final class DefaultTimeouts {

    /**
     * Milliseconds per second.
     */
    private static final long S = 1000L;

    public static long getHTTPKeepAliveMillis() {
        return 60*S;
    }

    public static long getHTTPRequestCompleteMillis() {
        return 30*S;
    }

    public static long getHTTPIdleConnectionMillis() {
        // Half of the 60000 ms keep-alive, so 30000 ms.
        return getHTTPKeepAliveMillis()/2;
    }

    public static long getHTTPIdleTestConnectionMillis() {
        return 10*S;
    }

    public static long getHTTPClientIOMillis() {
        return 30*S;
    }

    public static long getWSAgentReadIdleMillis() {
        return 90*S;
    }

    public static long getWSAgentWriteIdleMillis() {
        return 30*S;
    }

    public static long getWSRelayReadIdleMillis() {
        return 30*S;
    }

    public static long getWSRelayWriteIdleMillis() {
        return 10*S;
    }

    public static long getWSServerReadIdleMillis() {
        return 30*S;
    }

    public static long getWSServerWriteIdleMillis() {
        return 10*S;
    }

    public static long getLongWriteMillis() {
        return 30*S;
    }

    public static long getLogUploadReadMillis() {
        // Follows the HTTP request-complete timeout, currently 30000 ms.
        return getHTTPRequestCompleteMillis();
    }

    public static long getInitialRequestMillis() {
        // Follows the agent read-idle timeout, currently 90000 ms.
        return getWSAgentReadIdleMillis();
    }

    private DefaultTimeouts() {
    }
}
