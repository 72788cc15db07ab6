/*
 * Builds a permissions report for one kind of secured entity. Each row names an entity, and
 * optionally its parent, plus one cell per action of the resource type listing the users and
 * groups that may perform it. run gets entities either from a subclass table filter, when both a
 * servlet request and a UriInfo were set beforehand, or from the subclass's full list. It then
 * resolves permissions through SecurityReportHelper by chaining three maps: resource to team to
 * resource role, resource role to role to action, and team to role to users and groups.
 * getContentRangeString is only filled after a filtered run.
 */
package com.torrotix.ds.subsys.report.domain.security_report;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportResults;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 *  This class is an implementation of AbstractReport to build
 *  a report using data from the security subsystem.
 *
 */
public abstract class AbstractSecurityReport<T extends SecuredAbstractEntity> extends AbstractReport {

    private static final long serialVersionUID = 8944479173476370789L;

    /**
     * Together with uriInfo, this decides where entities come from. Both must be non-null for the
     * filtered path.
     */
    private HttpServletRequest request = null;

    private UriInfo uriInfo = null;

    /**
     * Set only on the filtered path, from the query result, and stays null otherwise.
     */
    private String contentRangeString = null;


    public AbstractSecurityReport(String name, String description, String owner, boolean shared,
                            Map<String,String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public AbstractSecurityReport(UUID id, String name, String description, String owner, Date createdDate,
            boolean shared, boolean system, Map<String, String> props, List<String> hiddenColumns,
            boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
   
    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    public String getContentRangeString() {
        return this.contentRangeString;
    }

    @Override
    public ReportResults run() {

        // Get parent object, object and action name columns to display on report.
        String parentObjectColumnName = this.getParentObjectColumnName();
        //We don't want to add NULL elements to the columns list.
        List<String> columns = new ArrayList<String>();
        // Subclasses return null when their entities have no parent, and then the header starts
        // with the object column.
        if (parentObjectColumnName != null) {
            columns.add(parentObjectColumnName);
        }
        String objectColumnName = this.getObjectColumnName();
        columns.add(objectColumnName);

        SecurityResourceType type = this.getSecurityResourceType();
        // Copying into a HashSet drops duplicate actions, and the header follows the set's
        // iteration order. Row cells are looked up by column name, so they always line up with the
        // header order.
        Set<Action> allActions = new HashSet<Action>(type.getActions());
        for(Action action :  allActions) {
            columns.add(action.getName());
        }
        ReportResults results = new ReportResults(columns);

        // Get objects that have security.
        Collection<T> securedObjects = this.getSecuredEntities();
        Map<String, Map<String, LinkedHashSet<String>>> securityMap = this.getUserActionMap(type, allActions, securedObjects);
        //Build a row for each object
        for (T entity : securedObjects) {
            Map<String, LinkedHashSet<String>> actionUserGroupMap =
                securityMap.get(entity.getSecurityResourceId());
            // An entity with no grants at all gets an empty map. Every action cell is then
            // StringUtils.join(null, ","), which in commons-lang3 yields null.
            if (actionUserGroupMap == null) {
                actionUserGroupMap = Collections.emptyMap();
            }
            String parentObjectName = this.getParentObjectName(entity);
            List<String> result = new ArrayList<String>();
            // If parentObjectName is not null, add it to the results (and start processing
            // columns at index 2.
            int columnsStart = 1;
            // columnsStart skips the name columns already filled, so the following loop touches
            // only the action columns.
            if (parentObjectName != null) {
                result.add(parentObjectName);
                columnsStart = 2;
            }
            // Add the objectName to results.
            result.add(this.getEntityDisplayName(entity));
            // Process each action column
            for(String columnName : columns.subList(columnsStart, columns.size())) {
                // The lookup goes by action name. For example, a column whose grants hold {u1, g1}
                // becomes "u1,g1", in the LinkedHashSet's insertion order.
                String columnValue = StringUtils.join(actionUserGroupMap.get(columnName), ",");
                result.add(columnValue);
            }
            results.addRow(result.toArray(new Object[0]));
        }
        return results;
    }

    protected abstract SecurityResourceType getSecurityResourceType();
    
    protected abstract String getObjectColumnName();
    
    protected abstract String getParentObjectColumnName();

    protected abstract String getParentObjectName(T entity);

    /**
     * This method is used as fallback to the getTableFilter when there
     * is no UriInfo or HttpServletRequest information to validate the list
     * of secured entities for requesting user.
     */
    protected abstract Collection<T> getClassObjectsToGetSecurityFor();

    protected abstract DeployTableFilter<T> getTableFilter(HttpServletRequest request, UriInfo uriInfo);

    protected abstract String getEntityDisplayName(T entity);

    
    /**
     * Produces a map of resource id to action name to users and groups. For each chain from
     * resource to team to resource role to role to action ids, every action in allActions whose id
     * is among those action ids receives all the users and groups the team holds in that role. A
     * missing link is skipped silently: a resource role without a role map, a team without roles,
     * or a role without members.
     */
    private Map<String, Map<String, LinkedHashSet<String>>>
    getUserActionMap(
        SecurityResourceType type,
        Set<Action> allActions,
        Collection<T> securedObjects
    ) {

        Map<String, Map<String, Set<String>>> resource2Team2ResourceRoleMap = null;
        // Without any request context, the map covers every resource of the type, possibly more
        // than securedObjects. Entries for extra resources are built but never read by run.
        if (this.request == null && this.uriInfo == null) {
            // Get resource id to team id to resource role id map for all teams.
            resource2Team2ResourceRoleMap =
                SecurityReportHelper.getInstance().getResource2Team2ResourceRoleMap(type);
        } else {
            // Limits the lookup to the listed entities' resource ids, so the map matches the
            // filtered page. This path is also taken when only one of request and uriInfo is set.
            List<String> secResIds = new ArrayList<String>();
            for (T securedObject : securedObjects) {
                secResIds.add(securedObject.getSecurityResourceId());
            }

            // Get resource id to team id to resource role id map for the secured objects.
            resource2Team2ResourceRoleMap =
                SecurityReportHelper.getInstance().getResource2Team2ResourceRoleMap(
                    secResIds
                );
        }

        // Get the resource role to role to action map for this resource type.
        Map<String, Map<String, Set<String>>> resRole2Role2ActionMap =
            SecurityReportHelper.getInstance().getResourceRole2Role2ActionMap(type);

        // Get team to role to user and group map for all teams.
        Map<String, Map<String, LinkedHashSet<String>>> team2Role2UserGroupMap =
            SecurityReportHelper.getInstance().getTeam2Role2UserGroupMap();

        // This map holds action names to user and group names.  Key is the resource id.
        Map<String, Map<String, LinkedHashSet<String>>> securityMap = new HashMap<String, Map<String, LinkedHashSet<String>>>();

        // Process all entities in resource map.
        for (Map.Entry<String, Map<String, Set<String>>> resTeamEntry : resource2Team2ResourceRoleMap.entrySet()) {
            // Resource id for this entity.
            String resourceId = resTeamEntry.getKey();
            // Team to resource role map for this resource.
            Map<String, Set<String>> team2ResourceRoleMap = resTeamEntry.getValue();
            // Process each team in team2ResourceRoleMap
            for (Map.Entry<String, Set<String>> teamResRoleEntry : team2ResourceRoleMap.entrySet()) {
                // Team id for this entity.
                String teamId = teamResRoleEntry.getKey();
                // ResourceRole ids for this entity.
                Set<String> resRoleIds = teamResRoleEntry.getValue();
                // Process each resource role for this resourceId and teamId.
                for(String resRoleId : resRoleIds) {
                    // Get role to action map for the resource role id.
                    Map<String, Set<String>> role2ActionMap = resRole2Role2ActionMap.get(resRoleId);
                    // A resource role unknown for this resource type grants nothing here.
                    if (role2ActionMap == null) {
                        continue;
                    }
                    for (Map.Entry<String, Set<String>> roleActionEntry : role2ActionMap.entrySet()) {
                        String roleId = roleActionEntry.getKey();
                        Set<String> actionIds = roleActionEntry.getValue();
                        Map<String, LinkedHashSet<String>> role2UserGroupMap = team2Role2UserGroupMap.get(teamId);
                        if (role2UserGroupMap == null) {
                            continue;
                        }
                        LinkedHashSet<String> userGroupSet = role2UserGroupMap.get(roleId);
                        if (userGroupSet == null) {
                            continue;
                        }
                        for(Action action : allActions) {
                            // Example: resource r1, team t1 with resource role rr1, and role x
                            // granting action id a1. If t1's role x holds {u1, g1}, then r1 maps
                            // the name of a1 to {u1, g1}. Another team granting the same action
                            // appends its members after these, and the set drops duplicates.
                            if (actionIds.contains(action.getId())) {  // If our actionIds matches this action. Map to user names and group names.
                                Map<String, LinkedHashSet<String>> innerMap = securityMap.get(resourceId);
                                // The inner map and set are created lazily and written back each
                                // time. The first grant therefore creates the entries, and later
                                // grants extend them.
                                if(innerMap == null) {
                                    innerMap = new HashMap<String, LinkedHashSet<String>>();
                                }
                                LinkedHashSet<String> userGroupList = innerMap.get(action.getName());
                                if(userGroupList == null) {
                                    userGroupList = new LinkedHashSet<String>();
                                }
                                userGroupList.addAll(userGroupSet);
                                innerMap.put(action.getName(), userGroupList);
                                securityMap.put(resourceId, innerMap);
                            }
                        }
                    }
                }
            }
        }
        return securityMap;
    }

    /**
     * Helper method to get secured entities to run report on.
     * 
     * @return Collection of secured entities.
     */
    private Collection<T> getSecuredEntities() {
        // The filtered path depends on setRequest and setUriInfo having been called before run.
        Collection<T> securedObjects;
        
        // If we have an HttpServletRequest and a UriInfo, use it to get
        // a filtered list of entities from the filter.
        if (this.request != null && this.uriInfo != null) {
            // Besides returning the page of entities, this path records the result's content range
            // for getContentRangeString.
            DeployTableFilter<T> filter = this.getTableFilter(this.request, this.uriInfo);
            QueryResult<T> result = filter.getResult();
            this.contentRangeString = result.getContentRangeString();
            securedObjects = result.getResults();
        }
        // Otherwise use list of all secure entities.
        else {
            // The fallback used when no request context is present, and contentRangeString stays
            // unchanged.
            securedObjects = this.getClassObjectsToGetSecurityFor();
        }
        return securedObjects;
    }

}
