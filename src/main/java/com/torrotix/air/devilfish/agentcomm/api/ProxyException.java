package com.torrotix.air.devilfish.agentcomm.api;

import java.io.IOException;

/**
 * An error answer that came from a proxy or relay between the agent and the server rather than
 * from the server itself.
 */
public class ProxyException extends IOException {
    private static final long serialVersionUID = 1L;

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
