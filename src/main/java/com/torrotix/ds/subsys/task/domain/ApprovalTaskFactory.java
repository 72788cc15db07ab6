/*
 * Builds a JSON summary of approval tasks, either all of them or only those started or ended after
 * a given timestamp. The tasks are loaded through a Hibernate Criteria query, then three native
 * SQL queries, each run in pages of 500 task ids, gather per-task details, application process
 * names and team/role assignments. Results are merged in memory in maps keyed by the task id
 * string, and one JSON object per task is emitted with requester, application, environment,
 * process, role and teams. The process-name query only adds to detail entries already made by the
 * detail query, so it must run after it.
 */
package com.torrotix.ds.subsys.task.domain;

import com.google.common.collect.Lists;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * Uses the session inherited from DatabaseFactory for both the Criteria and the native queries.
 */
public class ApprovalTaskFactory extends DatabaseFactory {

    private static final Logger log = Logger.getLogger(ApprovalTaskFactory.class);
    
    public ApprovalTaskFactory(
            SecurityResourceFactory securityResourceFactory, 
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }
    
    /**
     * A null bound returns every approval task; otherwise a task matches when it started or ended
     * strictly after the bound, e.g. bound 1000 keeps a task started at 900 and ended at 1100, but
     * drops one started at 900 with no end date.
     */
    public List<ApprovalTask> getApprovalTasks(Long modifiedAfter) {
        Criteria criteria = getSession().createCriteria(ApprovalTask.class);
        if (modifiedAfter != null) {
            criteria.add(Restrictions.disjunction()
                    .add(Restrictions.gt("dateStarted", modifiedAfter))
                    .add(Restrictions.gt("dateEnded", modifiedAfter)));
        }
        return criteria.list();
    }
    
    public JSONArray getDetailedApprovalTasks(Long modifiedAfter) throws JSONException {
        List<ApprovalTask> tasks = getApprovalTasks(modifiedAfter);
        // Returning early skips all three native queries when nothing matches.
        if (tasks.isEmpty()) {
            return new JSONArray();
        }
        if (log.isTraceEnabled()) {
            log.trace("Getting these approvals: " + tasks);
        }
        log.trace("About to get taskTeamsMap");
        // Both maps are keyed by the task id as a string, matching the lookups in the loop below.
        Map<String, List<TeamRoleObject>> taskTeamsMap = getTaskTeams(tasks);
        log.trace("About to get taskDetailMap");
        Map<String, TaskDetail> taskDetailMap = getTaskDetails(tasks);
        JSONArray result = new JSONArray();
        log.trace("Iterating through tasks");
        for (Task item : tasks) {
            JSONObject obj = new JSONObject();
            TaskDetail detail = taskDetailMap.get(item.getId().toString());
            if (log.isTraceEnabled()) {
                log.trace("Detail is obtained for task " + item.getId().toString());
                log.trace(detail);
            }
            obj.put("id", item.getId());
            obj.put("name", item.getName());
            obj.put("commentRequired", item.isCommentRequired());
            obj.put("commentPrompt", item.getCommentPrompt());
            obj.put("status", item.getStatus().toString());
            obj.put("requestedDate", detail.getSubmittedDate());
            obj.put("scheduledDate", detail.getScheduledDate());
            // Requester fields come from the user who started the approval and are nested under
            // "requestor".
            JSONObject requesterObj = new JSONObject();
            requesterObj.put("name", detail.getrequesterName());
            requesterObj.put("email", detail.getrequesterEmail());
            requesterObj.put("displayName", detail.getRequesterActualName());
            obj.put("applicationName", detail.getAppName());
            obj.put("environmentName", detail.getEnvName());
            obj.put("processName", detail.getAppProcName());
            obj.put("requestor", requesterObj);
            
            List<TeamRoleObject> taskTeamRoles = taskTeamsMap.get(item.getId().toString());
            JSONArray teamsArray = new JSONArray();
            // The role is taken from the first team/role row only, while every row adds a team, so
            // a task whose rows carry different roles reports just one; with no rows, "role" is
            // omitted and "teams" is an empty array.
            if (taskTeamRoles != null && taskTeamRoles.size() > 0) {
                JSONObject roleObj = new JSONObject();
                roleObj.put("id", taskTeamRoles.get(0).getRoleId());
                roleObj.put("name", taskTeamRoles.get(0).getRoleName());
                obj.put("role", roleObj);
                for (TeamRoleObject taskTeamRole : taskTeamRoles) {
                    JSONObject teamObj = new JSONObject();
                    teamObj.put("id", taskTeamRole.getTeamId());
                    teamObj.put("name", taskTeamRole.getTeamName());
                    teamsArray.put(teamObj);
                }
            }
            obj.put("teams", teamsArray);
            result.put(obj);
        }

        return result;
    }


    /**
     * Builds one TaskDetail per task id from a left-joined query, then adds process names to those
     * entries.
     */
    private Map<String,TaskDetail> getTaskDetails(List<ApprovalTask> tasks) {
        Map<String,TaskDetail> result = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (Task task : tasks) {
            ids.add(task.getId().toString());
        }
        if (log.isTraceEnabled()) {
            log.trace("List of Ids: " + ids);
        }
        if (ids.size() > 0) {
            // Every join is a left join, so a task lacking an approval, application request,
            // calendar entry or starter still yields a row with nulls in those columns; if several
            // application requests match one task, several rows come back and the last one
            // processed is kept in the map.
            NativeQuery<Object[]> query = getSession().createNativeQuery(
                    "select tt.id as taskId, " +
                    "rapr.submitted_time as submittedDate, " +
                    "ce.scheduled_date as scheduledDate, " +
                    "su.email as userEmail, " +
                    "su.name as userName, " +
                    "su.actual_name as actualName, " +
                    "da.name as appName, " +
                    "de.name as envName " +
                    "from {h-schema}tsk_task tt " +
                    " left join {h-schema}tsk_approval_to_task tatt on tatt.task_id = tt.id " +
                    "left join {h-schema}tsk_approval ta on ta.id = tatt.approval_id " +
                    "left join {h-schema}rt_app_process_request rapr on rapr.approval_id = ta.id " +
                    "left join {h-schema}ds_application da on da.id = rapr.application_id " +
                    "left join {h-schema}ds_environment de on de.id = rapr.environment_id " +
                    "left join {h-schema}cal_entry ce on ce.id = rapr.calendar_entry_id " +
                    "left join {h-schema}sec_user su on su.id = ta.started_by_user_id " +
                    "where tt.id in (:taskIds)"
                    );
            // The Object[] positions read below follow this registration order: 0 task id, 1
            // submitted, 2 scheduled, 3 email, 4 user name, 5 actual name, 6 application, 7
            // environment.
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("submittedDate", StandardBasicTypes.LONG);
            query.addScalar("scheduledDate", StandardBasicTypes.LONG);
            query.addScalar("userEmail", StandardBasicTypes.STRING);
            query.addScalar("userName", StandardBasicTypes.STRING);
            query.addScalar("actualName", StandardBasicTypes.STRING);
            query.addScalar("appName", StandardBasicTypes.STRING);
            query.addScalar("envName", StandardBasicTypes.STRING);
            
            List<Object[]> queryResult = new LinkedList<>();
            // The same query is re-bound for each page of at most 500 ids, e.g. 1,200 ids run as
            // pages of 500, 500 and 200, and all rows are collected before any are mapped.
            for (List<String> page : Lists.partition(ids, ServerConstants.MAX_LIST_QUERY)) {
                query.setParameterList("taskIds", page);
                if (log.isTraceEnabled()) {
                    log.trace("About to run query to get details of the following tasks: " + page);
                }
                List<Object[]> tempValue = query.list();
                if (log.isTraceEnabled()) {
                    log.trace("Number of detail rows: " + tempValue.size());
                }
                queryResult.addAll(tempValue);
                if (log.isTraceEnabled()) {
                    log.trace("Number of rows in queryResult: " + queryResult.size());
                }
                
            }

            for (Object[] row : queryResult) {
                String id = row[0].toString();
                Long submittedDate = null;
                // Nullable columns are checked before conversion; the date values are read back
                // through their string form into Long.
                if (row[1] != null) {
                    submittedDate = Long.parseLong(row[1].toString());
                }
                Long scheduledDate = null;
                if (row[2] != null) {
                    scheduledDate = Long.parseLong(row[2].toString());
                }
                String requesterEmail = null;
                if (row[3] != null) {
                    requesterEmail = row[3].toString();
                }
                String requesterName = row[4] == null ? null : row[4].toString();
                String requesterActualName = null;
                if (row[5] != null) {
                    requesterActualName = row[5].toString();
                }
                String appName = null;
                if (row[6] != null) {
                    appName = row[6].toString();
                }
                String envName = null;
                if (row[7] != null) {
                    envName = row[7].toString();
                }
                TaskDetail value = new TaskDetail(
                        submittedDate, 
                        scheduledDate, 
                        requesterEmail, 
                        requesterName, 
                        requesterActualName,
                        appName,
                        envName);
                result.put(id, value);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("About to inject process name for result: " + result);
        }

        // Called even when there are no ids; injectProcessName then does nothing.
        injectProcessName(ids, result);

        if (log.isTraceEnabled()) {
            log.trace("About to return result: " + result);
        }


        return result;
    }
    
    /**
     * Adds the application process name to existing detail entries; tasks with no matching row
     * keep a null process name.
     */
    private void injectProcessName(List<String> taskIds, Map<String, TaskDetail> taskMap) {
        if (taskIds.size() > 0) {
            List<Object[]> queryResult = new LinkedList<>();
            // These are inner joins, so a row appears only for tasks linked through an approval to
            // an application request whose property sheet holds an 'applicationProcess.name'
            // value.
            NativeQuery<Object[]> query = getSession().createNativeQuery(
                    "select tt.id as taskId, ppv.value as procName from {h-schema}tsk_task tt " +
                    "join {h-schema}tsk_approval_to_task tatt on tatt.task_id = tt.id " +
                    "join {h-schema}rt_app_process_request rapr on tatt.approval_id = rapr.approval_id " +
                    "join {h-schema}rt_property_context rpc on rpc.id = rapr.property_context_id " +
                    "join {h-schema}ps_prop_sheet pps on rpc.prop_sheet_id = pps.id " +
                    "join {h-schema}ps_prop_value ppv on ppv.prop_sheet_id = pps.id " +
                    "where tt.id in (:taskIds) AND ppv.name = 'applicationProcess.name'"
                    );
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("procName", StandardBasicTypes.STRING);
            // Paged the same way as the detail query, at most 500 ids per run.
            for (List<String> page : Lists.partition(taskIds, ServerConstants.MAX_LIST_QUERY)) {
                query.setParameterList("taskIds", page);
                queryResult.addAll(query.list());
            }
            for (Object[] row : queryResult) {
                // A null value is skipped, leaving any name already set for that task unchanged.
                if (row[1] == null) {
                    continue;
                }
                String taskId = row[0].toString();
                String appProcName = row[1].toString();
                // Rows for ids without a detail entry are ignored rather than creating one; when
                // several rows share an id, the last one sets the name.
                if (taskMap.containsKey(taskId) && taskMap.get(taskId) != null) {
                    taskMap.get(taskId).setAppProcName(appProcName);
                }
            }
        }
    }
    
    /**
     * Returns, per task id, every team and role pair linked to the task through its resource-role
     * mappings; tasks with none get no key at all.
     */
    private Map<String, List<TeamRoleObject>> getTaskTeams(List<ApprovalTask> tasks) {
        Map<String, List<TeamRoleObject>> result = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (Task task : tasks) {
            ids.add(task.getId().toString());
        }
        if (ids.size() > 0) {
            List<Object[]> queryResult = new LinkedList<>();
            // Inner joins drop mappings whose resource has no team or whose role row is missing;
            // one task can produce many rows, one per team and role combination.
            NativeQuery<Object[]> query = getSession().createNativeQuery(
                    "select tt.id as taskId, sts.id as teamId, sts.name as teamName, sr.id as roleId, sr.name as roleName from {h-schema}tsk_task tt " +
                    "join {h-schema}tsk_task_resource_role_map ttrrm on tt.id = ttrrm.task_id " +
                    "join {h-schema}sec_resource_for_team srft on srft.sec_resource_id = ttrrm.sec_resource_id " +
                    "join {h-schema}sec_team_space sts on sts.id = srft.sec_team_space_id " +
                    "join {h-schema}sec_role sr on sr.id = ttrrm.sec_role_id " +
                    "where tt.id in (:taskIds)"
                    );
            query.addScalar("taskId", StandardBasicTypes.STRING);
            query.addScalar("teamId", StandardBasicTypes.STRING);
            query.addScalar("teamName", StandardBasicTypes.STRING);
            query.addScalar("roleId", StandardBasicTypes.STRING);
            query.addScalar("roleName", StandardBasicTypes.STRING);
            for (List<String> page : Lists.partition(ids, ServerConstants.MAX_LIST_QUERY)) {
                query.setParameterList("taskIds", page);
                queryResult.addAll(query.list());
            }
            
            // computeIfAbsent creates a task's list on its first row, so pairs stay in the order
            // the query returned them.
            for (Object[] row : queryResult) {
                String id = row[0].toString();
                String teamId = row[1].toString();
                String teamName = row[2].toString();
                String roleId = row[3].toString();
                String roleName = row[4].toString();
                TeamRoleObject value = new TeamRoleObject(teamId, teamName, roleId, roleName);
                result.computeIfAbsent(id, k -> new ArrayList<>()).add(value);
            }
        }

        return result;
    }
    
    /**
     * One team/role pair for a task; all fields are final.
     */
    private class TeamRoleObject {
        private final String teamId;
        private final String teamName;
        private final String roleId;
        private final String roleName;

        public TeamRoleObject(String teamId, String teamName, String roleId, String roleName) {
            this.teamId = teamId;
            this.teamName = teamName;
            this.roleId = roleId;
            this.roleName = roleName;
        }

        public String getTeamId() {
            return teamId;
        }

        public String getTeamName() {
            return teamName;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    /**
     * Per-task values from the detail query; fields filled from left-joined columns may be null.
     */
    private class TaskDetail {
        private final Long submittedDate;
        private final Long scheduledDate;
        private final String requesterEmail;
        private final String requesterName;
        private final String requesterActualName;
        private final String appName;
        private final String envName;
        /**
         * Not final because it is set after construction by injectProcessName; it stays null when
         * no process name row exists.
         */
        private String appProcName;
        
        
        public TaskDetail(
                Long submittedDate, 
                Long scheduledDate,
                String requesterEmail,
                String requesterName, 
                String requesterActualName,
                String appName, 
                String envName) {
            this.submittedDate = submittedDate;
            this.scheduledDate = scheduledDate;
            this.requesterEmail = requesterEmail;
            this.requesterName = requesterName;
            this.requesterActualName = requesterActualName;
            this.appName = appName;
            this.envName = envName;
        }

        public Long getSubmittedDate() {
            return submittedDate;
        }

        public Long getScheduledDate() {
            return scheduledDate;
        }


        public String getrequesterEmail() {
            return requesterEmail;
        }

        public String getrequesterName() {
            return requesterName;
        }        
        
        public String getRequesterActualName() {
            return requesterActualName;
        }

        public String getAppName() {
            return appName;
        }

        public String getEnvName() {
            return envName;
        }
        
        public String getAppProcName() {
            return appProcName;
        }

        public void setAppProcName(String appProcName) {
            this.appProcName = appProcName;
        }
        
        
    }
}
