/*
 * Lifecycle states of a command and the single steps allowed between them, where null on either
 * side of a step stands for no command, before creation or after deletion.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public enum CommandState {
    NEW,
    RUNNING,
    CANCELING,
    CANCELED,
    DONE,
    LOGS_UPLOADED;
    
    
    public boolean isCancellationState() {
        return this == CANCELED
                || this == CANCELING;
    }


    /**
     * CANCELING already counts as complete here, although it still has a step on to CANCELED.
     */
    public boolean isCompletionState() {
        return this == DONE
                || this == CANCELED
                || this == CANCELING;
    }
    
    
    /**
     * These are exactly the two states whose step to null is accepted by isValidTransition.
     */
    public boolean isDeletionState() {
        return this == LOGS_UPLOADED
                || this == CANCELED;
    }
    
    
    
    /**
     * Checks one step only, returning true for the listed pairs and false for anything else,
     * including a state to itself. Example: RUNNING to CANCELED is false, since it must pass
     * CANCELING first, while NEW and DONE may go straight to CANCELED.
     */
    static boolean isValidTransition(CommandState before, CommandState after) {
        
        // initialize
        if (before == null
                && after == NEW) {
            return true;
        }
        
        // start execution
        if (before == NEW
                && (after == RUNNING
                    || after == CANCELED)) {
            return true;
        }
        
        // finish execution
        if (before == RUNNING
                && (after == DONE
                    || after == CANCELING)) {
            return true;
        }
        
        // complete cancelling
        if (before == CANCELING
                && after == CANCELED) {
            return true;
        }
        
        // upload logs
        if (before == DONE
                && (after == LOGS_UPLOADED
                    || after == CANCELED)) {
            return true;
        }
        
        // delete
        if (before == LOGS_UPLOADED
                && after == null) {
            return true;
        }
        
        // CANCELED may be deleted directly, without passing LOGS_UPLOADED.
        if (before == CANCELED
                && after == null) {
            return true;
        }
        
        return false;
    }
}
