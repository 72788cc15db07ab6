/*
 * Holds the verification id for websocket configuration tests in one static volatile field. Every
 * instance reads and writes the same value, and a set is visible to other threads.
 */
package com.torrotix.air.agent.comm.test;

import static java.util.Objects.requireNonNull;

import java.util.Optional;

import org.apache.log4j.Logger;

public class WebSocketConfigTestVerifyIdLookup {

    private static final Logger log = Logger.getLogger(WebSocketConfigTestVerifyIdLookup.class);

    private static volatile Optional<String> verifyId =
            Optional.empty();

    public Optional<String> getVerifyId() {
        return verifyId;
    }

    public void setVerifyId(Optional<String> verifyId) {
        // Clear the id with Optional.empty(); a null Optional is rejected.
        requireNonNull(verifyId);
        if (log.isDebugEnabled()) {
            log.debug("Setting websocket config test verification ID: verifyId=" + verifyId.orElse("<none>"));
        }
        WebSocketConfigTestVerifyIdLookup.verifyId = verifyId;
    }

}
