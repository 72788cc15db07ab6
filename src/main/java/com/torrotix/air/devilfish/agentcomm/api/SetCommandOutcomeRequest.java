/*
 * Reports an agent's outcome and output properties for one command, together with the command
 * state and version it expects the server to hold. These are mapped into a
 * SetCommandOutcomeMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SetCommandOutcomeRequest
extends AgentApiRequest {
    private UUID commandId;
    /**
     * Pairs a state with a version; toMessage splits it into separate expect-state and
     * expect-version message fields.
     */
    private VersionedCommandState expectState;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    /**
     * Names the output properties that are marked secure; kept separate from the property map.
     */
    private Set<String> secureOutputProperties;
    
    public UUID getCommandId() {
        return this.commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public VersionedCommandState getExpectState() {
        return this.expectState;
    }

    /**
     * The setter is named setExpectedState, but it fills expectState.
     */
    public void setExpectedState(VersionedCommandState expectedState) {
        this.expectState = expectedState;
    }

    public CommandOutcome getOutcome() {
        return this.outcome;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public Map<String, String> getOutputProperties() {
        return outputProperties;
    }

    public void setOutputProperties(Map<String, String> outputProps) {
        this.outputProperties = outputProps;
    }

    public Set<String> getSecureOutputProperties() {
        return secureOutputProperties;
    }

    public void setSecureOutputProperties(Set<String> secureOutputProps) {
        this.secureOutputProperties = secureOutputProps;
    }
    
    /**
     * expectState must be set before this call, because both of its parts are read without a null
     * check; commandId stays on the request and is not put into the message.
     */
    SetCommandOutcomeMessage toMessage() {
        SetCommandOutcomeMessage msg =
                new SetCommandOutcomeMessage();
        msg.setExpectState(getExpectState().getState());
        msg.setExpectVersion(getExpectState().getVersion());
        msg.setOutcome(getOutcome());
        msg.setOutputProperties(getOutputProperties());
        msg.setSecureOutputProperties(getSecureOutputProperties());
        return msg;
    }
}
