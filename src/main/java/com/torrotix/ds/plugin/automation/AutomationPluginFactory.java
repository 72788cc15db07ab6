/*
 * Hibernate-backed queries and creation for automation plugins, their commands and plugin task
 * requests. New plugins and task requests are saved in the current session as soon as they are
 * created. The latest-version lookups treat ghostedDate 0 as a live version and pick the highest
 * pluginVersion, either with a correlated MAX subquery or by sorting in descending order with a
 * single-row limit. Task requests are keyed by dialogue id: they are fetched plainly or with a row
 * lock, found by activity trace id, and removed with a bulk delete. The factory also builds the
 * loader and the migrator used when plugins are installed.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * Hibernate persistence service for creation and query of automation plugins.
 *
 */
public class AutomationPluginFactory extends PluginFactory<AutomationPlugin> {
    private static Logger log = Logger.getLogger(AutomationPluginFactory.class);

    public AutomationPluginFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    @Override
    public Class<AutomationPlugin> getPluginClass() {
        return AutomationPlugin.class;
    }

    @Override
    public AutomationPlugin createPlugin(String id, Long version) {
        AutomationPlugin result = new AutomationPlugin(id, version);
        // Saving right away returns a persistent instance, so commands the loader adds later are
        // cascaded by the plugin's CascadeType.ALL mapping.
        getSession().save(result);

        return result;
    }

    public Command getCommandForId(UUID id) {
        // Session.get returns null when no command has this id.
        return getSession().get(Command.class, id);
    }

    public List<Command> getLatestPluginCommands() {
        // For each pluginId, the correlated subquery keeps only the highest non-ghosted version.
        // For example, with versions 3 ghosted, 5 and 7 live, only the commands of version 7 are
        // returned; if 7 were ghosted, those of version 5 would be returned.
        Query<Command> query = getSession().createQuery(
                "SELECT c FROM Command c WHERE c.automationPlugin.id IN "
                + "(SELECT p.id FROM AutomationPlugin p WHERE p.ghostedDate = 0 and "
                + "p.pluginVersion = (SELECT MAX(p1.pluginVersion) FROM AutomationPlugin p1 "
                + "WHERE p1.pluginId = p.pluginId and p1.ghostedDate = 0))", Command.class);
        return query.list();
    }

    public List<Command> getLatestPluginCommandsWithAutoDiscovery() {
        // The same latest-live-version rule as getLatestPluginCommands, narrowed to commands whose
        // type is AUTO_DISCOVERY.
        Query<Command> query = getSession().createQuery(
                "select c from Command c where c.type = 'AUTO_DISCOVERY' and "
                + "c.automationPlugin.id IN "
                + "(select p.id from AutomationPlugin p where p.ghostedDate = 0 and "
                + "p.pluginVersion = (select max(p1.pluginVersion) from AutomationPlugin p1 "
                + "where p1.pluginId = p.pluginId and p1.ghostedDate = 0))", Command.class);
        return query.list();
    }

    public AutomationPlugin getLatestPluginByNameWithCommand(String pluginName, String commandName) {
        // get all versions of specified automation plugin that have the command
        Criteria criteria = generateCriteria(AutomationPlugin.class);
        criteria.add(pluginNameCriteria(pluginName));
        // createCriteria on commands is an inner join, so only plugin versions that have a command
        // with a matching name count, and the name is compared ignoring case, so "Deploy" matches
        // "deploy".
        Criteria commandCriteria = criteria.createCriteria("commands");
        commandCriteria.add(Restrictions.eq("name", commandName).ignoreCase());

        // sort criteria by descending version so the result is latest first
        criteria.addOrder(org.hibernate.criterion.Order.desc("pluginVersion"));

        // skip ghosted versions and only return the latest version
        criteria.add(Restrictions.eq("ghostedDate", (long)0));
        // With the descending sort, the single-row limit picks the newest live version; for
        // example, versions 2 and 4 live with the command and 6 ghosted give 4. It also keeps
        // uniqueResult from failing when the join yields several rows, and the result is null when
        // nothing matches.
        criteria.setMaxResults(1);

        return (AutomationPlugin)criteria.uniqueResult();
    }

    public AutomationPlugin getLatestPluginByIdWithCommand(String pluginId, String commandName) {
        // get all versions of specified automation plugin that have the command
        Criteria criteria = generateCriteria(AutomationPlugin.class);
        // The same lookup as getLatestPluginByNameWithCommand, but matched on the exact pluginId
        // rather than on the plugin name.
        criteria.add(Restrictions.eq("pluginId", pluginId));
        Criteria commandCriteria = criteria.createCriteria("commands");
        commandCriteria.add(Restrictions.eq("name", commandName).ignoreCase());

        // sort criteria by descending version so the result is latest first
        criteria.addOrder(org.hibernate.criterion.Order.desc("pluginVersion"));

        // skip ghosted versions and only return the latest version
        criteria.add(Restrictions.eq("ghostedDate", (long)0));
        criteria.setMaxResults(1);

        return (AutomationPlugin)criteria.uniqueResult();
    }

    public AutomationPlugin getLatestPluginByName(String pluginName) {
        // get all versions of specified automation plugin
        Criteria criteria = generateCriteria(AutomationPlugin.class);
        criteria.add(pluginNameCriteria(pluginName));

        // sort criteria by descending version so the result is latest first
        criteria.addOrder(org.hibernate.criterion.Order.desc("pluginVersion"));
        // No ghostedDate restriction is applied here, so the newest version is returned whether it
        // is ghosted or not.
        criteria.setMaxResults(1);

        return (AutomationPlugin)criteria.uniqueResult();
    }

    public boolean isCommandOfTypeAvailable(PluginCommandType type) {
        boolean result = false;

        Criteria criteria = generateCriteria(Command.class);
        // The check asks whether any live plugin version has a command of this type, not only the
        // latest version; the single-row limit lets uniqueResult work when many commands match.
        criteria.add(Restrictions.eq("type", type));
        criteria.createAlias("automationPlugin", "plugin");
        criteria.add(Restrictions.eq("plugin.ghostedDate", (long)0));
        criteria.setMaxResults(1);

        if (criteria.uniqueResult() != null) {
            result = true;
        }

        return result;
    }

    public PluginTaskRequest createPluginTaskRequest(Workflow workflow, ExecutionContextState executionContext,
            Continuation successCont, Continuation failureCont, Agent agent) {
        PluginTaskRequest tr = new PluginTaskRequest(workflow, executionContext, successCont, failureCont, agent);
        // The request is saved immediately, so it already has its identifier when it is returned
        // to the execution service.
        getSession().save(tr);

        return tr;
    }

    public PluginTaskRequest getRequestForDialogueId(UUID dialogueId) {
        return getSession().get(PluginTaskRequest.class, dialogueId);
    }

    public PluginTaskRequest getLockedRequestForDialogueId(UUID dialogueId) {
        // LockOptions.UPGRADE takes a pessimistic row lock held until the transaction ends, so
        // concurrent handlers of the same dialogue run one after another.
        return getSession().get(PluginTaskRequest.class, dialogueId, LockOptions.UPGRADE);
    }

    public PluginTaskRequest getRequestForTraceId(UUID traceId) {
        Criteria crit = getSession().createCriteria(PluginTaskRequest.class);
        crit.add(Restrictions.eq("activityTraceId", traceId));
        // Only the first row is returned; no order is set, so if several requests share a trace
        // id, which one comes back is not defined.
        crit.setMaxResults(1);

        return (PluginTaskRequest) crit.uniqueResult();
    }

    public void deletePluginRequestsForDialogue(UUID dialogueId) {
        // A bulk HQL delete runs directly in the database, bypassing cascades and leaving any copy
        // already loaded in the session in place.
        Query<?> query = getSession().createQuery("delete from PluginTaskRequest where dialogueId = :dialogueId");
        query.setParameter("dialogueId", dialogueId);

        int rowsAffected = query.executeUpdate();
        // The warning fires whenever the count is anything other than exactly one.
        if (rowsAffected != 1) {
            log.warn("Tried to delete a plugin task request for dialogueId " + dialogueId + ", but didn't find one.");
        }
    }

    public AutomationPluginLoader createAutomationPluginLoader(File pluginFile) throws Exception {
        // The loader turns the path into its canonical file, so an IOException from that step
        // propagates out as well.
        return new AutomationPluginLoader(pluginFile);
    }

    public AutomationPluginMigrator createMigrator(AutomationPlugin newPlugin) {
        return  new AutomationPluginMigrator(newPlugin);
    }
}
