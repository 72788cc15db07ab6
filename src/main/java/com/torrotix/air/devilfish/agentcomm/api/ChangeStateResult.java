/*
 * Result of a state change, carrying the command's actual versioned state.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class ChangeStateResult extends ApiResult<ChangeStateRequest> {
    private VersionedCommandState actualState;

    public VersionedCommandState getActualState() {
        return actualState;
    }

    public void setActualState(VersionedCommandState actualState) {
        this.actualState = actualState;
    }

    /**
     * 409 is the HTTP Conflict status.
     */
    public boolean isConflict() {
        return getStatus() == 409;
    }
}
