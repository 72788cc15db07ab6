/*
 * Result of a command, with tests for SUCCESS and FAILURE; INCOMPLETE answers false to both.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public enum CommandOutcome {
    INCOMPLETE,
    SUCCESS,
    FAILURE;
    
    
    public boolean isSuccess() {
        return this == SUCCESS;
    }
    

    public boolean isFailure() {
        return this == FAILURE;
    }
}
