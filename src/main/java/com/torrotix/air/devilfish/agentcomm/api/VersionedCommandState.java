/*
 * Immutable pair of a command state and an int version.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

public class VersionedCommandState {
    private final CommandState state;
    private final int version;

    public VersionedCommandState(CommandState state, int version) {
        // A null state throws NullPointerException, but the version accepts any int, including
        // zero or negative values.
        this.state = Objects.requireNonNull(state);
        this.version = version;
    }

    public CommandState getState() {
        return this.state;
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        // Renders as the state, a colon, then the version; for example, version 3 gives <state>:3.
        return state + ":" + version;
    }
}
