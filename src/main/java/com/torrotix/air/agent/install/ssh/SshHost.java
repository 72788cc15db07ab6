/*
 * A value object for an SSH target. The constructor trims the host name and replaces a
 * non-positive port with 22, and equality and hashing use both fields, so " h " with port 0 equals
 * "h" with port 22.
 */
package com.torrotix.air.agent.install.ssh;

import java.util.Objects;

/**
 * A host to install an agent on over SSH.
 */
public class SshHost {
    public static final int DEFAULT_PORT = 22;

    private final String hostname;
    private final int port;

    public SshHost(String hostname, int port) {
        if (hostname == null || hostname.trim().isEmpty()) {
            throw new IllegalArgumentException("hostname must not be empty");
        }
        this.hostname = hostname.trim();
        // Any port of zero or below becomes 22, e.g. new SshHost("h", -1) prints as h:22. Positive
        // ports are kept as given.
        this.port = port > 0 ? port : DEFAULT_PORT;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SshHost)) {
            return false;
        }
        SshHost other = (SshHost) obj;
        return port == other.port && hostname.equals(other.hostname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostname, port);
    }

    @Override
    public String toString() {
        return hostname + ":" + port;
    }
}
