/*
 * Runs the lifecycle of commands sent to agents. runCommand0 saves a new command and defers
 * telling the agent about it. cancelCommand0 either drops a command still in NEW state or moves it
 * to CANCELING and notifies the agent. completeCommand routes a finished command by type to a
 * listener or, for automation commands, to the workflow continuations of the plugin task request.
 * Agent messages, cancel callbacks and workflow resumes are deferred through
 * txman.queuePostCommitWork rather than run inline. Other code reaches run and cancel through the
 * adapter returned by asAgentCommandService.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService.SecondaryPostCommitWorkQueuer;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.Objects;
import java.util.UUID;

public class AgentCommandManager {

    private final AgentCommandFactory agentCommandFactory;
    private final AgentMessageService agentMessageService;
    private final AutomationPluginFactory automationPluginFactory;
    private final AgentCommandListenerFactory agentCommandListenerFactory;
    private final TxManagerReference txman;
    private final CryptStringUtilWrapper crypto;
    private final WorkflowRuntime workflowRuntime;

    public AgentCommandManager(
            AgentCommandFactory agentCommandFactory,
            AgentMessageService agentMessageService,
            AutomationPluginFactory automationPluginFactory,
            AgentCommandListenerFactory agentCommandListenerFactory,
            TxManagerReference txman,
            CryptStringUtilWrapper crypto,
            WorkflowRuntime workflowRuntime) {

        this.agentCommandFactory = Objects.requireNonNull(agentCommandFactory);
        this.agentMessageService = Objects.requireNonNull(agentMessageService);
        this.automationPluginFactory = Objects.requireNonNull(automationPluginFactory);
        this.agentCommandListenerFactory = Objects.requireNonNull(agentCommandListenerFactory);
        this.txman = Objects.requireNonNull(txman);
        this.crypto = Objects.requireNonNull(crypto);
        this.workflowRuntime = Objects.requireNonNull(workflowRuntime);
    }

    /**
     * Each call returns a new adapter bound to this manager; the adapter holds no state of its
     * own.
     */
    public AgentCommandService asAgentCommandService() {
        return new AgentCommandServiceAdapter();
    }

    void runCommand0(
            AgentCommand cmd, SecondaryPostCommitWorkQueuer queuer) {

        // Runs before saveCommand so the command is saved with its fields already transferred to
        // JSON through crypto.
        cmd.transferFieldsToJSON(crypto);

        agentCommandFactory.saveCommand(cmd);

        // With a secondary queuer the new-command message is deferred twice: txman's post-commit
        // step only hands the send to the queuer, which decides when it finally runs. Without a
        // queuer, the message goes out directly from txman's post-commit work.
        if (queuer != null) {
            txman.queuePostCommitWork(() ->
                    queuer.queuePostCommitWork(() ->
                            sendNewCommandEvent(cmd)));
        }
        else {
            txman.queuePostCommitWork(() -> sendNewCommandEvent(cmd));
        }
    }

    boolean cancelCommand0(UUID cmdId) {
        Objects.requireNonNull(cmdId);

        AgentCommand cmd = agentCommandFactory.getCommandWithoutEndpointCheck(
                cmdId);
        if (cmd == null) {
            return false;
        }

        CommandState oldState = cmd.getState();
        // A NEW command is canceled on the server alone: its state becomes CANCELED, its row is
        // deleted and its automation plugin requests are removed. The listener's cancel callback
        // runs later through completeCancellation, and no agent message is sent.
        if (oldState == CommandState.NEW) {
            cmd.setStateAndIncrementStateVersion(CommandState.CANCELED);
            agentCommandFactory.deleteCommand(cmd);
            removeLegacyAutomationCommandState(cmd);
            txman.queuePostCommitWork(
                    () -> completeCancellation(cmd));
        }
        else {
            // Any other state moves to CANCELING, and the command is not deleted here. The agent
            // gets a state-change event carrying the old state once the work queued on txman runs.
            cmd.setStateAndIncrementStateVersion(CommandState.CANCELING);
            txman.queuePostCommitWork(
                    () -> sendCommandStateChangeEvent(cmd, oldState));
        }

        return true;
    }

    /**
     * Each command type gets a freshly built listener from the factory, while AUTOMATION bypasses
     * listeners entirely. A type missing from this switch raises a RuntimeException, so a new
     * command type must be added both here and in completeCancellation.
     */
    public void completeCommand(AgentCommand cmd) {
        Objects.requireNonNull(cmd.getType());

        switch (cmd.getType()) {
            case AUTOMATION:
                completeAutomationCommand(cmd);
                break;
            case SOURCE_CONFIG:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createSourceConfigExecutionListener(cmd));
                break;
            case APPLY_CONFIG:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createApplyConfigExecutionListener(cmd));
                break;
            case AUTO_DISCOVER:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createAutoDiscoverExecutionListener(cmd));
                break;
            case COMPARE_CONFIG:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createCompareConfigExecutionListener(cmd));
                break;
            case WINRS:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createWinRSExecutionListener(cmd));
                break;
            case INSTALL_JAVA_PACKAGE:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createInstallJavaPackageCommandListener(cmd));
                break;
            case UNINSTALL_JAVA_PACKAGE:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createUninstallJavaPackageCommandListener(cmd));
                break;
            case SET_JAVA_HOME:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createSetJavaHomeCommandListener(cmd));
                break;
            case ADD_SERVER_PIN:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createAddServerPinCommandListener(cmd));
                break;
            case REMOVE_SERVER_PIN:
                completeCommandWithListener(cmd,
                        agentCommandListenerFactory.createRemoveServerPinCommandListener(cmd));
                break;
            default:
                throw new RuntimeException("unimplemented command type: " + cmd.getType());
        }
    }

    /**
     * Runs as deferred post-commit work, so it opens its own transaction with forceBegin and
     * always closes it with forceEnd, even if a listener throws. AUTOMATION needs nothing here
     * because cancelCommand0 already deleted its plugin requests.
     */
    private void completeCancellation(AgentCommand cmd) {
        Objects.requireNonNull(cmd.getType());

        txman.forceBegin();
        try {
            switch (cmd.getType()) {
                case AUTOMATION:
                    break;
                case SOURCE_CONFIG:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createSourceConfigExecutionListener(cmd));
                    break;
                case APPLY_CONFIG:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createApplyConfigExecutionListener(cmd));
                    break;
                case AUTO_DISCOVER:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createAutoDiscoverExecutionListener(cmd));
                    break;
                case COMPARE_CONFIG:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createCompareConfigExecutionListener(cmd));
                    break;
                case WINRS:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createWinRSExecutionListener(cmd));
                    break;
                case INSTALL_JAVA_PACKAGE:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createInstallJavaPackageCommandListener(cmd));
                    break;
                case UNINSTALL_JAVA_PACKAGE:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createUninstallJavaPackageCommandListener(cmd));
                    break;
                case SET_JAVA_HOME:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createSetJavaHomeCommandListener(cmd));
                    break;
                case ADD_SERVER_PIN:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createAddServerPinCommandListener(cmd));
                    break;
                case REMOVE_SERVER_PIN:
                    cancelCommandWithListener(cmd,
                            agentCommandListenerFactory.createRemoveServerPinCommandListener(cmd));
                    break;
                default:
                    throw new RuntimeException("unimplemented command type: " + cmd.getType());
            }

            // The commit happens only after the listener callback returns; an exception skips the
            // commit and leaves forceEnd to close the transaction.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Only NEW commands may be announced this way; unlike sendCommandStateChangeEvent, the event
     * carries no old state.
     */
    private void sendNewCommandEvent(AgentCommand cmd) {
        if (cmd.getState() != CommandState.NEW) {
            throw new IllegalArgumentException(
                    "invalid new command state: " + cmd.getState());
        }

        CommandStateChangeMessage event = new CommandStateChangeMessage();
        event.setCommandId(cmd.getId());
        event.setNewState(cmd.getState());
        event.setNewStateVersion(cmd.getStateVersion());
        agentMessageService.send(cmd.getAgentId(), event);
    }

    private void sendCommandStateChangeEvent(
            AgentCommand cmd, CommandState oldState) {

        CommandStateChangeMessage event = new CommandStateChangeMessage();
        event.setCommandId(cmd.getId());
        event.setOldState(oldState);
        event.setNewState(cmd.getState());
        // The version sent is the one bumped by setStateAndIncrementStateVersion in
        // cancelCommand0, paired with the new CANCELING state.
        event.setNewStateVersion(cmd.getStateVersion());
        agentMessageService.send(cmd.getAgentId(), event);
    }

    /**
     * A missing plugin request is tolerated only for commands in a cancellation state; otherwise
     * it is an error. When the request exists, its continuations are resumed after commit unless
     * the command is in a cancellation state, and the request's plugin records are deleted either
     * way.
     */
    private void completeAutomationCommand(AgentCommand cmd) {
        PluginTaskRequest request =
            automationPluginFactory.getRequestForDialogueId(cmd.getId());
        if (request == null && ! cmd.isCancellationState()) {
            throw new RuntimeException(String.format(
                    "invalid state: plugin task request not found: cmd=%s state=%s",
                    cmd.getId(), cmd.getState()));
        }

        if (request != null) {
            // The continuations and the warning are read now and captured by the lambdas, so the
            // deferred resume does not need the request after removeLegacyAutomationCommandState
            // deletes it below.
            Continuation successContinuation =
                request.getSuccessContinuation();
            Continuation failureContinuation =
                request.getFailureContinuation();

            String warningMessage = cmd.getWarningMessage();

            if (! cmd.isCancellationState()) {
                // Outcome picks the branch: success resumes the success continuation and any other
                // outcome resumes the failure one.
                if (cmd.isOutcomeSuccess()) {
                    txman.queuePostCommitWork(() ->
                            resumeContinuation(
                                    successContinuation, warningMessage));
                }
                else {
                    txman.queuePostCommitWork(() ->
                            resumeContinuation(
                                    failureContinuation, warningMessage));
                }
            }

            removeLegacyAutomationCommandState(cmd);
        }
    }

    /**
     * A CANCELED command has its commandCanceled call deferred through queuePostCommitWork.
     * Otherwise the listener is called at once according to the outcome, and an outcome that is
     * neither success nor failure throws.
     */
    private void completeCommandWithListener(
            AgentCommand cmd, AgentCommandListener listener) {

        if (cmd.getState() == CommandState.CANCELED) {
            txman.queuePostCommitWork(() -> {
                txman.forceBegin();
                try {
                    cancelCommandWithListener(cmd, listener);
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }
            });
        }
        else if (cmd.getOutcome().isSuccess()) {
            listener.commandSucceeded(cmd);
        }
        else if (cmd.getOutcome().isFailure()) {
            listener.commandFailed(cmd);
        }
        else {
            throw new RuntimeException(String.format(
                    "unimplemented completion state: state=%s outcome=%s",
                    cmd.getState(), cmd.getOutcome()));
        }
    }

    private void cancelCommandWithListener(
            AgentCommand cmd, AgentCommandListener listener) {

        listener.commandCanceled(cmd);
    }

    /**
     * A null continuation is ignored, so a request without one for that outcome ends without
     * resuming any workflow.
     */
    private void resumeContinuation(
            Continuation continuation, String warningMessage) {

        if (continuation != null) {
            workflowRuntime.continueWorkflow(continuation, warningMessage);
        }
    }

    private void removeLegacyAutomationCommandState(AgentCommand cmd) {
        automationPluginFactory.deletePluginRequestsForDialogue(cmd.getId());
    }

    /**
     * Non-static inner class so it can call the package-private methods of its enclosing manager;
     * it only delegates to them.
     */
    class AgentCommandServiceAdapter implements AgentCommandService {

        @Override
        public boolean cancelCommand(UUID cmdId) {
            return cancelCommand0(cmdId);
        }

        @Override
        public void runCommand(
                AgentCommand cmd, SecondaryPostCommitWorkQueuer queuer) {

            runCommand0(cmd, queuer);
        }
    }
}
