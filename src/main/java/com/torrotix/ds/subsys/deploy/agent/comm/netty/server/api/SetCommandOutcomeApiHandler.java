/*
 * Handles an agent's report of a finished command. It decodes the expected state, expected state
 * version, outcome and output properties from the JSON body, then runs itself as a database
 * operation. In the transaction it loads the command owned by the authenticated agent, and it
 * stores the outcome and output properties only when both the stored state and its version still
 * match what the agent expected. The found and updated flags carry the result to
 * transactionSuccess, which answers 204, 409 with the actual state, or 404.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeMessage;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.RetryTransactionException;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.util.CryptStringUtilWrapper;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.hibernate.exception.ConstraintViolationException;

/**
 * API handler for setCommandOutcome.
 */
class SetCommandOutcomeApiHandler extends BaseApiHandler
implements DBOperation {
    private final AgentCommandFactory agentCommandFactory;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final AutomationPluginFactory automationPluginFactory;

    private final UUID commandId;
    private final CryptStringUtilWrapper crypto;

    /**
     * Optimistic concurrency guard: the agent's view of the command state and version, compared in
     * transaction() against the stored values.
     */
    private CommandState expect;
    private int expectVersion;
    /**
     * Stored state and version read inside the transaction; they are returned to the agent in the
     * 409 body when they differ from expect and expectVersion.
     */
    private CommandState actual;
    private int actualVersion;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    private Set<String> secureOutputProperties;

    /**
     * Result flags set by transaction() and read by transactionSuccess(): found without updated
     * means a conflict, and neither means not found.
     */
    private boolean updated;
    private boolean found;


    public SetCommandOutcomeApiHandler(AgentCommandFactory agentCommandFactory,
            DBOperator dbOperator, DeployRuntimeFactory deployRuntimeFactory,
            AutomationPluginFactory automationPluginFactory, ProtocolSerializer serializer,
            UUID commandId, CryptStringUtilWrapper crypto) {
        super(dbOperator, serializer);

        // Calling getClass() on each argument is a null check: a null argument throws
        // NullPointerException here rather than later inside the transaction.
        agentCommandFactory.getClass();
        dbOperator.getClass();
        deployRuntimeFactory.getClass();
        automationPluginFactory.getClass();
        commandId.getClass();
        crypto.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.deployRuntimeFactory = deployRuntimeFactory;
        this.automationPluginFactory = automationPluginFactory;
        this.commandId = commandId;
        this.crypto = crypto;
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        // The body is read as UTF-8 JSON text; decoding fills the fields below before
        // handleRequest starts the transaction that reads them.
        SetCommandOutcomeMessage msg = serializer.deserialize(SetCommandOutcomeMessage.class,
                request.content().toString(StandardCharsets.UTF_8));
        expect = msg.getExpectState();
        expectVersion = msg.getExpectVersion();
        outcome = msg.getOutcome();
        outputProperties = msg.getOutputProperties();
        secureOutputProperties = msg.getSecureOutputProperties();
    }

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    /*
     * DBOperation
     */

    @Override
    public void transaction(TxContext context) throws Exception {
        found = false;
        updated = false;
        // The lookup is scoped to the authenticated agent, so a command id that belongs to another
        // agent comes back null and ends as 404.
        AgentCommand cmd = agentCommandFactory.getCommand(getAuthenticatedAgentId(), commandId);
        if (cmd == null) {
            // not found
            return;
        }
        found = true;

        actual = cmd.getState();
        actualVersion = cmd.getStateVersion();
        // Both values must match. For example, if the agent expects version 3 but the stored
        // version is 4, nothing is written and the reply is 409 carrying version 4.
        if (actual != expect || actualVersion != expectVersion) {
            // conflict
            return;
        }

        updated = true;
        cmd.setOutcome(outcome);
        setOutputProperties(cmd, context);

        // Runs after the outcome and properties are set, so the serialized fields include the new
        // values; crypto is handed over for this conversion.
        cmd.transferFieldsToJSON(crypto);

        // Flushing sends the pending changes to the database inside the transaction, so database
        // errors such as constraint violations surface here, where retryOnFailure can see them.
        context.flush();
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (updated) {
            send204NoContent();
        } else if (found) {
            SetCommandOutcomeConflictMessage msg = new SetCommandOutcomeConflictMessage();
            msg.setActualState(actual);
            msg.setActualStateVersion(actualVersion);
            send409ConflictWithJson(msg);
        } else {
            send404NotFound("command not found: id=" + commandId);
        }
    }

    @Override
    public boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate, Throwable cause) {
        // Constraint violations are retried unconditionally; every other cause goes to the
        // interface's default decision using the given predicate.
        if (cause instanceof ConstraintViolationException) {
            // always retry on constraint violations
            return true;
        } else {
            return DBOperation.super.retryOnFailure(defaultRetryPredicate, cause);
        }
    }

    /*
     * privates
     */

    private void setOutputProperties(AgentCommand cmd, TxContext context) {
        // Non-automation commands keep the raw map on the command itself; automation commands
        // instead write each property into the property sheet of the plugin task request's
        // property context, prefixed with the activity name.
        if (cmd.getType() != AgentCommandType.AUTOMATION) {
            cmd.setOutputProps(outputProperties);
        } else {
            PluginTaskRequest request = automationPluginFactory.getRequestForDialogueId(commandId);
            if (request == null) {
                // A missing plugin task request aborts the transaction with
                // RetryTransactionException instead of answering the agent.
                throw new RetryTransactionException("no request for command: commandID=" + commandId);
            }
            String activityName = request.getActivityName();
            UUID propertyContextId = request.getPropertyContextId();
            PropertyContext propertyContext = deployRuntimeFactory.getPropertyContextForId(propertyContextId);
            PropSheet propSheet = propertyContext.getPropSheet();
            for (Map.Entry<String, String> e : outputProperties.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                // For example, activity "deploy" and key "exitCode" give the property name
                // "deploy/exitCode".
                String name = activityName + "/" + key;
                // The ucdWarning key never reaches the property sheet, and the secure set is not
                // consulted for it.
                if (key.equals("ucdWarning")) {
                    // store as the command's warning message
                    cmd.setWarningMessage(value);
                } else {
                    // store in propsheet
                    PropValue val = propSheet.getPropValueObject(name);
                    // An existing value is updated in place; a new one is attached to the sheet
                    // and saved through the transaction's session so that it is persisted.
                    if (val == null) {
                        val = new PropValue(name, value);
                        val.setPropSheet(propSheet);
                        context.getSession().save(val);
                    } else {
                        val.setValue(value);
                    }
                    // Only keys listed as secure change the flag; for any other key an existing
                    // value keeps whatever secure setting it already had.
                    if (secureOutputProperties.contains(key)) {
                        val.setSecure(true);
                    }
                }
            }
        }
    }
}
