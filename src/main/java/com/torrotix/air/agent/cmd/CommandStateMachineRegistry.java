/*
 * Concurrent map from command id to state machine; registering an id again replaces the old entry.
 */
package com.torrotix.air.agent.cmd;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CommandStateMachineRegistry {
    private final ConcurrentMap<UUID, CommandStateMachine> id2csm = new ConcurrentHashMap<>();

    public void register(CommandStateMachine csm) {
        this.id2csm.put(csm.getId(), csm);
    }

    public CommandStateMachine get(UUID id) {
        return this.id2csm.get(id);
    }

    public void unregister(CommandStateMachine csm) {
        // The two-argument remove drops the entry only while the id still maps to this exact
        // instance, so a newer machine registered under the same id stays.
        this.id2csm.remove(csm.getId(), csm);
    }
}
