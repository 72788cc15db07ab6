/*
 * Runs a resource discovery plugin command on the agent of a resource and waits asynchronously for
 * the outcome. The action type selects either the auto-configure command (APPLY, UPDATE) or the
 * compare command (COMPARE). execute resolves the resource, agent and command inside one
 * transaction and starts the command, passing continuations that name activityCompleted and
 * activityFailed. It then returns EXECUTING, and the workflow later resumes through one of those
 * methods. The ids captured during execute are stored as activity properties, and cancel relies on
 * the execution record id among them.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.resource.ResourceParam;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.apache.log4j.Logger;

public class ResourceDiscoveryActivity extends Activity {

    private static final Logger log = Logger.getLogger(ResourceDiscoveryActivity.class);

    private static final long serialVersionUID = -8347408948983865051L;

    /**
     * Holds the resource id or path text; it is resolved through the property context before use,
     * so it may contain property references.
     */
    private static final String RESOURCE = "resourceParamString";
    /**
     * Written by execute and read by cancel to find the discovery execution record to cancel.
     */
    private static final String EXECUTION_RECORD_ID = "discoveryExecutionRecordId";

    public static final String RESOURCE_COMPARE_ID = "resourceCompareId";
    public static final String COMMAND_TYPE = "pluginCommandType";
    public static final String LOG_REFERENCE_ID = "logReferenceId";
    public static final String COMMAND_ID = "pluginId";
    public static final String ACTION_TYPE = "actionType";

    // Results captured inside the transaction for use after it completes
    static class ActivitySetup {
        /**
         * Filled inside the transaction lambda, which cannot assign to execute's local variables,
         * and read only after the transaction has been waited on.
         */
        UUID dialogueId;
        UUID recordId;
        UUID resourceId;

        void clear() {
            dialogueId = null;
            recordId = null;
            resourceId = null;
        }
    }

    /**
     * Must match the ACTION_TYPE property text exactly, because execute converts it with valueOf.
     */
    public enum ResourceDiscoveryActionType {
        COMPARE,
        UPDATE,
        APPLY
    }

    public ResourceDiscoveryActivity(final String name) {
        super(name);
    }

    public ResourceDiscoveryActivity(final UUID id) {
        super(id);
    }

    /**
     * commandId is stored in string form and parsed back as a UUID by getCommandId.
     */
    public ResourceDiscoveryActivity(final String name, String resourceParamString, UUID commandId, String type,
            String actionType) {
        super(name);
        setProperty(COMMAND_ID, commandId.toString());
        setProperty(RESOURCE, resourceParamString);
        setProperty(COMMAND_TYPE, type);
        setProperty(ACTION_TYPE, actionType);
    }

    @Override
    public ExecutionStatus execute(final ExecutionContext realExecutionContext) throws Exception {
        // The names refer to methods of this class, activityCompleted and activityFailed, which
        // the workflow calls back once the plugin command succeeds or fails.
        Continuation successCont = realExecutionContext.continueAt("activityCompleted");
        Continuation failureCont = realExecutionContext.continueAt("activityFailed");
        // valueOf throws when the stored action type is not exactly one of COMPARE, UPDATE or
        // APPLY, and throws NullPointerException when it is unset, so execute fails before any
        // transaction starts.
        final ResourceDiscoveryActionType type = ResourceDiscoveryActionType.valueOf(getActionType());

        final ActivitySetup setup = new ActivitySetup();
        try {
            getDbOperator().runSync(null, txContext -> {
                // Resets the holder at the start of the block, so values from an earlier run of
                // the same block cannot leak into this one.
                setup.clear();
                // Wraps the real context together with the transaction context, so property
                // resolution below reads within this transaction.
                BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(txContext,
                        realExecutionContext);

                // Resource and command lookups and the command launch run as the discovery user;
                // the finally below clears it whatever happens.
                UserLookup.setUser(UserLookup.getDiscoveryUser());
                try {
                    PropertyContext propContext = getPropertyContextHelper().getPropertyContext(bufferedExecutionContext);
                    final Resource resource = getResource(propContext);

                    // Throws if the resolved agent is offline, which aborts the transaction before
                    // any command is started.
                    Agent agent = getAgent(resource);
                    DiscoveryExecutionRecord record = null;

                    // APPLY and UPDATE run the same auto-configure command; they differ only in
                    // the action type stored on the activity.
                    if (type == ResourceDiscoveryActionType.APPLY || type == ResourceDiscoveryActionType.UPDATE) {
                        record = getDiscoveryExecutionService().runAutoConfigureCommand(resource, getCommand(), agent,
                                successCont, failureCont);
                    }
                    else if (type == ResourceDiscoveryActionType.COMPARE) {
                        record = getDiscoveryExecutionService().runCompareConfigCommand(resource, getCommand(), agent,
                                successCont, failureCont);
                    }
                    // Every enum value sets record in one of the branches above, so these reads
                    // take ids from the started execution.
                    setup.dialogueId = record.getDialogueId();
                    setup.recordId = record.getId();
                    setup.resourceId = resource.getId();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }).syncUninterruptibly();
        }
        catch (Exception e) {
            final String message = e.getMessage();
            // The failure message is saved as the "error" runtime property before rethrowing, so
            // it stays visible on the context after the fault.
            realExecutionContext.setRuntimeProperty("error", message);
            throw e;
        }

        // Set only after the transaction has succeeded, so a failed start leaves these properties
        // unchanged.
        setProperty(LOG_REFERENCE_ID, setup.dialogueId.toString());
        setProperty(EXECUTION_RECORD_ID, setup.recordId.toString());
        setProperty(RESOURCE_COMPARE_ID, setup.resourceId.toString());
        // EXECUTING keeps the activity open until a continuation resumes it.
        return ExecutionStatus.EXECUTING;
    }

    @Override
    public synchronized ExecutionStatus cancel(final ExecutionContext executionContext) {
        // Relies on execute having stored the record id; the plugin execution is cancelled in its
        // own transaction before the base class marks the activity cancelled.
        UUID recordId = getExecutionRecordId();
        getDbOperator().runSync(null, (txContext) -> {
            DiscoveryExecutionRecord record = getDiscoveryExecutionRecordFactory()
                    .getExecutionRecordForId(recordId);
            getDiscoveryExecutionService().cancelPluginExecution(record);
        }).syncUninterruptibly();

        return super.cancel(executionContext);
    }


    private UUID getExecutionRecordId() {
        return getUUIDProperty(EXECUTION_RECORD_ID);
    }

    private BufferedExecutionContext createBufferedExecutionContext(DBOperation.TxContext context,
                                                                    ExecutionContext realExecutionContext) {
        return FactoryLookup.getBufferedExecutionContextFactory().create(context, realExecutionContext);
    }

    private DiscoveryExecutionService getDiscoveryExecutionService() {
        return DiscoveryExecutionService.getInstance();
    }

    public synchronized ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        // Success continuation: closing here is what finishes the activity.
        log.debug("Closing activity " + this + "...");
        return ExecutionStatus.CLOSED;
    }

    public synchronized void activityFailed(ExecutionContext executionContext) throws Exception {
        // Failure continuation: throwing hands the failure to the workflow's fault handling; the
        // details are in the step logs, not in this exception.
        throw new RuntimeException("Error running plugin step. Please see the step logs for more details");
    }

    public String getResourceStringParam() {
        return getProperty(RESOURCE);
    }

    public void setResourcePath(final String resourcePath) {
        setProperty(RESOURCE, resourcePath);
    }

    public Resource getResource(final PropertyContext propContext) {
        // The stored text is resolved first, so a property reference becomes the actual resource
        // id or path before parsing.
        String param = propContext.getResolvedProperty((getResourceStringParam()));

        ResourceParam resourceParam = new ResourceParam(param);
        Resource resource = null;
        try {
            resource = resourceParam.getValue();
        }
        catch (WebApplicationException e) {
            // A lookup failure from ResourceParam becomes a RuntimeException whose translated
            // message includes the resolved id or path.
            throw new RuntimeException(
                    TranslateUtil.getInstance()
                            .getValue("Could not resolve resource for id/path: %s", param));
        }
        return resource;
    }

    public UUID getCommandId() {
        return getUUIDProperty(COMMAND_ID);
    }

    public void setCommandId(UUID commandId) {
        setProperty(COMMAND_ID, commandId.toString());
    }

    public Command getCommand() {
        UUID commandId = getCommandId();
        return getAutomationPluginFactory().getCommandForId(commandId);
    }

    public String getType() {
        return getProperty(COMMAND_TYPE);
    }

    public void setType(String type) {
        setProperty(COMMAND_TYPE, type);
    }

    public String getActionType() {
        return getProperty(ACTION_TYPE);
    }

    public void setActionType(String actionType) {
        setProperty(ACTION_TYPE, actionType);
    }

    public String getLogReferenceId() {
        return getProperty(LOG_REFERENCE_ID);
    }

    private Agent getAgent(Resource resource) {
        Agent agent = resource.resolveAgent();

        // An offline agent stops the step here, with a translated message naming the agent.
        if (!agent.isOnline()) {
            throw new RuntimeException(TranslateUtil.getInstance().getValue("Agent %s is not online", agent.getName()));
        }

        return agent;
    }

    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
