/*
 * Classifies id strings as server, relay or agent ids, each at most 64 characters. A server id
 * starts with "server-", has no second "server-" and no "agentRelay-". Relay ids follow the mirror
 * rule. Agent ids contain neither prefix, so the three are mutually exclusive. For example,
 * "server-agentRelay-x" is none of them.
 */
package com.torrotix.air.devilfish.agentcomm;

final class Naming {
    static final String serverPrefix = "server-";
    static final String relayPrefix = "agentRelay-";

    static boolean isServerId(String s) {
        return s != null
                && s.startsWith(serverPrefix)
                && s.length() <= 64
                && s.indexOf(serverPrefix, serverPrefix.length()) == -1
                && !s.contains(relayPrefix);
    }

    static boolean isRelayId(String s) {
        return s != null
                && s.startsWith(relayPrefix)
                && s.length() <= 64
                && s.indexOf(relayPrefix, relayPrefix.length()) == -1
                && !s.contains(serverPrefix);
    }

    static boolean isAgentId(String s) {
        return s != null
                && s.length() <= 64
                && !s.contains(serverPrefix)
                && !s.contains(relayPrefix);
    }

    private Naming() {
        throw new UnsupportedOperationException();
    }
}
