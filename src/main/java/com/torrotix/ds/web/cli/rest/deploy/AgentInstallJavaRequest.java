/*
 * Request that installs a Java package on an agent by sending a command through
 * AgentControlManager, which yields an AgentInstallJavaTask. doCheckRequirements runs the
 * inherited maintenance checks first. It then requires Java distribution support, a package
 * compatible with the agent, and a free slot in the agent's Java home list. The agent and the
 * package are each resolved lazily and cached, and the metadata hint makes the agent load with the
 * metadata that the slot check reads.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.JavaPackageParam;

import java.util.Objects;

public class AgentInstallJavaRequest
        extends AgentMaintenanceRequest<AgentInstallJavaTask, AgentInstallJavaRequest, AgentInstallJavaResponse> {

    // fallback limit used when the agent metadata reports none
    private static final int MAX_JAVA_MEMBERS = 16;

    private final AgentFactory agentFactory;
    private final JavaPackageParam packageParam;
    /**
     * Null until getPackage first resolves packageParam.
     */
    private JavaPackage pkg;

    AgentInstallJavaRequest(
            ResponseFactory responseFactory,
            AgentControlManager agentControlManager,
            AgentFactory agentFactory,
            AgentParam agentParam,
            JavaPackageParam packageParam) {
        super(responseFactory, agentControlManager, agentParam);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.packageParam = Objects.requireNonNull(packageParam);
    }

    @Override
    protected void doCheckRequirements() {
        // Checks run in order and the first failure throws, so the later checks never run.
        super.doCheckRequirements();
        requireAgentFeature(Agent.Feature.JAVA_DIST);
        // This runs after the feature check, so an agent without Java distribution support gets
        // that error instead.
        requireCompatibleJavaPackage();
        requireFreeJavaHomeSlot();
    }

    @Override
    protected AgentInstallJavaResponse createErrorResponse() {
        return new AgentInstallJavaResponse(this, getError());
    }

    @Override
    protected AgentInstallJavaResponse createSuccessResponse(AgentInstallJavaTask entity) {
        return new AgentInstallJavaResponse(this, entity);
    }

    @Override
    protected AgentInstallJavaTask createTask() {
        // Reuses the cached agent and package if the checks already resolved them.
        return getAgentControlManager().sendInstallJavaPackageCommand(getAgent(), getPackage());
    }

    @Override
    protected void addAgentParamFetchHints() {
        addFetchAgentMetadataHint();
    }

    String getPackageOriginalParam() {
        return getPackageParam().getOriginalParam();
    }

    JavaPackageParam getPackageParam() {
        return packageParam;
    }

    private JavaPackage getPackage() {
        JavaPackage x = pkg;
        if (x == null) {
            pkg = x = getPackageParam().getValue();
        }
        return x;
    }

    private void requireCompatibleJavaPackage() {
        if (!getAgent().isCompatible(getPackage())) {
            throw createBadRequestException(
                "package not compatible with agent: agent=[%s] package=[%s]",
                getAgentOriginalParam(), getPackageOriginalParam());
        }
    }

    private void requireFreeJavaHomeSlot() {
        Agent agent = getAgent();
        // Example: a reported limit of 0 falls back to 16. With 16 members the count meets the
        // limit and the request fails, while with 15 it passes. A reported limit of 4 fails at 4
        // members.
        int limit = agent.getMetadata().getJavaHomeLimit();
        if (limit <= 0) {
            limit = MAX_JAVA_MEMBERS;
        }
        // The count comes from AgentFactory over the same metadata, not from a list held by this
        // request.
        if (getAgentFactory().getJavaHomeListMemberCount(agent.getMetadata()) >= limit) {
            throw createBadRequestException(
                "javahome list member count limit exceeded: agent=[%s] limit=%d",
                getAgentOriginalParam(), limit);
        }
    }

    private AgentFactory getAgentFactory() {
        return agentFactory;
    }
}
