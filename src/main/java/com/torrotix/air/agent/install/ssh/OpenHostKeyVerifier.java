package com.torrotix.air.agent.install.ssh;

import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import net.schmizz.sshj.transport.verification.HostKeyVerifier;

/**
 * A HostKeyVerifier that accepts any non-null host key
 */
public class OpenHostKeyVerifier implements HostKeyVerifier {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verify(String hostname, int port, PublicKey key) {
        // Accept any host key that is present, without checking it against known hosts
        return key != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> findExistingAlgorithms(String hostname, int port) {
        return Collections.emptyList();
    }
}
