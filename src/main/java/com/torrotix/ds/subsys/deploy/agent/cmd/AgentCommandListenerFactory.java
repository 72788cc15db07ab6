/*
 * Builds one completion listener per agent command type, a fresh instance on every call. Discovery
 * listeners are seeded from the command itself: resource id and step name, plus the success and
 * failure continuations for apply and compare. Maintenance-task listeners receive the shared agent
 * factory, and the Java package install listener also gets the auth-token factory and user lookup.
 * Every listener passes through logCreateListener, which returns it unchanged after an optional
 * trace line.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.source.SourceConfigExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.discovery.ApplyConfigExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.discovery.AutoDiscoverExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.discovery.CompareConfigExecutionListener;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSExecutionListener;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.Objects;

import org.apache.log4j.Logger;

public class AgentCommandListenerFactory {

    private static final Logger log =
        Logger.getLogger(AgentCommandListenerFactory.class);

    /**
     * These shared collaborators are handed to the listeners built here. All three are required
     * non-null at construction, so a missing dependency fails when the factory is built rather
     * than when a command completes.
     */
    private final AuthTokenFactory authTokenFactory;
    private final AgentFactory agentFactory;
    private final UserLookupWrapper userLookupWrapper;

    public AgentCommandListenerFactory(
            AuthTokenFactory authTokenFactory,
            AgentFactory agentFactory,
            UserLookupWrapper userLookupWrapper) {

        this.authTokenFactory = Objects.requireNonNull(authTokenFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
    }

    public ApplyConfigExecutionListener createApplyConfigExecutionListener(
            AgentCommand cmd) {

        return logCreateListener(
                cmd,
                new ApplyConfigExecutionListener(
                        cmd.getResourceId(),
                        cmd.getStepName(),
                        cmd.getSuccessContinuation(),
                        cmd.getFailureContinuation()));
    }

    /**
     * Unlike the apply and compare listeners, the auto-discover listener gets no continuations,
     * only the resource id and step name.
     */
    public AutoDiscoverExecutionListener createAutoDiscoverExecutionListener(
            AgentCommand cmd) {

        return logCreateListener(
                cmd,
                new AutoDiscoverExecutionListener(
                        cmd.getResourceId(),
                        cmd.getStepName()));
    }

    public CompareConfigExecutionListener createCompareConfigExecutionListener(
            AgentCommand cmd) {

        return logCreateListener(
                cmd,
                new CompareConfigExecutionListener(
                        cmd.getResourceId(),
                        cmd.getStepName(),
                        cmd.getSuccessContinuation(),
                        cmd.getFailureContinuation()));
    }

    /**
     * Here the command is used only for the trace line; the source-config and WinRS listeners are
     * created with no state taken from it.
     */
    public SourceConfigExecutionListener createSourceConfigExecutionListener(
            AgentCommand cmd) {

        return logCreateListener(cmd, new SourceConfigExecutionListener());
    }

    public WinRSExecutionListener createWinRSExecutionListener(
            AgentCommand cmd) {

        return logCreateListener(cmd, new WinRSExecutionListener());
    }

    /**
     * Only the install listener needs the auth-token factory and user lookup, because it deletes
     * the command's auth token on completion.
     */
    public InstallJavaPackageCommandListener
    createInstallJavaPackageCommandListener(
            AgentCommand cmd) {

        return logCreateListener(cmd,
                new InstallJavaPackageCommandListener(
                        agentFactory, authTokenFactory, userLookupWrapper));
    }

    public UninstallJavaPackageCommandListener
    createUninstallJavaPackageCommandListener(
            AgentCommand cmd) {

        return logCreateListener(cmd,
                new UninstallJavaPackageCommandListener(agentFactory));
    }

    public SetJavaHomeCommandListener createSetJavaHomeCommandListener(
            AgentCommand cmd) {

        return logCreateListener(cmd,
                new SetJavaHomeCommandListener(agentFactory));
    }

    public AddServerPinCommandListener createAddServerPinCommandListener(
            AgentCommand cmd) {

        return logCreateListener(cmd,
                new AddServerPinCommandListener(agentFactory));
    }

    public RemoveServerPinCommandListener createRemoveServerPinCommandListener(
            AgentCommand cmd) {

        return logCreateListener(cmd,
                new RemoveServerPinCommandListener(agentFactory));
    }

    /**
     * Generic so each caller gets back its concrete listener type. The message is formatted only
     * when trace logging is on, so String.format is not paid on every completion. It logs the
     * command id, agent id, command type and the listener's class name.
     */
    private <T> T logCreateListener(AgentCommand cmd, T listener) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(
                    "Created listener for command: " +
                    "cmd=%s agent=%s type=%s listener=%s",
                    cmd.getId(),
                    cmd.getAgentId(),
                    cmd.getType(),
                    listener.getClass().getName()));
        }
        return listener;
    }
}
