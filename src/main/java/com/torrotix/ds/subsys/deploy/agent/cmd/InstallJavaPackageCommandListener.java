/*
 * Completion listener for Java package installs. Besides updating the install task's status like
 * the other maintenance listeners, it removes the auth token carried by the command, whatever the
 * outcome. The token delete runs in the onCommandComplete hook, so it happens before the task
 * status change.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;

import java.util.Objects;
import java.util.UUID;

public class InstallJavaPackageCommandListener
extends AbstractAgentMaintenanceTaskCommandListener {

    private final AuthTokenFactory authTokenFactory;
    private final UserLookupWrapper userLookupWrapper;

    public InstallJavaPackageCommandListener(
            AgentFactory agentFactory,
            AuthTokenFactory authTokenFactory,
            UserLookupWrapper userLookupWrapper) {

        super(agentFactory);

        this.authTokenFactory = Objects.requireNonNull(authTokenFactory);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
    }

    @Override
    protected void onCommandComplete(AgentCommand cmd) {
        deleteCommandAuthToken(cmd);
    }

    @Override
    protected AgentInstallJavaTask getTask(UUID id) {
        return getAgentFactory().getInstallJavaTask(id);
    }

    protected void deleteCommandAuthToken(AgentCommand cmd) {

        String token = cmd.getAuthToken();
        if (token != null) {
            // The delete runs as the system user. The current user is saved first and restored in
            // finally, so the caller's identity comes back even if the delete throws. A command
            // without a token skips all of this.
            SecurityUser user = userLookupWrapper.getUser();
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                authTokenFactory.deleteAuthTokenByToken(token);
            }
            finally {
                userLookupWrapper.setUser(user);
            }
        }
    }
}
