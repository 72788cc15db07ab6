/*
 * Result of reporting a command outcome, with a settable actual command state.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import org.apache.http.HttpStatus;

public class SetCommandOutcomeResult
extends ApiResult<SetCommandOutcomeRequest> {
    private VersionedCommandState actualState;

    public VersionedCommandState getActualState() {
        return actualState;
    }

    public void setActualState(VersionedCommandState actualState) {
        this.actualState = actualState;
    }

    /**
     * True only when the status is HTTP 409 Conflict.
     */
    public boolean isConflict() {
        return (getStatus() == HttpStatus.SC_CONFLICT);
    }
}
