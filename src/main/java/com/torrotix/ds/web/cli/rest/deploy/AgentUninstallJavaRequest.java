/*
 * Validates one request to uninstall a named Java package from an agent, then sends that command
 * and wraps the outcome as a task or an error response. The package name must be plain text with
 * no surrounding whitespace and no path separator. The agent must support Java distribution and
 * must already list the package among its Java homes in its metadata.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;
import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.web.param.agent.AgentParam;

import java.util.Objects;

public class AgentUninstallJavaRequest extends AgentMaintenanceRequest<AgentUninstallJavaTask, AgentUninstallJavaRequest, AgentUninstallJavaResponse> {
    private final String pkg;

    AgentUninstallJavaRequest(ResponseFactory responseFactory, AgentControlManager agentControlManager, AgentParam agentParam,
                String pkg) {
        super(responseFactory, agentControlManager, agentParam);

        // A null package name fails at construction.
        this.pkg = Objects.requireNonNull(pkg);
    }

    @Override
    protected void doCheckRequirements() {
        // The name is checked before the base checks, so a malformed name is rejected even before
        // permission or feature checks run. The installed check comes last because it reads the
        // agent's metadata.
        requireValidPackageName();
        super.doCheckRequirements();
        requireAgentFeature(Agent.Feature.JAVA_DIST);
        requirePackageInstalled();
    }

    @Override
    protected AgentUninstallJavaResponse createErrorResponse() {
        return new AgentUninstallJavaResponse(this, getError());
    }

    @Override
    protected AgentUninstallJavaResponse createSuccessResponse(AgentUninstallJavaTask task) {
        return new AgentUninstallJavaResponse(this, task);
    }

    @Override
    protected AgentUninstallJavaTask createTask() {
        return getAgentControlManager().sendUninstallJavaPackageCommand(getAgent(), getPackage());
    }

    @Override
    protected void addAgentParamFetchHints() {
        // requirePackageInstalled reads getAgent().getMetadata(), so this request asks for the
        // metadata fetch hint.
        addFetchAgentMetadataHint();
    }

    String getPackageOriginalParam() {
        return getPackage();
    }

    /**
     * Two rules apply. " jdk8" fails the trim comparison, and "jdk8/bin" or "..\\jdk8" fails the
     * separator test, so the name can only be a single path element. A name such as "jdk8" passes
     * both.
     */
    protected void requireValidPackageName() {
        String pkg = getPackage();

        if (!pkg.trim().equals(pkg)) {
            throw createBadRequestException("package contains spurious whitespace: agent=[%s] package=[%s]", getAgentOriginalParam(), getPackageOriginalParam());
        }

        if (pkg.contains("/") || pkg.contains("\\")) {
            throw createBadRequestException("package contains path separator: agent=[%s] package=[%s]", getAgentOriginalParam(), getPackageOriginalParam());
        }
    }

    protected void requirePackageInstalled() {
        // Reads the pkg field directly; a null Java home entry for the name means the package is
        // not installed, which fails as a bad request.
        AgentJavaHomeListMember member = getAgent().getMetadata().getJavaHome(pkg);

        if (member == null) {
            throw createBadRequestException("package not installed: agent=[%s] package=[%s]", getAgentOriginalParam(), getPackageOriginalParam());
        }
    }

    private String getPackage() {
        return pkg;
    }
}
