/*
 * Validates one request to set the Java home an agent uses, then sends that command and wraps the
 * outcome as a task or an error response. The javahome string is used as given, with no parsing,
 * so its raw form and its value are the same string. Checks add a feature requirement and a
 * whitespace rule on top of the base checks.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.web.param.agent.AgentParam;

import java.util.Objects;

public class AgentSetJavaHomeRequest extends AgentMaintenanceRequest<AgentSetJavaHomeTask, AgentSetJavaHomeRequest, AgentSetJavaHomeResponse> {
    private final String javahome;

    AgentSetJavaHomeRequest(ResponseFactory responseFactory, AgentControlManager agentControlManager, AgentParam agentParam,
            String javahome) {
        super(responseFactory, agentControlManager, agentParam);

        // A null javahome fails at construction; an empty string is accepted here.
        this.javahome = Objects.requireNonNull(javahome);
    }

    @Override
    protected void doCheckRequirements() {
        // The base checks run first, then the COMPACT feature check, then the whitespace rule, so
        // a permission or feature failure is reported ahead of bad input.
        super.doCheckRequirements();
        requireAgentFeature(Agent.Feature.COMPACT);
        requireJavahomeContainNoSpuriousWhitespace();
    }

    @Override
    protected AgentSetJavaHomeResponse createErrorResponse() {
        return new AgentSetJavaHomeResponse(this, getError());
    }

    @Override
    protected AgentSetJavaHomeResponse createSuccessResponse(AgentSetJavaHomeTask task) {
        return new AgentSetJavaHomeResponse(this, task);
    }

    @Override
    protected AgentSetJavaHomeTask createTask() {
        return getAgentControlManager().sendSetJavaHomeCommand(getAgent(), getJavahome());
    }

    @Override
    protected void addAgentParamFetchHints() {
        addFetchAgentMetadataHint();
    }

    /**
     * There is no parsed form, so the raw value is the stored string itself.
     */
    String getJavahomeOriginalParam() {
        return getJavahome();
    }

    String getJavahome() {
        return javahome;
    }

    /**
     * Leading or trailing whitespace is rejected by comparing the string with its trimmed copy.
     * For example, " /opt/jdk" trims to "/opt/jdk", the two differ, and the request fails as a bad
     * request. An empty string trims to itself and passes.
     */
    private void requireJavahomeContainNoSpuriousWhitespace() {
        String javahome = getJavahome();

        if (!javahome.trim().equals(javahome)) {
            throw createBadRequestException("javahome contains spurious whitespace: agent=[%s] javahome=[%s]", getAgentOriginalParam(), getJavahomeOriginalParam());
        }
    }

}
