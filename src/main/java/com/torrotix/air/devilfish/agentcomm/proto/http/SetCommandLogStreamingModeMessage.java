/*
 * Single-property message carrying a command's log streaming mode as a boolean, false by default.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public class SetCommandLogStreamingModeMessage {
    
    
    private boolean logStreamingMode;


    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }


    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
