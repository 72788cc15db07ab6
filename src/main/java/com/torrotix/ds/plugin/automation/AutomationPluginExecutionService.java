/*
 * Manages plugin step execution for automation plugins through one shared instance. Creating a
 * task request delegates to the automation plugin factory, which saves the request, and then
 * stamps it with the current time. Cancelling looks up the request for an activity trace inside a
 * synchronous database operation and hands it to the inherited cancellation logic. Plugin steps
 * get auth tokens by briefly running as the system user to issue a token for the no-permissions
 * user, then restoring the caller's identity.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Implementation of automation plugin dialogue management: creates plugin
 * task requests, cancels them and generates auth tokens for plugin steps.
 */
public class AutomationPluginExecutionService extends PluginExecutionService<PluginTaskRequest> {
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to obtain the service.
     */
    private static AutomationPluginExecutionService instance = new AutomationPluginExecutionService();
    private static final Logger log = Logger.getLogger(AutomationPluginExecutionService.class);

    public static final String USE_SLEEP_FOR_PLUGIN_STEPS = "com.torrotix.ds.subsys.deploy.agent.PluginTaskManager.UseSleepForPluginSteps";

    public static AutomationPluginExecutionService getInstance() {
        return instance;
    }

    private AutomationPluginExecutionService() {
        super();
    }

    /**
     * @see com.torrotix.ds.plugin.PluginExecutionService#createPluginTaskRequest(com.torrotix.ds.subsys.deploy.agent.Agent,
     *      com.torrotix.air.workflow.ExecutionContextState,
     *      com.torrotix.air.workflow.Continuation,
     *      com.torrotix.air.workflow.Continuation)
     */
    public PluginTaskRequest createPluginTaskRequest(Agent agent,
            ExecutionContextState executionContext, Continuation successCont,
            Continuation failureCont) {

        AutomationPluginFactory factory = getAutomationPluginFactory();
        // The workflow comes from the execution context, and the factory saves the new request in
        // the current session before returning it.
        PluginTaskRequest request = factory.createPluginTaskRequest(executionContext.getWorkflow(),
                executionContext, successCont, failureCont, agent);
        // The request time is set after the save, so it reaches the database through the session's
        // tracking of the already saved entity rather than through the insert itself.
        request.setRequestTime(System.currentTimeMillis());

        return request;
    }

    /**
     * @see com.torrotix.ds.plugin.PluginExecutionService#cancelPluginTask(java.util.UUID)
     */
    public void cancelPluginTask(UUID activityTraceId) {
        // The lookup and the cancellation run inside one runSync callback, and syncUninterruptibly
        // blocks the caller until that callback has finished.
        getDbOperator().runSync(null, txContext -> {
            PluginTaskRequest request = getAutomationPluginFactory().getRequestForTraceId(activityTraceId);
            // A missing request for the trace id is not treated as an error; it is only logged at
            // debug level, and nothing is cancelled.
            if (request != null) {
                cancelPluginExecution(request);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("No plugin task for activity trace: " + activityTraceId);
                }
            }
        }).syncUninterruptibly();
    }

    public String generateNoPermissionAuthToken(String description) {
        // switch to the system user to generate an auth token for a no-permissions user
        SecurityUser adminUser = UserLookup.getSystemUser();
        // The current user is captured before the switch so that the finally block can restore it
        // even when token creation throws; otherwise the thread would keep running as the system
        // user.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(adminUser);

        String result;
        try {
            // Expiry is the current time plus the configured number of seconds converted to
            // milliseconds, using 1000L so the product is computed as a long; for example, a
            // setting of 3600 gives a token valid for one hour.
            AuthToken at = FactoryLookup.getAuthTokenFactory().createAuthToken(
                UserLookup.getNoPermissionsUser(),
                System.currentTimeMillis() +
                        SystemConfiguration.getInstance().getPluginStepTokenExpiry() * 1000L,
                description,
                null, // machine
                null);  // session ID
            result = at.getToken();
        }
        catch (AirSecurityException e) {
            // The checked security exception is rethrown unchecked, and the finally block still
            // switches back to the previous user first.
            throw new RuntimeException("Unexpected security error", e);
        }
        finally {
            // switch back to the previous user
            UserLookup.setUser(user);
        }
        return result;
    }

    /**
     * @return the plugin hibernate query service
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }
}
