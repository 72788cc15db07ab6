/*
 * A static facade that passes the shared default timeouts from DefaultTimeouts through unchanged,
 * all in milliseconds: HTTP idle and test-connection idle, HTTP client I/O, websocket read and
 * write idle, and the initial request.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.DefaultTimeouts;

public final class AgentTimeouts {

    public static long getHTTPIdleConnectionMillis() {
        return DefaultTimeouts.getHTTPIdleConnectionMillis();
    }

    public static long getHTTPIdleTestConnectionMillis() {
        return DefaultTimeouts.getHTTPIdleTestConnectionMillis();
    }

    public static long getHTTPClientIOMillis() {
        return DefaultTimeouts.getHTTPClientIOMillis();
    }

    public static long getWSAgentReadIdleMillis() {
        return DefaultTimeouts.getWSAgentReadIdleMillis();
    }

    public static long getWSAgentWriteIdleMillis() {
        return DefaultTimeouts.getWSAgentWriteIdleMillis();
    }

    public static long getInitialRequestMillis() {
        return DefaultTimeouts.getInitialRequestMillis();
    }

    /**
     * A private constructor on a final class: the class can be neither instantiated nor
     * subclassed.
     */
    private AgentTimeouts() {
        // Static methods only
    }
}
