/*
 * Holds the pin directory, the helper factory and the host-name verification flag, which every
 * connection shares, and builds a new AgentPublicKeyPinHandler for each target host.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import java.util.Objects;

public class AgentPublicKeyPinHandlerFactory {

    private final PublicKeyMultiPinDirectory pinDirectory;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    private final boolean verifyHostName;

    public AgentPublicKeyPinHandlerFactory(
        PublicKeyMultiPinDirectory pinDirectory,
        PublicKeyPinHelperFactory publicKeyPinHelperFactory,
        boolean verifyHostName
    ) {
        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.publicKeyPinHelperFactory = Objects.requireNonNull(publicKeyPinHelperFactory);
        this.verifyHostName = verifyHostName;
    }

    /**
     * Each call makes a new handler. targetHostName must not be null, because the handler
     * constructor rejects null.
     */
    public AgentPublicKeyPinHandler create(String targetHostName) {
        return new AgentPublicKeyPinHandler(
            this.pinDirectory,
            this.publicKeyPinHelperFactory,
            targetHostName,
            this.verifyHostName
        );
    }
}
