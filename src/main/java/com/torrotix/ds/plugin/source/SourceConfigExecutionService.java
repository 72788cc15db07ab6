/*
 * Sends version-import ("source config") jobs to agents and manages their lifecycle. A queued
 * execution record is picked per agent by the inner runner, which marks it executing and calls
 * sendSourceConfigTask. That method turns the record into an agent command: it resolves step
 * properties, masks secure values, creates a scoped auth token and records any failure on the
 * record's dialogue. getIntegrationAgent chooses which agent runs an import. Cancelling a record
 * re-triggers checkForNextSourceConfig, so that agent's queue keeps moving. Most steps temporarily
 * switch the thread's user to the system user and restore the caller's user in a finally block.
 */
package com.torrotix.ds.plugin.source;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.secret.ExternalSecretPropertyResolver;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.token.RequiredQueryParamValue;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class SourceConfigExecutionService extends PluginExecutionService<SourceConfigExecutionRecord> {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionService.class);
    /**
     * Named after the inner runner class so runner tracing can be enabled separately from the
     * service's own logging.
     */
    private static final Logger runnerLog = Logger.getLogger(NextSourceConfigRunner.class);
    /**
     * Created eagerly when the class loads, so the agentFactory field initializer runs at that
     * moment and FactoryLookup must already be usable.
     */
    private static SourceConfigExecutionService instance = new SourceConfigExecutionService();

    public static SourceConfigExecutionService getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance; the runner and the cancel callback both go through
     * getInstance(), so they pick up the replacement.
     */
    public static void setInstance(SourceConfigExecutionService replacement) {
        instance = replacement;
    }

    /**
     * Starts at most one queued record for a single agent, in its own transaction; only the agent
     * id is kept, and the agent is reloaded inside that transaction.
     */
    private class NextSourceConfigRunner implements Runnable {
        private UUID agentId;

        private NextSourceConfigRunner(Agent agent) {
            this.agentId = agent.getId();
        }

        @Override
        public void run() {
            SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
            // Declared outside the try so the error log below can name the agent; it is still null
            // there if the lookup itself failed.
            Agent agent = null;
            SourceConfigExecutionRecord nextRecord = null;

            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                SecurityUser user = UserLookup.getUser();
                // Record lookups and the send run as the system user; the caller's user is
                // restored before the commit, even when an exception is thrown.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    agent = agentFactory.getAgentForId(this.agentId);

                    if (runnerLog.isTraceEnabled()) {
                        runnerLog.trace("using agent: " + agent.getName() + " (" + agent.getId().toString() + ")");
                    }
                    nextRecord = factory.getNextExecutionRecordForAgent(agent);
                    // Enforces one running import per agent: a waiting record stays queued while
                    // another source config is still executing on the same agent.
                    boolean isSourceConfigRunningOnAgent = factory.isSourceConfigRunningOnAgent(agent);
                    if (isSourceConfigRunningOnAgent) {
                        runnerLog.trace("src config is already running on that agent");
                    }
                    if (nextRecord != null && !isSourceConfigRunningOnAgent) { 
                        // The status is set before sending, so the flush below persists EXECUTING
                        // even if the send changes nothing else. On failure, sendSourceConfigTask
                        // overwrites it with FAILURE.
                        nextRecord.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);
                        getInstance().sendSourceConfigTask(nextRecord);

                        if (runnerLog.isDebugEnabled()) {
                            log.debug("Sent next source record.");
                        }
                    }
                    // Flushes pending record changes so they are written within this transaction
                    // before the commit.
                    txman.getSession().flush();
                }
                finally {
                    UserLookup.setUser(user);
                }
                txman.commit();
            }
            catch (Exception e) {
                // Exceptions are logged and swallowed, so a loop calling run() for several agents
                // continues with the next agent after one fails.
                log.error("Failed to run the next source config task for agent " + agent, e);
            }
            finally {
                txman.end();
            }
        }
    }

    /**
     * Bound once per service instance from FactoryLookup and shared by all methods that list or
     * load agents.
     */
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    /**
     * Builds and dispatches the agent command for one record. It reads the record's stored
     * name/value JSON, adds the component's source-config properties and context values, then
     * resolves them. It rewrites the stored property data with secure values masked, issues an
     * auth token and hands the command to the agent command service. Any exception inside turns
     * into FAILURE status, a deleted token and an error log uploaded to the record's dialogue.
     * Errors raised while writing or uploading that log still escape to the caller, after the user
     * is restored.
     */
    public void sendSourceConfigTask(SourceConfigExecutionRecord record) throws Exception {
        log.trace("in sendSourceConfigTask()");
        UserLookupWrapper userLookupWrapper = UserLookupWrapper.INSTANCE;
        SecurityUser currentUser = userLookupWrapper.getUser();
        userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
        try {
            // Kept outside the inner try so the catch block can delete a token that was already
            // created when a later step fails.
            AuthToken at = null;
            Agent agent = record.getAgent();
            try {
                // Checked first, so an offline agent fails the record before any token is issued.
                if (!agent.isOnline()) {
                    throw new TranslatableException("The configured agent %s was offline.", agent.getName());
                }

                Component component = record.getComponent();

                Map<String, String> stepProperties = new HashMap<>();

                // Property data is expected to be a JSON array of objects, each with string "name"
                // and "value"; a missing key throws and fails the record.
                JSONArray propertyJson = new JSONArray(record.getPropertyData());
                for (int i = 0; i < propertyJson.length(); i++) {
                    JSONObject entry = propertyJson.getJSONObject(i);
                    stepProperties.put(entry.getString("name"), entry.getString("value"));
                }

                SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
                if (sourceConfigPlugin == null) {
                    throw new TranslatableException("A version import was attempted on component %s, but it had no source configuration.",
                            component.getName());
                }

                String webUrl = SystemConfiguration.getInstance().getExternalURL();

                SecurityUser tokenUser = UserLookup.getVersionImportUser();
                Map<String, String> envProps = new HashMap<>();

                // create the authentication token
                at = FactoryLookup.getAuthTokenFactory().createAuthToken(tokenUser,
                        System.currentTimeMillis() + (SystemConfiguration.getInstance().getImportTokenExpiry() * 1000L),
                        "Import " + component.getName() + " token",
                        null,
                        null,
                        getVersionImportEndpointRestrictions(component.getName(), component.getId().toString()));
                String token = at.getToken();
                // The real token goes to the agent as AUTH_TOKEN, while AH_AUTH_TOKEN carries only
                // the mask string. The token id is stored on the record so it can be found later.
                envProps.put("AUTH_TOKEN", token);
                record.setAuthToken(at.getId());
                envProps.put("AH_WEB_URL", webUrl);
                envProps.put("AH_AUTH_TOKEN", "****");

                String recordId = record.getId().toString();
                // Only an encrypted form of the record id is exposed in the agent's environment.
                envProps.put("SOURCE_CONFIG_EXECUTION_RECORD", CryptStringUtil.encrypt(recordId));

                String workDirName = agent.getWorkingDirectory().concat("/SourceConfig");

                PropSheetDef sourcePropDefs = sourceConfigPlugin.getComponentPropSheetDef();
                PropSheet componentProps = null;
                // The component sheet whose name matches the plugin's property-sheet definition
                // holds the source-config values. There is no break, so if several sheets share
                // that name, the last one iterated wins.
                for (PropSheet propSheet : component.getPropSheetGroup().getPropSheetSet()) {
                    if (propSheet.getName().equals(sourcePropDefs.getName())) {
                        componentProps = propSheet;
                    }
                }

                if (componentProps == null) {
                    throw new TranslatableException(
                            "A version import was attempted on a component, but it had a bad source configuration, the component template it is based on was updated. Component:%s",
                            component.getName());
                }

                // Component source-config values override same-named entries from the record's
                // stored data. populatePropertyContext then lets template source-config values
                // override both.
                stepProperties.putAll(componentProps.getPropMap());
                stepProperties.put("componentName", component.getName());
                stepProperties.put("isUseVFS", String.valueOf(component.isUseVfs()));
                stepProperties.put("isAutoIntegration",
                        String.valueOf(record.getTaskInfo().equals("Automatic Version Import")));
                stepProperties.put("authToken", token);

                PropertyContext propContext = PropertyContext.create();
                populatePropertyContext(propContext, agent, component, stepProperties);

                // Resolution runs after populatePropertyContext, so references to the system,
                // component, template and agent mappings can be expanded in the step properties.
                Map<String, String> resolvedProperties = propContext.getResolvedProperties(stepProperties);

                String extensionsValue = resolvedProperties.get("extensions");
                // Only the "extensions" value is normalized, and only after resolution, so a value
                // produced by a property reference is normalized too.
                if (extensionsValue != null) {
                    resolvedProperties.put("extensions", sanitizeExtensionsProperty(extensionsValue));
                }

                SecurePropSet securedValues = new SecurePropSet(propContext.getSecureValues());
                // The raw token is added to the secure set, so it is masked both in the stored
                // property data below and in the command's secure values.
                securedValues.add(token);

                // use new JSON array
                JSONArray inputPropsJson = new JSONArray();
                for (String key : resolvedProperties.keySet()) {
                    JSONObject entry = new JSONObject();
                    entry.put("name", key);

                    // Secure component properties are stored as their safe value. Any other value
                    // that exactly equals a known secure value is replaced by the mask string. All
                    // remaining values are stored in plain form.
                    PropValue propValue = componentProps.getPropValueObject(key);
                    if (propValue != null && propValue.isSecure()) {
                        entry.put("value", componentProps.getPropValueObject(key).getSafeValue());
                    }
                    else if (securedValues.contains(resolvedProperties.get(key))) {
                        entry.put("value", "****");
                    }
                    else {
                        entry.put("value", resolvedProperties.get(key));
                    }
                    inputPropsJson.put(entry);
                }
                // Overwrites the record's original property data with this masked, resolved form.
                record.setPropertyData(inputPropsJson.toString());

                if (log.isTraceEnabled()) {
                    StringBuilder bdr = new StringBuilder();
                    Agent agn = record.getAgent();
                    bdr.append("sending version import for component ").append('"').append(component.getName()).append("(")
                            .append(component.getId()).append(") [").append("record:").append(record.toString())
                            .append(",").append("agent:").append(agn.getName()).append("(")
                            .append(agn.getId().toString()).append(")").append("]");
                    log.trace(bdr.toString());
                }

                // External secret references are resolved under the original caller's identity
                // rather than the system user. This runs before the command is built from the same
                // resolvedProperties map and securedValues set. The resolver is closed by
                // try-with-resources.
                userLookupWrapper.doAsUser(currentUser, () -> {
                    try (ExternalSecretPropertyResolver resolver = new ExternalSecretPropertyResolver(resolvedProperties,
                            securedValues, new SecurePropMap())) {
                        resolver.resolveAllValues();
                    }
                });

                AgentCommand cmd = new AgentCommand();
                // Reusing the record id as the command id ties the agent command to this execution
                // record.
                cmd.setId(record.getId());
                cmd.setOutcome(CommandOutcome.INCOMPLETE);
                cmd.setState(CommandState.NEW);
                cmd.setType(AgentCommandType.SOURCE_CONFIG);
                // Uses the agent's getAgentId(), which is a different getter from the getId() used
                // for logging and the runner.
                cmd.setAgentId(agent.getAgentId());
                cmd.setStepName("Import Version");
                cmd.setPluginId(sourceConfigPlugin.getPluginId());
                cmd.setPluginVer(sourceConfigPlugin.getPluginVersion().toString());
                cmd.setWorkDirName(workDirName);
                cmd.setProps(resolvedProperties);
                cmd.setEnvProps(envProps);
                cmd.setSecureValues(securedValues);
                cmd.setPluginHash(sourceConfigPlugin.getPluginHash());

                getAgentCommandService().runCommand(cmd, null);
                // The record is marked acked and timestamped only after runCommand returns without
                // throwing.
                record.setAcked(true);

                record.setRequestTime(System.currentTimeMillis());
                if (log.isTraceEnabled()) {
                    StringBuilder bdr = new StringBuilder();
                    Agent agn = record.getAgent();
                    bdr.append("sent version import for component ").append('"').append(component.getName()).append("(")
                            .append(component.getId()).append(") [").append("record:").append(record.toString())
                            .append(",").append("agent:").append(agn.getName()).append("(")
                            .append(agn.getId().toString()).append(")").append("]");
                    log.trace(bdr.toString());
                }
            }
            catch (Exception e) {
                // Removes the scoped token so a failed import leaves no usable credential behind.
                if (at != null) {
                    FactoryLookup.getAuthTokenFactory().deleteAuthToken(at);
                }

                if (log.isTraceEnabled()) {
                    StringBuilder msgBdr = new StringBuilder();
                    Agent agn = record.getAgent();
                    msgBdr.append("Setting failed status for record: [").append("record:").append(record.toString())
                            .append(",").append("agent:").append(agn.getName()).append("(")
                            .append(agn.getId().toString()).append(")").append("]");
                    log.trace(msgBdr.toString());
                }
                record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE);

                // Translatable (I18n) failures are expected conditions such as an offline agent or
                // a missing configuration, so they log at debug/trace. Anything else logs at
                // error.
                if (e instanceof I18nException) {
                    if (log.isDebugEnabled()) {
                        log.debug("A version import could not complete on component " + record.getComponent().toString());
                    }

                    if (log.isTraceEnabled()) {
                        log.trace("Exception occurred while importing versions.", e);
                    }
                }
                else {
                    log.error("Exception occurred while importing versions.", e);
                }

                // write error into a log attachment for the record's dialogue
                AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                // The message is written to a temp file, uploaded as "log.txt" under the record's
                // dialogue id, and the temp file is always removed afterwards, even if the upload
                // fails.
                File tempFile = agentLogFileService.createTempLogFile();
                try {
                    String errMessage = TranslateUtil.getInstance().getValue(
                            "The version import failed for the following reasons: %s", e.getMessage());
                    FactoryLookup.getFileFactory().writeTextFile(tempFile, errMessage, StandardCharsets.UTF_8);

                    agentLogFileService.uploadLogFile(record.getDialogueId().toString(), tempFile, "log.txt");
                }
                finally {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Registers the property scopes used to resolve step properties: "system", several sheets
     * under the "component" name, one "component/<sheet name>" mapping per component sheet, and
     * the agent's own mappings. It also sets id/name context values for the component and the
     * agent. It mutates stepProperties: each value in the template's source-config sheet is copied
     * in and overwrites any same-named entry.
     */
    void populatePropertyContext(PropertyContext propContext, Agent agent, Component component, Map<String, String> stepProperties) {
        PropSheet contextProperties = propContext.getPropSheet();

        propContext.addMapping("system", getSystemPropertyFactory().getSystemPropSheet());
        propContext.addMapping("component", component.getCustomPropSheet());
        propContext.addMapping("component", component.getTemplatePropSheet());
        Set<PropSheet> componentPropSheets = component.getPropSheetGroup().getPropSheetSet();
        for(PropSheet propSheet : componentPropSheets) {
            propContext.addMapping("component/" + propSheet.getName(), propSheet);
        }
        
        ComponentTemplate template = component.getComponentTemplate();
        // Components with no template skip both the template mapping and the template
        // source-config overrides.
        if (template != null) {
            propContext.addMapping("component", template.getPropSheet());
            PropSheet templateSourcePropSheet = template.getSourceConfigPropSheet();
            if (templateSourcePropSheet != null) {
                propContext.addMapping("component/" + templateSourcePropSheet.getName(), templateSourcePropSheet);

                for (PropValue propValue : templateSourcePropSheet.getPropValueList()) {
                    stepProperties.put(propValue.getName(), propValue.getValue());
                }
            }
        }

        contextProperties.setPropValue("component.id", component.getId().toString());
        contextProperties.setPropValue("component.name", component.getName());

        // The agent adds its own mappings before agent.id and agent.name are written into the
        // context sheet.
        agent.addPropertyContextMappings(propContext);
        contextProperties.setPropValue("agent.id", agent.getId().toString());
        contextProperties.setPropValue("agent.name", agent.getName());
    }

    /**
     * Strips one leading dot from each comma-separated entry. Example: ".jar,.war,." gives
     * "jar,war,." because a lone "." is kept. String.split drops trailing empty pieces, so ".jar,"
     * gives "jar". Entries are not trimmed, so " .jar" keeps its dot. Null or empty input is
     * returned unchanged.
     */
    String sanitizeExtensionsProperty(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        String result = "";
        String[] split = input.split(",");
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            if (s.startsWith(".") && s.length() > 1) {
                s = s.substring(1);
            }
            if (i < split.length - 1) {
                s += ",";
            }
            result += s;
        }
        return result;
    }

    @Override
    public boolean cancelPluginExecution(SourceConfigExecutionRecord record) {
        boolean result = false;
        try {
            if (!record.getStatus().equals(SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING)) {
                result = super.cancelPluginExecution(record);
            }
            else {
                log.warn("Cancelled a plugin execution which had no dialog.");
            }
        }
        catch (Exception e) {
            log.error("Error while cancelling source import", e);
        }
        if (log.isTraceEnabled()) {
            StringBuilder msgBdr = new StringBuilder();
            Agent agn = record.getAgent();
            msgBdr.append("Setting cancelled status for record: [").append("record:").append(record.toString())
                    .append(",").append("agent:").append(agn.getName()).append("(").append(agn.getId().toString())
                    .append(")").append("]");
            log.trace(msgBdr.toString());
        }
        record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.CANCELLED);

        // The agent is captured in a final local because the anonymous Runnable runs later through
        // the transaction manager's finally-work queue, not inline.
        final Agent agent = record.getAgent();
        UDTxManagerLookup.get().queueFinallyWork(new Runnable() {
            @Override
            public void run() {
                SourceConfigExecutionService.getInstance().checkForNextSourceConfig(agent);
            }
        });
        return result;
    }

    /**
     * With an agent, tries to start that agent's next record. With null, asks the factory for the
     * next records of idle agents and runs the runner for each record's agent, skipping records
     * with no agent. Each runner manages its own transaction and swallows its own errors.
     */
    public void checkForNextSourceConfig(Agent agent) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            if (agent != null) {
                new NextSourceConfigRunner(agent).run();
            }
            else {
                log.trace("checkForNextSourceConfig() was passed a null Agent object");
                List<SourceConfigExecutionRecord> recs = FactoryLookup.getSourceConfigExecutionRecordFactory()
                        .getNextExecutionRecordsForIdleAgents();
                for (SourceConfigExecutionRecord recordFromIdle : recs) {
                    Agent agentFromRecord = recordFromIdle.getAgent();
                    if (agentFromRecord != null) {
                        new NextSourceConfigRunner(agentFromRecord).run();
                    }
                }
            }

            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Chooses the agent for a component's version import, in this order: the component's own
     * agent, then a free agent among those with the component's tag in a fully functional status,
     * then the system's artifact agent, then a free agent with the system integration tag. It
     * throws when no system tag is set, or when that last step still finds no agent. The caller's
     * user is restored before returning or throwing.
     */
    public Agent getIntegrationAgent(Component component) {
        SecurityUser currentUser = UserLookup.getUser();
        Agent agent = null;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            agent = component.getIntegrationAgent();
            Tag tag = null;
            List<Agent> agents = new ArrayList<>();
            if (agent == null) {
                log.debug(String.format("No source configuration agent set on component: %s.", component.getName()));

                tag = component.getIntegrationTag();

                if (tag == null) {
                    log.debug(String.format("No source configuration tag set on component: %s.", component.getName()));
                }
                else {
                    for (Agent.AgentStatus status : Agent.FULLY_FUNCTIONAL_STATUSES) {
                        agents.addAll(agentFactory.getAgentsForTagAndStatus(tag, status));
                    }

                    if (!agents.isEmpty()) {
                        agent = getNextAvailableAgent(agents);
                        if (agent == null) {
                            log.debug(String.format("No source configuration agent found available for component: %s", component.getName()));
                        }
                    }
                }
            }
            if (agent == null) {
                log.debug("Checking default settings for the agent to use for version imports.");
                // The configured default agent is returned as is; unlike tagged agents, it is not
                // filtered by status or passed through getFreeAgent.
                agent = SystemConfiguration.getInstance().getArtifactAgent();
                if (agent == null) {
                    log.debug("No default source configuration agent set.");

                    tag = SystemConfiguration.getInstance().getIntegrationTag();

                    if (tag == null) {
                        throw new TranslatableException(
                                "You need to set an agent or agent tag to use for version imports before running a source configuration integration.");
                    }

                    // The same agents list is reused, so when the component's tagged agents were
                    // all busy, getFreeAgent here sees them together with the system-tagged
                    // agents.
                    for (Agent.AgentStatus status : Agent.FULLY_FUNCTIONAL_STATUSES) {
                        agents.addAll(agentFactory.getAgentsForTagAndStatus(tag, status));
                    }

                    if (!agents.isEmpty()) {
                        agent = getNextAvailableAgent(agents);

                        if (agent == null) {
                            log.debug(String.format("No source configuration agent found available for component: %s", component.getName()));
                        }
                    }

                    if (agent == null) {
                        throw new TranslatableException(
                                "No agents for importing versions are configured or all agents for importing versions are offline.");
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        return agent;
    }

    /**
     * Delegates the choice to the record factory's getFreeAgent as the system user; it may return
     * null when none of the given agents qualifies.
     */
    private Agent getNextAvailableAgent(List<Agent> agents) {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            return getSourceConfigExecutionRecordFactory().getFreeAgent(agents);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * A tag is usable only if it has at least one agent and every one of them grants the "Manage
     * Version Imports" action; one agent without it rejects the whole tag.
     */
    public boolean canAssignTag(Tag tag) {
        List<Agent> agents = agentFactory.getAgentsForTag(tag);
        if (agents.isEmpty()) {
            return false;
        }

        for (Agent agent : agents) {
            if (!agent.hasAction("Manage Version Imports")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lists the requests the import token may make: version creation, file upload, finishing the
     * import, version properties, statuses, links, deletion and lookups. Each component-scoped
     * rule appears twice, once with the component id and once with its name, either in a required
     * "component" query value or in the path. A few rules, such as file upload, finishing and
     * version deletion, carry no component restriction at all.
     */
    private List<VerbToUrl> getVersionImportEndpointRestrictions(String componentName, String componentId) {
        List<VerbToUrl> result = new ArrayList<>();

        VerbToUrl createVersion = new VerbToUrl(Verb.POST, "/cli/version/createVersion");
        createVersion.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(createVersion);

        VerbToUrl createVersionByName = new VerbToUrl(Verb.POST, "/cli/version/createVersion");
        createVersionByName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(createVersionByName);

        VerbToUrl getComponentVersions = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentId + "/versions/*");
        result.add(getComponentVersions);

        VerbToUrl getComponentVersionsByName = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentName + "/versions/*");
        result.add(getComponentVersionsByName);

        VerbToUrl uploadArtifacts = new VerbToUrl(Verb.POST, "/cli-internal/version/addVersionFilesFull");
        result.add(uploadArtifacts);

        VerbToUrl finishImporting = new VerbToUrl(Verb.POST, "/cli/version/finishedImporting");
        result.add(finishImporting);

        VerbToUrl updateSourceConfigProperty = new VerbToUrl(Verb.PUT,
                "/rest/deploy/component/" + componentId + "/updateSourceConfigProperties/*");
        result.add(updateSourceConfigProperty);

        VerbToUrl updateSourceConfigPropertyByName = new VerbToUrl(Verb.PUT,
                "/rest/deploy/component/" + componentName + "/updateSourceConfigProperties/*");
        result.add(updateSourceConfigPropertyByName);

        VerbToUrl setVersionProperty = new VerbToUrl(Verb.PUT, "/cli/version/versionProperties");
        result.add(setVersionProperty);

        VerbToUrl addComponentVersionStatus = new VerbToUrl(Verb.PUT, "/cli/version/addStatus");
        addComponentVersionStatus.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(addComponentVersionStatus);

        VerbToUrl addComponentVersionStatusbyName = new VerbToUrl(Verb.PUT, "/cli/version/addStatus");
        addComponentVersionStatusbyName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(addComponentVersionStatusbyName);

        VerbToUrl addComponentVersionLink = new VerbToUrl(Verb.PUT, "/cli/version/addLink");
        addComponentVersionLink.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(addComponentVersionLink);

        VerbToUrl addComponentVersionLinkByName = new VerbToUrl(Verb.PUT, "/cli/version/addLink");
        addComponentVersionLinkByName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(addComponentVersionLinkByName);

        VerbToUrl deleteComponentVersion = new VerbToUrl(Verb.DELETE, "/rest/deploy/version/*");
        result.add(deleteComponentVersion);

        VerbToUrl getLatestComponentVersion = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentId
                + "/latestVersion");
        result.add(getLatestComponentVersion);

        VerbToUrl getLatestComponentVersionByName = new VerbToUrl(Verb.GET, "/rest/deploy/component/" + componentName
                + "/latestVersion");
        result.add(getLatestComponentVersionByName);

        VerbToUrl getVersionId = new VerbToUrl(Verb.GET, "/cli/version/getVersionId");
        getVersionId.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(getVersionId);

        VerbToUrl getVersionIdByName = new VerbToUrl(Verb.GET, "/cli/version/getVersionId");
        getVersionIdByName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(getVersionIdByName);

        VerbToUrl createZOSVersion = new VerbToUrl(Verb.POST, "/cli/version/createZOSVersion");
        createZOSVersion.requireQueryParamValue(new RequiredQueryParamValue("component", componentId));
        result.add(createZOSVersion);

        VerbToUrl createZOSVersionWithName = new VerbToUrl(Verb.POST, "/cli/version/createZOSVersion");
        createZOSVersionWithName.requireQueryParamValue(new RequiredQueryParamValue("component", componentName));
        result.add(createZOSVersionWithName);

        return result;
    }

    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
