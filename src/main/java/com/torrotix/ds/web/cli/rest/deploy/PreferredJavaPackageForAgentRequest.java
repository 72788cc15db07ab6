/*
 * One entry of a bulk request that finds the preferred Java package for an agent's operating
 * system and CPU. Its overrides plug into AgentBulkRequest. It asks for agent metadata to be
 * fetched with the agent, requires the JAVA_DIST feature, and looks the package up in the factory.
 * It then turns the outcome into a PreferredJavaPackageForAgentResponse.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.ds.web.param.agent.AgentParam;

import java.util.Objects;

public class PreferredJavaPackageForAgentRequest extends AgentBulkRequest<JavaPackage, PreferredJavaPackageForAgentRequest, PreferredJavaPackageForAgentResponse> {

    private final JavaPackageFactory javaPackageFactory;

    PreferredJavaPackageForAgentRequest(ResponseFactory responseFactory, JavaPackageFactory javaPackageFactory, AgentParam agentParam) {
        super(responseFactory, agentParam);
        // A null factory fails at construction, not at lookup time.
        this.javaPackageFactory = Objects.requireNonNull(javaPackageFactory);
    }

    @Override
    protected void doCheckRequirements() {
        requireAgentFeature(Agent.Feature.JAVA_DIST);
    }

    @Override
    protected PreferredJavaPackageForAgentResponse createErrorResponse() {
        return new PreferredJavaPackageForAgentResponse(this, getError());
    }

    @Override
    protected PreferredJavaPackageForAgentResponse createSuccessResponse(JavaPackage pkg) {
        // When the factory has no preferred package for that OS and CPU, the result is a success
        // response with no entity, not an error.
        if (pkg == null) {
            return new PreferredJavaPackageForAgentResponse(this);
        } else {
            return new PreferredJavaPackageForAgentResponse(this, pkg);
        }
    }

    @Override
    protected JavaPackage createEntity() {
        AgentMetadata metadata = getAgent().getMetadata();
        return getJavaPackageFactory().getPreferredPackage(metadata.getOsEnum(), metadata.getCpuEnum());
    }

    @Override
    protected void addAgentParamFetchHints() {
        // Metadata must be fetched along with the agent, because createEntity reads the OS and CPU
        // from it.
        addFetchAgentMetadataHint();
    }

    protected JavaPackageFactory getJavaPackageFactory() {
        return javaPackageFactory;
    }

}
