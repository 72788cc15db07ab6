/*
 * Creates, reads, copies and deletes deployment triggers in the database session. It checks
 * environment permissions before each operation and writes audit entries for creates and deletes.
 * Creation runs environment permission checks, then a check that the executing user holds "Run
 * Deployment Triggers", then a duplicate query, then a check that the process belongs to the
 * environment's application or application template; only after all of these does it save and
 * audit. Reads by id or by environment need read access on the environment, while the read by
 * component checks nothing. Copying reuses the environment read and the full create path for each
 * trigger.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.query.Query;

public class DeploymentTriggerFactory extends DatabaseFactory {
    /**
     * Collaborators are injected once; requireNonNull rejects a null one at construction.
     */
    private final ActionFactory actionFactory;
    private final ApplicationProcessFactory applicationProcessFactory;
    private final AuditFactory auditFactory;
    private final UserFactory userFactory;

    public DeploymentTriggerFactory(SecurityResourceFactory securityResourceFactory,
                                    TeamFactory teamFactory,
                                    ActionFactory actionFactory,
                                    ApplicationProcessFactory applicationProcessFactory,
                                    AuditFactory auditFactory,
                                    UserFactory userFactory) {
        super(securityResourceFactory, teamFactory);
        this.actionFactory = requireNonNull(actionFactory);
        this.applicationProcessFactory = requireNonNull(applicationProcessFactory);
        this.auditFactory = requireNonNull(auditFactory);
        this.userFactory = requireNonNull(userFactory);
    }

    /**
     * Unchecked lookup shared by the public read and delete, which then apply their own permission
     * checks on the trigger's environment.
     */
    private DeploymentTrigger _getDeploymentTrigger(UUID deploymentTriggerId) {
        Query<DeploymentTrigger> query = getSession().createQuery("from DeploymentTrigger where id = :id", DeploymentTrigger.class);
        query.setParameter("id", deploymentTriggerId);
        DeploymentTrigger result = query.uniqueResult();

        // uniqueResult gives null when no row matches, which is turned into an error naming the
        // id.
        if (result == null) {
            throw new TranslatableException("Could not find deployment trigger with id: %s", deploymentTriggerId);
        }

        return result;
    }

    public DeploymentTrigger getDeploymentTrigger(UUID deploymentTriggerId) {
        DeploymentTrigger result = _getDeploymentTrigger(deploymentTriggerId);

        // The permission is checked after loading because the environment is known only from the
        // trigger itself.
        assertCanReadDeploymentTrigger(result.getEnvironment());

        return result;
    }

    public List<DeploymentTrigger> getDeploymentTriggers(Environment environment) {
        assertCanReadDeploymentTrigger(environment);

        Query<DeploymentTrigger> query = getSession()
                .createQuery("from DeploymentTrigger where environment = :environment", DeploymentTrigger.class);
        query.setParameter("environment", environment);
        return query.list();
    }

    /**
     * Unlike the environment variant, this performs no permission check.
     */
    public List<DeploymentTrigger> getDeploymentTriggers(Component component) {
        Query<DeploymentTrigger> query = getSession()
                .createQuery("from DeploymentTrigger where component = :component", DeploymentTrigger.class);
        query.setParameter("component", component);
        return query.list();
    }

    public void copyDeploymentTriggers(Environment fromEnvironment, Environment toEnvironment) {
        // Goes through the public getter, so read access on the source environment is required.
        List<DeploymentTrigger> deploymentTriggersToCopy = getDeploymentTriggers(fromEnvironment);

        for (DeploymentTrigger deploymentTrigger : deploymentTriggersToCopy) {
            // The trigger stores only the process id, so the process is loaded once per trigger.
            ApplicationProcess applicationProcess = getApplicationProcessFactory()
                    .getApplicationProcessForId(deploymentTrigger.getApplicationProcessId());

            // Each copy runs every create check against toEnvironment with the original executing
            // user. The first failure ends the loop, after earlier copies have already been passed
            // to save.
            createDeploymentTrigger(
                    toEnvironment,
                    deploymentTrigger.getComponent(),
                    applicationProcess,
                    deploymentTrigger.getExecutingUser()
            );
        }
    }

    public DeploymentTrigger createDeploymentTrigger(Environment environment,
                                                     Component component,
                                                     ApplicationProcess applicationProcess,
                                                     SecurityUser executingUser) {
        // All permission and duplicate checks run before the application membership test below.
        assertCanCreateDeploymentTrigger(environment);
        assertCanExecuteDeploymentTrigger(executingUser);
        assertDeploymentTriggerIsUnique(environment, component, applicationProcess);

        // if the application process is not mapped to the environment's app or app template, throw
        if ((applicationProcess.getApplicationId() != null
                    && !applicationProcess.getApplicationId().equals(environment.getApplication().getId()))
                || (applicationProcess.getApplicationTemplateId() != null
                    && !applicationProcess.getApplicationTemplateId().equals(environment.getApplication().getApplicationTemplateId()))) {
            // For example, a process with applicationId A fails when the environment's application
            // id is B. A process with a null applicationId and template id T passes when the
            // environment's application template is T. A process with both ids null always passes.
            throw new TranslatableException(
                    "The deployment trigger could not be created because the application process does not belong to this environment's "
                            + "application or application template.");
        }

        DeploymentTrigger result = new DeploymentTrigger(environment, component, applicationProcess, executingUser);

        // The audit entry records the acting user from UserLookup, which can differ from
        // executingUser.
        getSession().save(result);

        getAuditFactory().createAuditEntry(UserLookup.getUser(), "CREATE", "Create Deployment Trigger",
                DeploymentTrigger.class.getSimpleName(), result.getId().toString(), result.getId().toString(), "Success");

        return result;
    }

    /**
     * Shared by single and bulk deletes, so both write the same audit fields.
     */
    private void createAuditEntryForDeletingDeploymentTrigger(DeploymentTrigger deploymentTrigger) {
        getAuditFactory().createAuditEntry(UserLookup.getUser(), "DELETE", "Delete Deployment Trigger",
                DeploymentTrigger.class.getSimpleName(), deploymentTrigger.getId().toString(),
                deploymentTrigger.getId().toString(), "Success");
    }

    public void deleteDeploymentTrigger(UUID deploymentTriggerId) {
        DeploymentTrigger result = _getDeploymentTrigger(deploymentTriggerId);

        assertCanDeleteDeploymentTrigger(result.getEnvironment());
        // The audit entry is written before the delete is issued.
        createAuditEntryForDeletingDeploymentTrigger(result);

        getSession().delete(result);
    }

    public void deleteDeploymentTriggersForEnvironment(List<DeploymentTrigger> deploymentTriggers,
                                                       Environment environment) {
        // An empty list does nothing, not even the permission check.
        if (!deploymentTriggers.isEmpty()) {
            assertCanDeleteDeploymentTrigger(environment);

            List<UUID> ids = deploymentTriggers.stream()
                    .map(DeploymentTrigger::getId)
                    .collect(Collectors.toList());

            String queryStr =
                    "delete from DeploymentTrigger where environment = :environment and id in :ids";
            Query<?> query = getSession().createQuery(queryStr);
            query.setParameter("environment", environment);
            query.setParameterList("ids", ids);
            // A bulk HQL delete runs directly in the database; it does not go through
            // session-managed entities the way session.delete does.
            query.executeUpdate();

            // One audit entry is written per list element, after the bulk delete.
            for (DeploymentTrigger deploymentTrigger : deploymentTriggers) {
                createAuditEntryForDeletingDeploymentTrigger(deploymentTrigger);
            }
        }
    }

    public List<SecurityUser> getUsersThatCanRunDeploymentTriggers(Environment environment) {
        assertCanGetAllUsersThatCanRunDeploymentTriggers(environment);

        // Resolves the action by name, then asks for all users holding that action's id.
        Action action = getActionFactory().getActionByName("Run Deployment Triggers");
        return getUserFactory().getAllUsersWithActions(Collections.singletonList(action.getId()));
    }

    public void assertCanReadDeploymentTrigger(Environment environment) {
        environment.assertRead();
    }

    /**
     * Creation needs read, execute, "Edit Basic Settings" and "Manage Deployment Triggers" on the
     * environment; deletion needs all of these except execute.
     */
    public void assertCanCreateDeploymentTrigger(Environment environment) {
        environment.assertRead();
        environment.assertExecute();
        environment.assertAction("Edit Basic Settings");
        environment.assertAction("Manage Deployment Triggers");
    }

    public void assertDeploymentTriggerIsUnique(Environment environment,
                                                Component component,
                                                ApplicationProcess applicationProcess) {
        // Matches the same environment, process id and component, the same three columns as the
        // table's unique constraint.
        String queryStr = "from DeploymentTrigger where environment = :environment and applicationProcessId = :applicationProcessId and component = :component";
        Query<DeploymentTrigger> query = getSession().createQuery(queryStr, DeploymentTrigger.class);
        query.setParameter("environment", environment);
        query.setParameter("applicationProcessId", applicationProcess.getId());
        query.setParameter("component", component);

        // A non-null result means a trigger for this combination already exists.
        if (query.uniqueResult() != null) {
            throw new TranslatableException(
                    "A deployment trigger could not be created for \"%s\", \"%s\", and \"%s\". This deployment trigger "
                            + "already exists.",
                    environment, component, applicationProcess);
        }
    }

    public void assertCanDeleteDeploymentTrigger(Environment environment) {
        environment.assertRead();
        environment.assertAction("Edit Basic Settings");
        environment.assertAction("Manage Deployment Triggers");
    }

    public void assertCanGetAllUsersThatCanRunDeploymentTriggers(Environment environment) {
        environment.assertRead();
        environment.assertAction("Manage Deployment Triggers");
    }

    public void assertCanExecuteDeploymentTrigger(SecurityUser executingUser) {
        // Checks the user the trigger will run as, not the current caller.
        SecuritySchemaHelper.getInstance().assertAction("Run Deployment Triggers", executingUser);
    }

    private ActionFactory getActionFactory() {
        return actionFactory;
    }

    private ApplicationProcessFactory getApplicationProcessFactory() {
        return applicationProcessFactory;
    }

    private AuditFactory getAuditFactory() {
        return auditFactory;
    }

    private UserFactory getUserFactory() {
        return userFactory;
    }
}
