package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

/**
 * Implementation of ApiPathHandler that passes every call on to onUnimplementedApi.
 */
public abstract class AbstractApiPathHandler implements ApiPathHandler {

    /**
     * Protected so that only subclasses can create instances.
     */
    protected AbstractApiPathHandler() {
    }

    /**
     * This method is called by every onXXX method that a subclass does not override.
     */
    public abstract void onUnimplementedApi() throws Exception;

    /**
     * Each default below only delegates. A subclass overrides the calls it serves, and every other
     * call reaches onUnimplementedApi.
     */
    @Override
    public void onGetCommands() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetAgentProperties() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetCommTestResult() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onGetPluginList() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetPluginListVersion() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetRelayCommTestResult() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetAgentLog() throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetRelayLog() throws Exception {
        onUnimplementedApi();
    }

    /**
     * The commandId is dropped because onUnimplementedApi takes no arguments, so the fallback
     * cannot tell which command was addressed.
     */
    @Override
    public void onGetCommand(UUID commandId) throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetCommandState(UUID commandId) throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetCommandOutcome(UUID commandId) throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetLogStreamingMode(UUID commandId) throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onSetCommandLog(UUID commandId) throws Exception {
        onUnimplementedApi();
    }

    @Override
    public void onGetValidServer() throws Exception {
        onUnimplementedApi();
    }

    /**
     * Concrete subclass that stops compiling if a method of {@link ApiPathHandler} is left without an
     * implementation in {@link AbstractApiPathHandler}.
     */
    private static class RequireImplementationOfNewMethods extends AbstractApiPathHandler {
        /**
         * The body does not matter to the compile check, so it does nothing.
         */
        @Override
        public void onUnimplementedApi() {
            // No-op
        }
    }
}
