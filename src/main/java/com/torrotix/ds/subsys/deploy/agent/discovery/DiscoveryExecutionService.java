/*
 * Runs the plugin steps that discover and configure resources on an agent: auto-discovery steps
 * when an agent is placed in the resource tree, and the apply and compare configuration steps of
 * resource discovery activities. Each run gets a DiscoveryExecutionRecord whose id is also the
 * agent command's id, so the command's listener finds it when the agent reports the outcome. The
 * step's properties are the defaults of the step's definitions, resolved against the system
 * properties, the resource's properties and the agent's. Cancelling and log requests come from
 * PluginExecutionService. A frontend server, which has no agent connections, refuses to run
 * steps; it holds the client that relays requests to a backend.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.ds.web.filter.BackendProxyClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DiscoveryExecutionService extends PluginExecutionService<DiscoveryExecutionRecord> {

    private static final Logger log = Logger.getLogger(DiscoveryExecutionService.class);

    /**
     * Sub-directory of the agent's working directory in which discovery steps run.
     */
    static final String WORK_DIR_NAME = "Discovery";

    private static volatile DiscoveryExecutionService instance = new DiscoveryExecutionService();

    public static DiscoveryExecutionService getInstance() {
        return instance;
    }

    public static void setInstance(DiscoveryExecutionService replacement) {
        instance = replacement;
    }

    private volatile BackendProxyClient backendProxyClient;

    protected DiscoveryExecutionService() {
    }

    /**
     * Marks this server as a frontend, which relays work to a backend through the client.
     */
    public void setBackendProxyClient(BackendProxyClient backendProxyClient) {
        this.backendProxyClient = backendProxyClient;
    }

    public BackendProxyClient getBackendProxyClient() {
        return backendProxyClient;
    }

    /**
     * Run every auto-discovery step of the latest plugin versions on the agent of the resource. A
     * step that cannot be started is logged and does not keep the others from running.
     *
     * @return the records of the steps started
     */
    public List<DiscoveryExecutionRecord> runAutoDiscoverySteps(Resource resource) {
        List<DiscoveryExecutionRecord> result = new ArrayList<>();
        Agent agent = resource.resolveAgent();
        if (agent == null) {
            return result;
        }
        for (Command command : FactoryLookup.getAutomationPluginFactory().getLatestPluginCommandsWithAutoDiscovery()) {
            try {
                result.add(runCommand(resource, command, agent, AgentCommandType.AUTO_DISCOVER,
                        DiscoveryExecutionRecord.DiscoveryExecutionAction.CONFIGURE, null, null));
            }
            catch (RuntimeException e) {
                log.error(String.format("Failed to start auto-discovery step %s on resource %s",
                        command.getName(), resource.getPath()), e);
            }
        }
        return result;
    }

    /**
     * Run a configuration step on the resource's own agent, with no workflow waiting for it.
     */
    public DiscoveryExecutionRecord runAutoConfigureCommand(Resource resource, Command command) {
        Agent agent = resource.resolveAgent();
        if (agent == null) {
            throw new TranslatableException("Resource %s has no agent to run %s on.",
                    resource.getPath(), command.getName());
        }
        return runAutoConfigureCommand(resource, command, agent, null, null);
    }

    /**
     * Run a step that applies configuration to the resource; the workflow continues at one of the
     * continuations when it ends.
     */
    public DiscoveryExecutionRecord runAutoConfigureCommand(Resource resource, Command command, Agent agent,
            Continuation successContinuation, Continuation failureContinuation) {
        return runCommand(resource, command, agent, AgentCommandType.APPLY_CONFIG,
                DiscoveryExecutionRecord.DiscoveryExecutionAction.APPLY,
                successContinuation, failureContinuation);
    }

    /**
     * Run a comparison step on the resource's own agent, with no workflow waiting for it.
     */
    public DiscoveryExecutionRecord runCompareConfigCommand(Resource resource, Command command) {
        Agent agent = resource.resolveAgent();
        if (agent == null) {
            throw new TranslatableException("Resource %s has no agent to run %s on.",
                    resource.getPath(), command.getName());
        }
        return runCompareConfigCommand(resource, command, agent, null, null);
    }

    /**
     * Run a step that compares the resource's configuration with the actual one; the workflow
     * continues at one of the continuations when it ends.
     */
    public DiscoveryExecutionRecord runCompareConfigCommand(Resource resource, Command command, Agent agent,
            Continuation successContinuation, Continuation failureContinuation) {
        return runCommand(resource, command, agent, AgentCommandType.COMPARE_CONFIG,
                DiscoveryExecutionRecord.DiscoveryExecutionAction.COMPARE,
                successContinuation, failureContinuation);
    }

    /**
     * Create the record and hand the command to the agent command service, which sends it once
     * the current transaction has committed.
     */
    protected DiscoveryExecutionRecord runCommand(Resource resource, Command command, Agent agent,
            AgentCommandType type, DiscoveryExecutionRecord.DiscoveryExecutionAction action,
            Continuation successContinuation, Continuation failureContinuation) {
        if (backendProxyClient != null) {
            throw new TranslatableException("Resource discovery steps run on a backend server only.");
        }
        if (agent == null || !agent.isOnline()) {
            throw new TranslatableException("The agent of resource %s is not online.", resource.getPath());
        }
        AutomationPlugin plugin = command.getPlugin();

        DiscoveryExecutionRecord record = FactoryLookup.getDiscoveryExecutionRecordFactory()
                .createRecord(command, resource, agent, action);

        PropertyContext propContext = createPropertyContext(resource, agent);
        Map<String, String> stepProperties = new HashMap<>();
        if (command.getPropSheetDef() != null) {
            for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
                if (propDef.getDefaultValue() != null) {
                    stepProperties.put(propDef.getName(), propDef.getDefaultValue());
                }
            }
        }
        Map<String, String> resolvedProperties = propContext.getResolvedProperties(stepProperties);
        SecurePropSet secureValues = new SecurePropSet(propContext.getSecureValues());

        AgentCommand cmd = new AgentCommand();
        cmd.setId(record.getId());
        cmd.setOutcome(CommandOutcome.INCOMPLETE);
        cmd.setState(CommandState.NEW);
        cmd.setType(type);
        cmd.setAgentId(agent.getAgentId());
        cmd.setStepName(command.getName());
        cmd.setPluginId(plugin.getPluginId());
        cmd.setPluginVer(plugin.getPluginVersion().toString());
        cmd.setPluginHash(plugin.getPluginHash());
        cmd.setWorkDirName(agent.getWorkingDirectory() + "/" + WORK_DIR_NAME);
        cmd.setProps(resolvedProperties);
        // The step's plugin runtime reaches the server at the External URL, as the discovery user;
        // the token is a secure value, so the step's log shows it redacted.
        String authToken = createDiscoveryAuthToken(command, resource);
        Map<String, String> envProps = new HashMap<>();
        envProps.put("AH_WEB_URL", SystemConfiguration.getInstance().getExternalURL());
        envProps.put("AH_AUTH_TOKEN", "****");
        envProps.put("AUTH_TOKEN", authToken);
        secureValues.add(authToken);
        cmd.setEnvProps(envProps);
        cmd.setSecureValues(secureValues);
        cmd.setResourceId(resource.getId());
        cmd.setSuccessContinuation(successContinuation);
        cmd.setFailureContinuation(failureContinuation);

        getAgentCommandService().runCommand(cmd, null);
        record.setAcked(true);
        record.setRequestTime(System.currentTimeMillis());

        if (log.isDebugEnabled()) {
            log.debug(String.format("Started %s step %s on resource %s: record=%s",
                    type, command.getName(), resource.getPath(), record.getId()));
        }
        return record;
    }

    /** A token of the discovery user, made as the system user, for the step's calls to the server. */
    private String createDiscoveryAuthToken(Command command, Resource resource) {
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            return FactoryLookup.getAuthTokenFactory().createAuthToken(UserLookup.getDiscoveryUser(),
                System.currentTimeMillis() + SystemConfiguration.getInstance().getPluginStepTokenExpiry() * 1000L,
                "Discovery step " + command.getName() + " on " + resource.getPath(), null, null).getToken();
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * Properties the step's values may refer to: system, resource (its own sheets, also by name
     * under resource/) and agent properties, plus resource.id, resource.name, resource.path,
     * agent.id and agent.name.
     */
    protected PropertyContext createPropertyContext(Resource resource, Agent agent) {
        PropertyContext propContext = PropertyContext.create();
        propContext.addMapping("system", FactoryLookup.getSystemPropertyFactory().getSystemPropSheet());
        if (resource.getPropSheetGroup() != null) {
            for (PropSheet propSheet : resource.getPropSheetGroup().getPropSheetSet()) {
                propContext.addMapping("resource", propSheet);
                if (propSheet.getName() != null) {
                    propContext.addMapping("resource/" + propSheet.getName(), propSheet);
                }
            }
        }
        agent.addPropertyContextMappings(propContext);

        PropSheet contextProperties = propContext.getPropSheet();
        contextProperties.setPropValue("resource.id", resource.getId().toString());
        contextProperties.setPropValue("resource.name", resource.getName());
        contextProperties.setPropValue("resource.path", resource.getPath());
        contextProperties.setPropValue("agent.id", agent.getId().toString());
        contextProperties.setPropValue("agent.name", agent.getName());
        return propContext;
    }
}
