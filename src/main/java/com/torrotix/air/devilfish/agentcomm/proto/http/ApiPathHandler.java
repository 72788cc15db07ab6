/*
 * Callbacks for the routes, one per ApiPath constant; a route's handle method calls its one
 * callback. The methods for command-scoped routes receive the UUID parsed from the path after
 * validity has been asserted.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

public interface ApiPathHandler
{
    
    void onGetCommands() throws Exception;
    
    void onSetAgentProperties() throws Exception;
    
    void onGetPluginList() throws Exception;
    
    void onSetPluginListVersion() throws Exception;
    
    void onSetCommTestResult() throws Exception;
    
    void onSetRelayCommTestResult() throws Exception;
    
    void onSetAgentLog() throws Exception;
    
    void onSetRelayLog() throws Exception;
    
    void onGetCommand(UUID commandId) throws Exception;
    
    void onSetCommandState(UUID commandId) throws Exception;
    
    void onSetCommandOutcome(UUID commandId) throws Exception;
    
    void onSetLogStreamingMode(UUID commandId) throws Exception;
    
    void onSetCommandLog(UUID commandId) throws Exception;
    
    void onGetValidServer() throws Exception;
    
}
