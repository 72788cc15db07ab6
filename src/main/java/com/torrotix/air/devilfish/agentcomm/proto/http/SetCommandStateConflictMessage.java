/*
 * Message reporting the state and state version a command actually has, the same pair that
 * SetCommandStateMessage states as expected.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public class SetCommandStateConflictMessage {
    
    
    private CommandState actualState;
    
    /**
     * Defaults to 0 until set.
     */
    private int actualStateVersion;


    public CommandState getActualState() {
        return actualState;
    }


    public void setActualState(CommandState actualState) {
        this.actualState = actualState;
    }


    public int getActualStateVersion() {
        return actualStateVersion;
    }


    public void setActualStateVersion(int actualStateVersion) {
        this.actualStateVersion = actualStateVersion;
    }
}
