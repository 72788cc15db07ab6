/*
 * Creates the concrete agent and Java package requests, giving each one the collaborators it
 * needs, and runs them singly or in batches. Every request shares one ResponseFactory. The
 * no-argument constructor fetches the factories and managers from FactoryLookup and singletons,
 * while the other constructor takes them as arguments. executeAll checks every request before it
 * executes any, and it returns the responses in input order. executeOne sends a single request
 * down that same path.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static java.util.Objects.requireNonNull;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.JavaPackageParam;
import com.torrotix.ds.web.param.pubkeypins.HostNameParam;
import com.torrotix.ds.web.param.pubkeypins.SHA256HashParam;
import com.torrotix.ds.web.param.pubkeypins.ServerKeystoreAliasParam;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class BulkRequestFactory {
    
    /**
     * Collaborators handed to the request objects; each create method passes on only the ones its
     * request type uses.
     */
    private final AgentFactory agentFactory;
    private final JavaPackageFactory javaPackageFactory;
    private final AgentControlManager agentControlManager;
    private final ServerKeystoreFactory serverKeystoreFactory;

    private final ResponseFactory responseFactory;

    
    /**
     * Wires in the server-wide lookups and the shared ResponseFactory.INSTANCE.
     */
    public BulkRequestFactory() {
        this(FactoryLookup.getAgentFactory(),
            FactoryLookup.getJavaPackageFactory(),
            AgentControlManager.getInstance(),
            FactoryLookup.getServerKeystoreFactory(),
            ResponseFactory.INSTANCE);
    }
    
    /**
     * Every argument must be non-null; requireNonNull fails with NullPointerException here, at
     * construction, rather than later inside a request.
     */
    public BulkRequestFactory(AgentFactory agentFactory,
        JavaPackageFactory javaPackageFactory,
        AgentControlManager agentControlManager,
        ServerKeystoreFactory serverKeystoreFactory,
        ResponseFactory responseFactory) {
        
        this.agentFactory = requireNonNull(agentFactory);
        this.javaPackageFactory = requireNonNull(javaPackageFactory);
        this.agentControlManager = requireNonNull(agentControlManager);
        this.serverKeystoreFactory = requireNonNull(serverKeystoreFactory);
        this.responseFactory = requireNonNull(responseFactory);
    }
    
    /**
     * This should be for lists of unrelated BulkRequests.
     *
     * If there would ever be problems with taking this approach,
     * a higher level operation should be defined,
     * and a new BulkRequest type should be defined to represent the higher
     * level operation.
     */
    public <REQUEST extends BulkRequest<?, REQUEST, RESPONSE>,
            RESPONSE extends BulkResponse<?, REQUEST, RESPONSE>
            >
            List<RESPONSE> executeAll(List<REQUEST> operations) {

         // All checks run before any execution, so requests that fail their checks already carry
         // their errors before any request's work begins. An empty list gives an empty result; a
         // null list throws NullPointerException.
         operations.forEach(BulkRequest::checkRequirements);
         
         // execute calls checkRequirements again, which returns at once because every request is
         // already marked as checked; the result holds one response per request, in the same
         // order.
         return operations.stream()
                 .map(BulkRequest::execute)
                 .collect(Collectors.toList());
    }
    
    /**
     * Convenience method for API calls to execute single requests.
     */
    public <ENTITY,
            REQUEST extends BulkRequest<ENTITY, REQUEST, RESPONSE>,
            RESPONSE extends BulkResponse<ENTITY, REQUEST, RESPONSE>
            >
            ENTITY 
            executeOne(REQUEST operation) {
        // Reuses executeAll, so a single request follows the same check-then-execute path as a
        // batch.
        List<REQUEST> singleTonList = Collections.singletonList(operation);
        List<RESPONSE> results = executeAll(singleTonList);
        // The list always holds exactly one response here, so get(0) cannot fail; actAsSingleton
        // yields the ENTITY for the caller, and how it treats an error response is decided in
        // BulkResponse.
        RESPONSE response = results.get(0);
        return response.actAsSingleton();
    }
    
    /**
     * Each create method passes the shared ResponseFactory plus only the collaborators that
     * request type uses; the concrete collaborators are those given to the constructor.
     */
    public AgentInstallJavaRequest createAgentInstallJavaRequest(AgentParam agentParam, JavaPackageParam javaPackageParam) {
        return new AgentInstallJavaRequest(responseFactory, agentControlManager, agentFactory, agentParam, javaPackageParam);
    }

    public AgentSetJavaHomeRequest createAgentSetJavaHomeRequest(AgentParam agentParam, String javaHome) {
        return new AgentSetJavaHomeRequest(responseFactory, agentControlManager, agentParam, javaHome);
    }

    /**
     * allowUnknownHost is a boxed Boolean, so a null value is passed on to the request as it is.
     */
    public AgentAddServerPinRequest createAgentAddServerPinRequest(
        AgentParam agentParam,
        HostNameParam hostNameParam,
        ServerKeystoreAliasParam serverKeystoreAliasParam,
        Boolean allowUnknownHost) {
        
        return new AgentAddServerPinRequest(
            responseFactory,
            agentFactory,
            agentControlManager,
            agentParam,
            hostNameParam,
            serverKeystoreAliasParam,
            allowUnknownHost);
    }

    public AgentRemoveServerPinRequest createAgentRemoveServerPinRequest(
        AgentParam agentParam,
        HostNameParam hostNameParam,
        SHA256HashParam publicKeyFingerprintParam) {
        
        return new AgentRemoveServerPinRequest(
            responseFactory,
            agentControlManager,
            agentParam,
            serverKeystoreFactory,
            hostNameParam,
            publicKeyFingerprintParam);
    }

    public PreferredJavaPackageForAgentRequest createPreferredJavaPackageForAgentRequest(AgentParam agentParam) {
        return new PreferredJavaPackageForAgentRequest(
            responseFactory,
            javaPackageFactory,
            agentParam);
    }

    public AgentGetJavaHomesRequest createAgentGetJavaHomesRequest(AgentParam agentParam) {
        return new AgentGetJavaHomesRequest(responseFactory, agentParam);
    }

    public AgentUninstallJavaRequest createAgentUninstallJavaRequest(AgentParam agentParam, String packageName) {
        return new AgentUninstallJavaRequest(responseFactory, agentControlManager, agentParam, packageName);
    }
}
