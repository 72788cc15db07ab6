/*
 * Holds one agent command as a mutable bean: its id, state, state version and outcome, the target
 * agent, plugin and step details, a post-processing body, an impersonation token, property maps
 * and name sets, and a few flags. No setter validates or copies anything. Every field is null,
 * zero or false until it is set, and the collections are shared with whoever passed them in.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AgentCommandMessage {
    private UUID id;
    private CommandState state;
    /**
     * Defaults to 0. Unlike the state serializers in this package, nothing here rejects a negative
     * value.
     */
    private int stateVersion;
    private CommandOutcome outcome;

    private AgentId agentId;

    private String pluginId;
    private String pluginVer;
    private String stepName;
    private String workDirName;
    private String postProcBody;
    /**
     * A primitive flag, so it is false until set and can never be null.
     */
    private boolean logStreamingMode;
    private ImpersonationToken impersonationToken;
    /**
     * props, outputProps and envProps are three independent maps, and a key in one implies nothing
     * about the others.
     */
    private Map<String,String> props;
    private Map<String,String> outputProps;
    private Map<String,String> envProps;
    private Set<String> secureValues;
    private Set<String> propNamesToKeepEnvVarsIn;
    /**
     * A primitive, so it is false until set and can never be null.
     */
    private boolean disablePropertyFileEncryption;
    private String pluginHash;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public CommandState getState() {
        return state;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }

    public CommandOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public AgentId getAgentId() {
        return this.agentId;
    }

    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginVer() {
        return pluginVer;
    }

    public void setPluginVer(String pluginVer) {
        this.pluginVer = pluginVer;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getWorkDirName() {
        return workDirName;
    }

    /**
     * Stores the argument as given, with no path check or normalization.
     */
    public void setWorkDirName(String workDir) {
        this.workDirName = workDir;
    }

    public String getPostProcBody() {
        return postProcBody;
    }

    public void setPostProcBody(String value) {
        postProcBody = value;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean on) {
        this.logStreamingMode = on;
    }

    public ImpersonationToken getImpersonationToken() {
        return impersonationToken;
    }

    public void setImpersonationToken(ImpersonationToken value) {
        this.impersonationToken = value;
    }

    public Map<String,String> getProps() {
        return props;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes through either reference show
     * in both. Null is accepted.
     */
    public void setProps(Map<String,String> v) {
        props = v;
    }

    public Map<String,String> getOutputProps() {
        return outputProps;
    }

    public void setOutputProps(Map<String,String> v) {
        outputProps = v;
    }

    public Map<String,String> getEnvProps() {
        return envProps;
    }

    public void setEnvProps(Map<String,String> v) {
        envProps = v;
    }

    public Set<String> getSecureValues() {
        return secureValues;
    }

    /**
     * Like the map setters, this keeps the caller's set by reference and accepts null.
     */
    public void setSecureValues(Set<String> secureValues) {
        this.secureValues = secureValues;
    }

    public Set<String> getPropNamesToKeepEnvVarsIn() {
        return propNamesToKeepEnvVarsIn;
    }

    public void setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
    }

    public boolean isDisablePropertyFileEncryption() {
        return disablePropertyFileEncryption;
    }

    public void setDisablePropertyFileEncryption(boolean disablePropertyFileEncryption) {
        this.disablePropertyFileEncryption = disablePropertyFileEncryption;
    }

    public String getPluginHash() {
        return pluginHash;
    }

    public void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }
}
