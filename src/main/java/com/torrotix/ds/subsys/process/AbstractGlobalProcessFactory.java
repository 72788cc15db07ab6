/*
 * Manages secured, globally scoped processes, each stored under getVCPath() at the path
 * "<VCPath>/<id>". Subclasses supply the entity class, the security resource type name, the create
 * permission and the constructor. createProcess and copyProcess build and save new processes. The
 * getProcess overloads restore processes by handle, id, version or name. Name lookups switch to
 * the system user, so a name is unique across all processes, including those the caller cannot
 * read. The remaining methods run HQL over ProcessPluginUsageMetadata to page, count and delete
 * usage rows and to map them back to processes.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.query.Query;

public abstract class AbstractGlobalProcessFactory<T extends SecuredPersistentProcess>
        extends AbstractProcessVCFactory
        implements SecurableFactory {

    /**
     * Escapes LIKE patterns in createQueryWithParams and supplies the matching escape clause in
     * generateBasePluginUsageQuery; the two must come from the same helper.
     */
    protected DatabaseUtil databaseUtil = new DatabaseUtil();

    abstract Class<T> getEntityClass();

    abstract String resourceTypeName();

    abstract String getCreatePermission();

    abstract T newProcess(String resourceId);

    protected AbstractGlobalProcessFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Order matters here. The create permission is asserted on the new, unsaved process, which is
     * bound to the resource id. The name is then validated, the name and persistence path are set,
     * and only then is the process saved.
     */
    public T createProcess(String name, SecurityResource resource) {
        String resIdString = resource.getId();
        T result = newProcess(resIdString);
        result.assertAction(getCreatePermission());

        // The new process is not yet saved, so any process found with this name is a different
        // one, and the call throws.
        validateProcessName(name, result);

        // restoreName is used instead of setName, so the base control-character check in setName
        // does not run here.
        result.restoreName(name);

        // getProcess(UUID) rebuilds this same "<VCPath>/<id>" form, so the path must be set before
        // saveOrUpdate for the process to be found again.
        result.getPersistenceData().setPath(String.format("%s/%s", getVCPath(), result.getId()));

        getSession().saveOrUpdate(result);

        return result;
    }

    /**
     * Builds a saved process under the new name and resource through createProcess. It then gives
     * that process the source's root activity and every property definition and value from the
     * source.
     */
    public T copyProcess(String name, SecuredPersistentProcess copy, SecurityResource resource) {
        T result = createProcess(name, resource);

        result.getActivityGraph().setRootActivity(copy.getActivityGraph().getRootActivity());

        PropSheetDef propSheetDef = result.getPropSheetDef();
        PropSheetDef copyPropSheetDef = copy.getPropSheetDef();
        for (PropDef propDef : copyPropSheetDef.getPropDefList()) {
            // Each definition is rebuilt with the target sheet passed in before it is added, so it
            // is attached to the new process's sheet.
            PropDef propDefCopy = new PropDef(propSheetDef, propDef);
            propSheetDef.addPropDef(propDefCopy);
        }

        PropSheet propSheet = result.getPropSheet();
        PropSheet copyPropSheet = copy.getPropSheet();
        for (PropValue propValue : copyPropSheet.getPropValueList()) {
            PropValue propValueCopy = new PropValue(propValue);
            propSheet.addPropValue(propValueCopy);
        }

        return result;
    }

    /**
     * Restores everything under the VC path and keeps only the processes for which hasRead is true
     * for the current user. It then sorts them by name through compareTo. When getProcess(String)
     * runs as the system user, this list covers every process.
     */
    public List<T> getAllProcesses() {
        List<T> result = getSession().restoreAllInPath(getEntityClass(), getVCPath());
        List<T> finalResult = new ArrayList<>();
        for (T process : result) {
            if (process.hasRead()) {
                finalResult.add(process);
            }
        }
        Collections.sort(finalResult);
        return finalResult;
    }

    @Override
    protected PersistentProcess getPersistentProcessForId(UUID id) {
        return getProcess(id);
    }

    public T getProcess(Handle handle) {
        return (T) getSession().restore(handle);
    }

    public T getProcess(UUID id) {
        // Uses a version of -1. The two-argument overload passes the caller's version instead and
        // builds the same path.
        return getProcess(new Handle(String.format("%s/%s", getVCPath(), id), Integer.valueOf(-1)));
    }

    public T getProcess(UUID id, Integer version) {
        return getProcess(new Handle(String.format("%s/%s", getVCPath(), id), version));
    }

    public T getProcessByNameWithMetadata(String name) {
        RecordMetadataCondition nameCondition = new RecordMetadataCondition(
                                        ProcessMetadataGenerator.class,
                                        "name",
                                        name,
                                        RecordMetadataCondition.MetadataComparison.EQ);
        // Looks for an exact (EQ) match on the name metadata among records whose path matches
        // "<VCPath>/%", and returns the latest one. No read permission is asserted in this method.
        return (T) getSession().getLatestPersistentWithAllMetadataInPath(getVCPath() + "/%", true, nameCondition);
    }

    public T getProcess(String name) {
        T result = null;
        SecurityUser user = UserLookup.getUser();
        // Switches to the system user so that the hasRead filter in getAllProcesses lets every
        // process through. The finally block restores the caller even if the scan throws.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            for (T process : getAllProcesses()) {
                // Takes the first case-insensitive match in sorted order. For example, "deploy"
                // finds a process named "Deploy".
                if (process.getName().equalsIgnoreCase(name)) {
                    result = process;
                    break;
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        if (result != null) {
            // Read permission is asserted for the original caller only on the process that was
            // found; when no name matches, null is returned without any check.
            result.assertRead();
        }

        return result;
    }

    public void validateProcessName(String name, SecuredPersistentProcess processToTest) {
        SecuredPersistentProcess existingNamedProcess = null;
        SecurityUser user = UserLookup.getUser();
        // Runs as the system user, so processes hidden from the caller still count as conflicts.
        // getProcess switches users again and restores the system user on exit, and this finally
        // block then restores the caller.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            existingNamedProcess = getProcess(name);
        }
        finally {
            UserLookup.setUser(user);
        }

        // A match that equals processToTest is the process itself. So renaming "Deploy" to
        // "deploy" finds itself and passes, while any other holder of the name throws.
        if ((existingNamedProcess != null) && !ObjectUtils.equals(existingNamedProcess, processToTest)) {
            throw new TranslatableException("An existing process already uses the process name: %s", name);
        }
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Security mapping is delegated to the version-control retrievers, keyed by this factory's
        // resourceTypeName().
        return new VCMappedSecurityResourceRetriever(resourceTypeName())
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,
                                                               ResourceRoleParam role,
                                                               String nameFilterString) {
        return new VCUnmappedSecurityResourceRetriever(resourceTypeName())
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    public List<ProcessPluginUsageMetadata> getProcessPluginUsageMetadata(AutomationPlugin plugin,
                                                                         int page,
                                                                         int pagesize,
                                                                         String componentName,
                                                                         String processName,
                                                                         String stepName) {
        String queryString = generateBasePluginUsageQuery(componentName, processName, stepName, false);
        // The ordering is appended only to the listing query; the count query in
        // getProcessPluginUsageMetadataTotalRecords must stay unordered.
        queryString = queryString + " order by comp.name, ppum.componentTemplateName, ppum.processName, command.name asc";

        Query<ProcessPluginUsageMetadata> query = createQueryWithParams(
            plugin, componentName, processName, stepName, queryString, ProcessPluginUsageMetadata.class);

        query.setMaxResults(pagesize);
        // Pages are numbered from 1. With a pagesize of 20, page 1 starts at row 0 and page 3
        // starts at row 40.
        query.setFirstResult(pagesize * (page - 1));
        return query.list();
    }

    public Long getProcessPluginUsageMetadataTotalRecords(AutomationPlugin plugin,
                                                         String componentName,
                                                         String processName,
                                                         String stepName) {
        // Uses the same where clause with count(ppum), so the total matches the filtered list that
        // the paged method returns.
        String queryString = generateBasePluginUsageQuery(componentName, processName, stepName, true);

        Query<Long> query = createQueryWithParams(
            plugin, componentName, processName, stepName, queryString, Long.class);

        return query.uniqueResult();
    }

    /**
     * Binds parameters to match generateBasePluginUsageQuery. Each filter is bound only when it is
     * non-null, which is exactly when its placeholder is in the query text; the two methods must
     * test the same nulls. Each filter value is LIKE-escaped and wrapped in "%…%" for a contains
     * match. For example, "web" becomes "%web%".
     */
    private <E> Query<E> createQueryWithParams(AutomationPlugin plugin,
                                                    String componentName,
                                                    String processName,
                                                    String stepName,
                                                    String queryString,
                                                    Class<E> type) {

        Query<E> query = UDTxManagerLookup.get().getSession().createQuery(
            queryString, type);

        query.setParameter("plugin", plugin.getPluginId());

        if (componentName != null) {
            query.setParameter("componentName", "%" + databaseUtil.escapeLikeExpression(componentName) + "%");
        }

        if (processName != null) {
            query.setParameter("processName", "%" + databaseUtil.escapeLikeExpression(processName) + "%");
        }

        if (stepName != null) {
            query.setParameter("stepName", "%" + databaseUtil.escapeLikeExpression(stepName) + "%");
        }
        return query;
    }

    public void deleteUnwantedPluginProcessUsageMetadata(UUID processId) {
        String queryString =
            "delete from ProcessPluginUsageMetadata where     processId = :processId";

        // Runs against the transaction manager's Hibernate session rather than the VC session. It
        // removes every usage row for the process id.
        Query<?> query = UDTxManagerLookup.get().getSession().createQuery(queryString);
        query.setParameter("processId", processId);
        query.executeUpdate();
    }

    public List<SecuredPersistentProcess> getProcessesUsingPlugin(AutomationPlugin plugin) {
        List<SecuredPersistentProcess> result = new ArrayList<>();
        // Selects the version-control records that have a GENERIC usage row whose command belongs
        // to the plugin. Each record is then turned back into a process through the VC session,
        // and the cast assumes each one is a secured process.
        Query<PersistentRecord> query = UDTxManagerLookup.get().getSession()
            .createQuery(
                "from     PersistentRecord record "
                  + "where record.id in ("
                  + "     select distinct ppum.record.id"
                  + "     from ProcessPluginUsageMetadata ppum"
                  + "     where         ppum.command.automationPlugin.pluginId = :pluginId"
                  + "         and ppum.type = 'GENERIC'"
                  + ")",
                PersistentRecord.class);
        query.setParameter("pluginId", plugin.getPluginId());
        List<PersistentRecord> records = query.list();
        for (PersistentRecord record : records) {
            SecuredPersistentProcess process = (SecuredPersistentProcess) getSession().getPersistentForRecord(record);
            result.add(process);
        }

        return result;
    }

    abstract String getVCPath();

    /**
     * Builds the HQL in pieces. The select is either count(ppum) or ppum, followed by left joins
     * to the component and the command, and the plugin id filter is always present. Each optional
     * filter adds a LIKE clause with the escape clause. The component filter is wrapped in
     * parentheses so that its OR, which matches the component name or the template name, stays
     * inside the AND chain. For example, with only stepName set, the query ends in "where
     * command.automationPlugin.pluginId = :plugin and command.name like :stepName" followed by the
     * escape clause.
     */
    private String generateBasePluginUsageQuery(String componentName,
                                                String processName,
                                                String stepName,
                                                boolean getCount) {
        String queryString = "";
        if (getCount) {
            queryString = " select    count(ppum)";
        }
        else {
            queryString = " select   ppum";
        }

        queryString = queryString
            + " from   ProcessPluginUsageMetadata ppum"
            + "   left join ppum.component as comp"
            + "   left join ppum.command as command "
            + "where command.automationPlugin.pluginId = :plugin";

        if (componentName != null) {
            queryString = queryString + " and (comp.name like :componentName"
                + databaseUtil.getLikeEscapeClause()
                + "    or ppum.componentTemplateName like :componentName"
                + databaseUtil.getLikeEscapeClause() + ")";
        }

        if (processName != null) {
            queryString = queryString + " and ppum.processName like :processName"
                + databaseUtil.getLikeEscapeClause();
        }

        if (stepName != null) {
            queryString = queryString + " and command.name like :stepName"
                + databaseUtil.getLikeEscapeClause();
        }

        return queryString;
    }
}
