/*
 * Derives agent, relay and server ids from a certificate subject name, and renders a certificate's
 * public key as colon-separated hex. Each id lookup matches the whole principal name against one
 * pattern, then checks the captured text with the id type's own predicate, and builds the id only
 * if both checks pass.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Formatter;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

public class CertIdentityHelper {

    /**
     * Server and relay captures keep their "server-" or "agentRelay-" prefix, while the agent
     * capture drops "agent-". For example, "CN=ucd-server-x1" yields "server-x1", but
     * "CN=ucd-agent-x1" yields "x1". \p{Graph} excludes spaces and control characters.
     */
    private static final Pattern serverIdPattern = Pattern.compile("CN=ucd-(server-\\p{Graph}+)");
    private static final Pattern relayIdPattern = Pattern.compile("CN=ucd-(agentRelay-\\p{Graph}+)");
    private static final Pattern agentIdPattern = Pattern.compile("CN=ucd-agent-(\\p{Graph}+)");

    public ServerId getServerId(X500Principal principal) {
        return getId(principal, serverIdPattern, ServerId::new, ServerId::isServerId);
    }

    public RelayId getRelayId(X500Principal principal) {
        return getId(principal, relayIdPattern, RelayId::new, RelayId::isRelayId);
    }

    public AgentId getAgentId(X500Principal principal) {
        return getId(principal, agentIdPattern, AgentId::new, AgentId::isAgentId);
    }

    private <T> T getId(X500Principal principal, Pattern pattern, Function<String,T> ctor,
            Predicate<String> predicate) {
        // Returns null for a null principal, for a name that does not fully match, or for a
        // capture the predicate rejects.
        if (principal != null) {
            Matcher matcher = pattern.matcher(principal.getName());
            if (matcher.matches() && predicate.test(matcher.group(1))) {
                return ctor.apply(matcher.group(1));
            }
        }
        return null;
    }

    public String getPublicKeyString(X509Certificate cert) {
        PublicKey pubkey = cert.getPublicKey();
        if (pubkey != null) {
            byte[] bytes = pubkey.getEncoded();
            if (bytes.length != 0) {
                // colon-separated upper-case hex of the encoded key
                try (Formatter fmt = new Formatter()) {
                    for (byte b : bytes) {
                        fmt.format(":%02X", b);
                    }
                    // Every byte adds a leading colon, so the first one is cut off; for example,
                    // bytes 0x0A and 0xFF give ":0A:FF", which is returned as "0A:FF".
                    return fmt.toString().substring(1);
                }
            }
        }
        // Also returned when the key is null or its encoding is empty.
        return "<unknown>";
    }

}
