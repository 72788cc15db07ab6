/*
 * Looks up, lists and creates deployment runtime records through the Hibernate session it
 * inherits: component, application, generic and deployment process requests, plus property
 * contexts. Single-entity lookups go through the inherited id helpers and turn an
 * IllegalArgumentException into null, and the secured variants also call assertRead on what they
 * find. Calendar and reporting views use native SQL built by hand, where the order of the
 * registered scalars fixes the index of each column in the returned Object[] rows. Large id
 * collections are queried in chunks of at most 500. Creating a component request builds an
 * optional approval and a calendar entry already marked fired, then hands everything to the
 * injected generator. Named SQL files are loaded once from the class path into a shared cache.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ReportingApplicationProcessRequest;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TrueFalseType;
import org.hibernate.type.UUIDCharType;
import org.hibernate.type.YesNoType;

/**
 * Extends DatabaseFactory, whose getSession, getEntityForId and related helpers carry every query
 * and save here; the security and team factories are only passed up to it.
 */
public class DeployRuntimeFactory extends DatabaseFactory {

    /**
     * Column list of the deployment report; each alias must match a scalar registered in
     * addScalarsForApplicationProcessRequests, in the same order. distinct collapses the repeated
     * rows that the optional component, version and plugin joins produce when one request has
     * several matches.
     */
    private static final String SELECT_REPORTING_APPLICATION_PROCESS_REQUESTS =
        "select distinct "
        + "    apr.id requestId, "
        + "    apr.user_id userId, "
        + "    cal.scheduled_date scheduledTime, "
        + "    apr.environment_id envId, "
        + "    apr.trace_id traceId, "
        + "    app.id appId, "
        + "    app.name appName, "
        + "    env.name envName, "
        + "    env.sec_resource_id envResourceId, "
        + "    su.name userName, "
        + "    su.actual_name actualName, "
        + "    ta.failed approvalFailed, "
        + "    apr.result result, "
        + "    wfm.status status, "
        + "    wfm.start_time startedTime, "
        + "    wfm.end_time endedTime ";
    /**
     * Core joins shared by every report query. Approval and workflow metadata are outer joins, so
     * a request with no approval or no workflow row can still be selected, with null
     * approvalFailed, status and times.
     */
    private static final String FROM_NECESSARY_TABLES =
        "from "
        + "    {h-schema}rt_app_process_request apr "
        + "    join {h-schema}ds_application app on app.id = apr.application_id "
        + "    join {h-schema}ds_environment env on env.id = apr.environment_id "
        + "    join {h-schema}sec_user su on su.id = apr.user_id "
        + "    join {h-schema}cal_entry cal on cal.id = apr.calendar_entry_id "
        + "    left outer join {h-schema}tsk_approval ta on ta.id = apr.approval_id "
        + "    left outer join {h-schema}wf_workflow_metadata wfm on wfm.workflow_trace_id = apr.trace_id ";
    /**
     * Used instead of JOIN_COMPONENT_TABLE when a version id is given; it reaches versions through
     * the request-to-version link table rather than through component requests.
     */
    private static final String JOIN_COMPONENT_VERSION_TABLES =
        "    join {h-schema}rt_app_proc_req_to_version reqToVer on apr.id = reqToVer.app_process_request_id "
        + "    join {h-schema}ds_version ver on ver.id = reqToVer.version_id ";
    /**
     * Joins the component requests of each application request so the component filter can be
     * applied.
     */
    private static final String JOIN_COMPONENT_TABLE =
        "    join {h-schema}rt_comp_process_request cpr on apr.id = cpr.parent_request_id ";
    /**
     * Keeps only requests that have a plugin association row, which the plugin filter then narrows
     * to one name.
     */
    private static final String JOIN_PLUGIN_TABLE =
        "    join {h-schema}rp_app_req_plugin rp on rp.app_request_id = apr.id ";

    /**
     * Both bounds are exclusive. The condition is on the outer-joined workflow metadata, so a
     * request with a null start_time (not started) never matches this form.
     */
    private static final String WHERE_START_TIME_IN =
        "where "
        + "    wfm.start_time > :startTime "
        + "    and wfm.start_time < :endTime ";

    /**
     * Matches a request by its workflow start time or, when it has not started, by its calendar
     * scheduled date. For example, a request scheduled inside the window with no start time is
     * included, but one that started outside the window is not, even if it was scheduled inside
     * it.
     */
    private static final String WHERE_START_TIME_OR_SCHEDULED_TIME_IN =
        "where "
        + "    ((wfm.start_time is NULL "
        + "    and cal.scheduled_date > :startTime "
        + "    and cal.scheduled_date < :endTime) "
        + "    or (wfm.start_time > :startTime "
        + "    and wfm.start_time < :endTime)) ";

    /**
     * Bound per execution to a list of at most 500 id strings by the chunking in
     * getReportingApplicationProcessRequests.
     */
    private static final String AND_APPLICATION_IN =
        "    and apr.application_id in (:applicationIds) ";

    private static final String AND_COMPONENT_IS =
        "    and cpr.component_id = :componentId ";

    private static final String AND_VERSION_IS =
        "    and ver.id = :versionId ";

    private static final String AND_PLUGIN_IS =
        "    and rp.plugin_name = :pluginName ";

    /**
     * Caches SQL text by its short name and is filled lazily by getQueryText. The concurrent map
     * lets parallel callers read and insert without locking.
     */
    private final Map<String, String> queryCache = new ConcurrentHashMap<>();
    /**
     * A supplier, resolved on each use in getCalendarFactory, so the calendar factory is fetched
     * when needed rather than fixed at construction.
     */
    private final Supplier<CalendarFactory> calendarFactory;
    private final ComponentProcessRequest.Generator cprGenerator;
    private final ComponentProcessRequestSpecHelperFactory specHelperFact;
    private final TaskFactory taskFactory;

    /**
     * Four collaborators are checked with requireNonNull, so a missing one fails with
     * NullPointerException at construction rather than on first use.
     */
    public DeployRuntimeFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            Supplier<CalendarFactory> calendarFactory,
            ComponentProcessRequest.Generator cprGenerator,
            TaskFactory taskFactory,
            ComponentProcessRequestSpecHelperFactory specHelperFact) {
        super(securityResourceFactory, teamFactory);
        this.calendarFactory = Objects.requireNonNull(calendarFactory);
        this.taskFactory = Objects.requireNonNull(taskFactory);
        this.specHelperFact = Objects.requireNonNull(specHelperFact);
        this.cprGenerator = Objects.requireNonNull(cprGenerator);
    }

    // process request

    public ComponentProcessRequest getComponentProcessRequestWithoutSecurity(UUID id) {
        // Looks up the request without a permission check; an id that the base helper rejects with
        // IllegalArgumentException yields null instead of an exception.
        ComponentProcessRequest result;
        try {
            result = getEntityForIdWithoutSecurity(ComponentProcessRequest.class, id,
                    "ComponentProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        return result;
    }

    /**
     * Same lookup through the secured helper. A found request then gets assertRead, which enforces
     * read permission on it, while a missing one returns null with no check.
     */
    public ComponentProcessRequest getComponentProcessRequest(UUID id) {
        ComponentProcessRequest result;
        try {
            result = getEntityForId(ComponentProcessRequest.class, id,
                    "ComponentProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }

        if (result != null) {
            result.assertRead();
        }
        return result;
    }

    /**
     * Defaults to top-level requests only, leaving out component requests that belong to an
     * application process request.
     */
    public List<CalendarViewCompRequest> getCalendarViewCompRequests(Long startTime,
            Long endTime, Calendar calendar) {
        return getCalendarViewCompRequests(startTime, endTime, calendar, false);
    }

    /**
     * Native SQL over calendar entries joined to component requests. The outer joins keep a
     * request whose application, version, resource, approval or user is absent, with nulls in
     * those columns. includeAllComponentRequests is unboxed, so it must not be null; a null
     * calendar means entries from every calendar.
     */
    @SuppressWarnings("unchecked")
    public List<CalendarViewCompRequest> getCalendarViewCompRequests(Long startTime,
            Long endTime, Calendar calendar, Boolean includeAllComponentRequests) {
        String selectString =
            "select " +
            "ce.id as entryId, " +
            "ce.name as entryName, " +
            "ce.scheduled_date as scheduledDate, " +
            "ce.fired as fired, " +
            "cpr.id as requestId, " +
            "cpr.submitted_time as submittedTime, " +
            "cpr.application_id as appId, " +
            "app.name as appName, " +
            "app.sec_resource_id as applicationSecResourceId, " +
            "cpr.environment_id as envId, " +
            "env.name as envName, " +
            "env.color as envColor, " +
            "env.sec_resource_id as environmentSecResourceId, " +
            "cpr.calendar_entry_id as calendarEntryId, " +
            "cpr.component_id as componentId, " +
            "comp.name as componentName, " +
            "comp.sec_resource_id as componentSecResourceId, " +
            "cpr.component_process_id as compProcessId, " +
            "cpr.component_process_version as compProcessVersion, " +
            "cpr.version_id as versionId, " +
            "ver.name as versionName, " +
            "cpr.resource_id as resourceId, " +
            "res.name as resourceName, " +
            "res.sec_resource_id as resourceSecResourceId, " +
            "cpr.trace_id as traceId, " +
            "cpr.parent_request_id as parentRequestId, " +
            "cpr.approval_id as approvalId, " +
            "appr.failed as approvalFailed, " +
            "suser.name as userName, " +
            "suser.actual_name as userActualName";

        String fromString =
            "from {h-schema}cal_entry ce " +
            "join {h-schema}rt_comp_process_request cpr on cpr.calendar_entry_id = ce.id " +
            "left outer join {h-schema}ds_application app on app.id = cpr.application_id " +
            "left outer join {h-schema}ds_environment env on env.id = cpr.environment_id " +
            "left outer join {h-schema}ds_component comp on comp.id = cpr.component_id " +
            "left outer join {h-schema}ds_version ver on ver.id = cpr.version_id " +
            "left outer join {h-schema}ds_resource res on res.id = cpr.resource_id " +
            "left outer join {h-schema}tsk_approval appr on appr.id = cpr.approval_id " +
            "left outer join {h-schema}sec_user suser on suser.id = cpr.user_id";

        // Both bounds are inclusive: startTime 1000 and endTime 2000 match entries scheduled at
        // exactly 1000 or exactly 2000.
        String whereString =
            "where ce.scheduled_date >= :startTime and ce.scheduled_date <= :endTime";

        // False keeps only requests with no parent application request.
        if (!includeAllComponentRequests) {
            whereString += " and cpr.parent_request_id is null";
        }

        // The extra join ties entries to one calendar, so an entry linked to several calendars
        // still yields one row, because only the given calendar_id is matched.
        if (calendar != null) {
            fromString += " join {h-schema}cal_entry_to_calendar e2c on e2c.entry_id = ce.id";
            whereString += " and e2c.calendar_id = :calendarId";
        }

        String queryString = selectString+" "+fromString+" "+whereString;

        // Each addScalar fixes both the Hibernate type and the position of the column in the
        // Object[] row. This order must stay in step with the setter sequence in the loop below.
        NativeQuery<Object[]> query = getSession().createNativeQuery(queryString);
        query.addScalar("entryId", UUIDCharType.INSTANCE);
        query.addScalar("entryName", StringType.INSTANCE);
        query.addScalar("scheduledDate", LongType.INSTANCE);
        // fired and approvalFailed are read from Y/N flag columns as Boolean, and approvalFailed
        // is null when the request has no approval.
        query.addScalar("fired", YesNoType.INSTANCE);
        query.addScalar("requestId", UUIDCharType.INSTANCE);
        query.addScalar("submittedTime", LongType.INSTANCE);
        query.addScalar("appId", UUIDCharType.INSTANCE);
        query.addScalar("appName", StringType.INSTANCE);
        query.addScalar("applicationSecResourceId", StringType.INSTANCE);
        query.addScalar("envId", UUIDCharType.INSTANCE);
        query.addScalar("envName", StringType.INSTANCE);
        query.addScalar("envColor", StringType.INSTANCE);
        query.addScalar("environmentSecResourceId", StringType.INSTANCE);
        query.addScalar("calendarEntryId", UUIDCharType.INSTANCE);
        query.addScalar("componentId", UUIDCharType.INSTANCE);
        query.addScalar("componentName", StringType.INSTANCE);
        query.addScalar("componentSecResourceId", StringType.INSTANCE);
        query.addScalar("compProcessId", UUIDCharType.INSTANCE);
        query.addScalar("compProcessVersion", new IntegerType());
        query.addScalar("versionId", UUIDCharType.INSTANCE);
        query.addScalar("versionName", StringType.INSTANCE);
        query.addScalar("resourceId", UUIDCharType.INSTANCE);
        query.addScalar("resourceName", StringType.INSTANCE);
        query.addScalar("resourceSecResourceId", StringType.INSTANCE);
        query.addScalar("traceId", UUIDCharType.INSTANCE);
        query.addScalar("parentRequestId", UUIDCharType.INSTANCE);
        query.addScalar("approvalId", UUIDCharType.INSTANCE);
        query.addScalar("approvalFailed", YesNoType.INSTANCE);
        query.addScalar("userName", StringType.INSTANCE);
        query.addScalar("userActualName", StringType.INSTANCE);

        query.setParameter("startTime", startTime, LongType.INSTANCE);
        query.setParameter("endTime", endTime, LongType.INSTANCE);

        if (calendar != null) {
            // The calendar id is bound as a string, matching the char-stored UUID columns this
            // query reads.
            query.setParameter("calendarId", calendar.getId().toString());
        }

        List<CalendarViewCompRequest> results = new ArrayList<>();

        // ctr walks each row in scalar order. A column added anywhere needs its setter at the same
        // position, otherwise every later cast reads the wrong column and fails.
        for (Object[] data : query.list()) {
            int ctr = 0;
            CalendarViewCompRequest result = new CalendarViewCompRequest();
            result.setEntryId((UUID) data[ctr++]);
            result.setEntryName((String) data[ctr++]);
            result.setScheduledDate((Long) data[ctr++]);
            result.setFired((Boolean) data[ctr++]);
            result.setRequestId((UUID) data[ctr++]);
            result.setSubmittedTime((Long) data[ctr++]);
            result.setApplicationId((UUID) data[ctr++]);
            result.setApplicationName((String) data[ctr++]);
            result.setApplicationSecResourceId((String) data[ctr++]);
            result.setEnvironmentId((UUID) data[ctr++]);
            result.setEnvironmentName((String) data[ctr++]);
            result.setEnvironmentColor((String) data[ctr++]);
            result.setEnvironmentSecResourceId((String) data[ctr++]);
            result.setCalendarEntryId((UUID) data[ctr++]);
            result.setComponentId((UUID) data[ctr++]);
            result.setComponentName((String) data[ctr++]);
            result.setComponentSecResourceId((String) data[ctr++]);
            result.setComponentProcessId((UUID) data[ctr++]);
            result.setComponentProcessVersion((Integer) data[ctr++]);
            result.setVersionId((UUID) data[ctr++]);
            result.setVersionName((String) data[ctr++]);
            result.setResourceId((UUID) data[ctr++]);
            result.setResourceName((String) data[ctr++]);
            result.setResourceSecResourceId((String) data[ctr++]);
            result.setTraceId((UUID) data[ctr++]);
            result.setParentRequestId((UUID) data[ctr++]);
            result.setApprovalId((UUID) data[ctr++]);
            result.setApprovalFailed((Boolean) data[ctr++]);
            result.setUserName((String) data[ctr++]);
            result.setUserActualName((String) data[ctr++]);
            results.add(result);
        }

        return results;
    }

    /**
     * Get all component requests that refer to the specified component.
     *
     * @param component component in question.
     * @return list of component process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getComponentProcessRequestsForComponent(
            Component component) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        // Unpaged and unordered: every request for the component comes back in one list.
        criteria.add(Restrictions.eq("component", component));
        List<ComponentProcessRequest> result = criteria.list();
        return result;
    }

    /**
     * Get all component requests that refer to the specified environment.
     *
     * @param environment environment in question.
     * @return list of component process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getComponentProcessRequestsForEnvironment(
            Environment environment) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("environment", environment));
        List<ComponentProcessRequest> result = criteria.list();
        return result;
    }

    /**
     * Get whether or not the specified version has been deployed.
     * An example condition would be: <code>cpr.componentVersion == ?</code>
     *
     * @param version cannot be null
     */
    public boolean hasVersionBeenDeployed(Version version) {
        // Delegates to the batch method with a one-element set. The returned map always holds this
        // key, and its Boolean is unboxed here.
        Map<Version, Boolean> resultMap = haveVersionsBeenDeployed(Collections.singleton(version));
        return resultMap.get(version);
    }

    /**
     * Get whether or not the versions specified have been deployed.
     * An example condition would be: <code>cpr.componentVersion == ?</code>
     *
     * @param versions cannot contain null.
     * @return a Map of Versions to whether or not those versions have been deployed.
     *
     * Note: the return Map should <code>containsKey()</code> every Version in <code>versions</code>
     */
    public Map<Version, Boolean> haveVersionsBeenDeployed(Collection<Version> versions) {
        // Null or empty input returns an empty map without touching the database.
        if ((versions == null) || versions.isEmpty()) {
            return new HashMap<>();
        }
        else {
            Map<Version, Boolean> result = new HashMap<>();
            List<Version> versionList = new ArrayList<>(versions);
            Set<Version> deployedVersions = new HashSet<>();
            // Queries in chunks of at most 500 versions: 1200 versions take three queries of 500,
            // 500 and 200. Each query returns only the distinct versions that some component
            // request references.
            while (!versionList.isEmpty()) {
                int split = Math.min(versionList.size(), ServerConstants.MAX_LIST_QUERY);
                // The chunk is copied because versionList is then reassigned to a sublist view of
                // the remainder.
                List<Version> versionSubList = new ArrayList<>(versionList.subList(0, split));
                versionList = versionList.subList(split, versionList.size());

                Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
                criteria.add(Restrictions.in("componentVersion", versionSubList));
                criteria.setProjection(Projections.distinct(Projections.property("componentVersion")));
                @SuppressWarnings("unchecked")
                List<Version> deployedVersionSubset = criteria.list();

                deployedVersions.addAll(deployedVersionSubset);
            }

            // Every input version gets an entry, true when any chunk found it, so callers can rely
            // on containsKey for each one.
            for (Version v : versions) {
                boolean wasDeployed = deployedVersions.contains(v);
                if (wasDeployed) {
                    result.put(v, true);
                }
                else {
                    result.put(v, false);
                }
            }

            return result;
        }
    }

    /**
     * Get whether any component process request for the specified version and environment
     * was submitted after the given time.
     * An example condition would be:
     * <code>cpr.componentVersion == :version and cpr.submittedTime > :time</code>
     */
    public boolean componentProcessRequestsExistForVersionAndEnvironmentAfter(Version version,
            Environment environment, final Long time) {
        // setMaxResults(1) stops at the first match, so uniqueResult cannot fail on several rows.
        // submittedTime must be strictly greater than time, so a request submitted exactly at time
        // does not count.
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("componentVersion", version));
        criteria.add(Restrictions.eq("environment", environment));
        criteria.add(Restrictions.gt("submittedTime", time));
        criteria.setMaxResults(1);

        return criteria.uniqueResult() != null;
    }

    /**
     * Get whether or not the specified version is referenced by any Component Process Requests.
     * An example condition would be: <code>cpr.componentVersion = :version</code>
     */
    public boolean isVersionReferencedByComponentProcessRequests(Version version) {
        // Selects a constant from Dummy guarded by an exists subquery, so the result is non-null
        // exactly when at least one component request uses the version, without loading any
        // request.
        Query<?> q = getSession().createQuery("select 1 from Dummy where "
                + "  exists ( "
                + "    select 1 "
                + "    from ComponentProcessRequest "
                + "    where componentVersion = :version)");
        q.setParameter("version", version);
        return q.uniqueResult() != null;
    }

    /**
     * Get all component requests that refer to the specified resource.
     *
     * @param resource resource in question.
     * @return list of component process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getComponentProcessRequestsForResource(
            Resource resource) {
        // Unpaged: every component request on the resource is loaded.
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("resource", resource));
        List<ComponentProcessRequest> result = criteria.list();
        return result;
    }

    public List<ComponentProcessRequest> getComponentProcessRequestForApplicationProcessRequest(
            ApplicationProcessRequest applicationProcessRequest) {
        // Child component requests of the given application request, in no particular order.
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("parentRequest", applicationProcessRequest));
        return criteria.list();
    }

    public ComponentProcessRequest getComponentProcessRequestForCalendarEntry(
            CalendarEntry entry) {
        // uniqueResult returns null when no request uses the entry, and Hibernate throws if more
        // than one does.
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("calendarEntry", entry));
        return (ComponentProcessRequest) criteria.uniqueResult();
    }

    /**
     * Get Environments that can be found by following a chain:
     * ComponentProcessRequest -> Environment. This includes Environments
     * referenced through ComponentProcessRequests that have version == ?
     *
     * @param version to be used on optional component request
     * @return Environments that are referenced by requests
     */
    public List<Environment> getUnghostedEnvironmentsWithCompRequestsForVersion(Version version) {
        // Distinct environments reached through component requests for the version, keeping only
        // those whose ghostedDate is 0.
        Query<Environment> query = getSession().createQuery("select distinct env"
                + " from ComponentProcessRequest cpr"
                + "     join cpr.environment as env"
                + " where cpr.componentVersion = :version"
                + "     and env.ghostedDate = 0", Environment.class);
        query.setParameter("version", version);
        return query.list();
    }

    /**
     * Get ordered collection of most recently deployed Version.id for the given Environment.
     *
     * @param environment for which to compute most recently deployed Version.id
     * @param component in which to search
     * @return ordered collection of Version.id matching request
     */
    public List<UUID> getMostRecentlyDeployedVersionIdsForEnvironment(Environment environment, Component component) {
        // Groups the requests by version, takes the latest scheduled date of each, and sorts
        // newest first. For example, version A scheduled at 100 and 300 and version B at 200 give
        // [A, B]. Requests with no version are left out.
        Query<Object[]> query = getSession().createQuery(
                "select"
                + "     cpr.componentVersion.id,"  // select UUID of deployed version
                + "     max(entry.scheduledDate) as mostRecentDeploymentDateForVersion"
                + " from"
                + "     ComponentProcessRequest cpr"
                + "     inner join cpr.calendarEntry as entry"
                + " where"
                + "     cpr.componentVersion is not null"
                + "     and cpr.environment = :environment"
                + "     and cpr.component = :component"
                + " group by"
                + "     cpr.componentVersion.id"
                + " order by"
                + "     mostRecentDeploymentDateForVersion desc", Object[].class);

        query.setParameter("environment", environment);
        query.setParameter("component", component);

        // Only the first column, the version id, is kept; the date is used only for ordering.
        return query.list().stream().map(r -> (UUID) r[0]).collect(Collectors.toList());
    }

    // deployment request

    public DeploymentRequest getDeploymentRequest(UUID id) {
        // Secured lookup without a following assertRead; an IllegalArgumentException from the
        // helper becomes null.
        DeploymentRequest result;
        try {
            result = getEntityForId(DeploymentRequest.class, id, "DeploymentRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        return result;
    }

    // application process request

    public ApplicationProcessRequest getApplicationProcessRequestWithoutSecurity(UUID id) {
        // Unchecked lookup; an id rejected with IllegalArgumentException yields null.
        ApplicationProcessRequest result;
        try {
            result = getEntityForIdWithoutSecurity(ApplicationProcessRequest.class, id,
                    "ApplicationProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        return result;
    }

    /**
     * Secured lookup; a found request must also pass assertRead, and a missing one returns null
     * with no check.
     */
    public ApplicationProcessRequest getApplicationProcessRequest(UUID id) {
        ApplicationProcessRequest result;
        try {
            result = getEntityForId(ApplicationProcessRequest.class, id,
                    "ApplicationProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        if (result != null) {
            result.assertRead();
        }
        return result;
    }

    // generic process request

    public ProcessRequest getGenericProcessRequest(UUID id) {
        // assertRead sits inside the try, so an IllegalArgumentException from either the lookup or
        // the read check yields null; other exceptions propagate.
        ProcessRequest result;
        try {
            result = getEntityForId(ProcessRequest.class, id, ProcessRequest.class.getSimpleName());
            result.assertRead();
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        return result;
    }

    // process request (application process request OR generic process request)

	@SuppressWarnings("unchecked")
    public ProcessRequestBase getProcessRequestForApproval(Approval approval) {

        // Queries the common base type, so the match may be any request subtype. The SELECT fetch
        // modes load component, version and resource in separate selects instead of joining them
        // into this query.
        Criteria criteria = getSession().createCriteria(ProcessRequestBase.class);
        criteria.add(Restrictions.eq("approval", approval));
        criteria.setFetchMode("component", FetchMode.SELECT);
        criteria.setFetchMode("version", FetchMode.SELECT);
        criteria.setFetchMode("resource", FetchMode.SELECT);

        ProcessRequestBase result = null;

        List<?> listResult = criteria.list();

        // Only the first row is used; with no match the result stays null.
        if (!listResult.isEmpty()) {
            result = (ProcessRequestBase) listResult.get(0);
        }

        return result;
    }

    public ProcessRequestBase getProcessRequestForId(UUID requestId) {
        // HQL on the base class name covers every request subtype. Unlike the other lookups here,
        // a missing id throws a TranslatableException instead of returning null.
        Query<ProcessRequestBase> query = getSession().createQuery("from "+ProcessRequestBase.class.getName()+" where id = :requestId", ProcessRequestBase.class);
        query.setParameter("requestId", requestId);
        ProcessRequestBase result = query.uniqueResult();
        if (result == null) {
            throw new TranslatableException("No Application or Component Process Request exists with ID %s.", requestId);
        }
        return result;
    }

    public ProcessRequestBase getProcessRequestForExternalApprovalTraceId(UUID traceId) {
        // Matches on the trace id of the request's external approval workflow. The result is null
        // when none matches, and Hibernate throws if several do.
        Query<ProcessRequestBase> q = getSession().createQuery("from "+ProcessRequestBase.class.getName()
                + " where externalApprovalMetadata.workflowTraceId = :workflowTraceId", ProcessRequestBase.class);
        q.setParameter("workflowTraceId", traceId);
        return q.uniqueResult();
    }

    /**
     * Same pattern as the component calendar view, but over application requests and without a
     * parent filter; canceled requests are left out.
     */
    @SuppressWarnings("unchecked")
    public List<CalendarViewAppRequest> getCalendarViewAppRequests(Long startTime,
            Long endTime, Calendar calendar) {

        String selectString =
            "select " +
            "ce.id as entryId, " +
            "ce.name as entryName, " +
            "ce.scheduled_date as scheduledDate, " +
            "ce.fired as fired, " +
            "apr.id as requestId, " +
            "apr.deployment_request_id as deployRequestId, " +
            "apr.submitted_time as submittedTime," +
            "apr.application_id as appId, " +
            "app.name as appName, " +
            "app.sec_resource_id as applicationSecResourceId, " +
            "apr.environment_id as envId, " +
            "env.name as envName, " +
            "env.color as envColor, " +
            "env.sec_resource_id as environmentSecResourceId, " +
            "apr.calendar_entry_id as calendarEntryId, " +
            "apr.application_process_id as appProcessId, " +
            "apr.application_process_version as appProcessVersion, " +
            "apr.snapshot_id as snapshotId, " +
            "ss.name as snapshotName, " +
            "apr.trace_id as traceId, " +
            "apr.only_changed as onlyChanged, " +
            "apr.approval_id as approvalId, " +
            "appr.failed as approvalFailed, " +
            "suser.name as userName, " +
            "suser.actual_name as userActualName";

        String fromString =
            "from {h-schema}cal_entry ce " +
            "join {h-schema}rt_app_process_request apr on apr.calendar_entry_id = ce.id " +
            "left outer join {h-schema}ds_application app on app.id = apr.application_id " +
            "left outer join {h-schema}ds_environment env on env.id = apr.environment_id " +
            "left outer join {h-schema}ds_snapshot ss on ss.id = apr.snapshot_id " +
            "left outer join {h-schema}tsk_approval appr on appr.id = apr.approval_id " +
            "left outer join {h-schema}sec_user suser on suser.id = apr.user_id";

        // The null check keeps requests with no result yet, because in SQL a plain != comparison
        // is never true for a null result.
        String whereString = "where ce.scheduled_date >= :startTime and ce.scheduled_date <= :endTime "
                + "and (apr.result is null or apr.result != :canceledStatus)";

        if (calendar != null) {
            fromString += " join {h-schema}cal_entry_to_calendar e2c on e2c.entry_id = ce.id";
            whereString += " and e2c.calendar_id = :calendarId";
        }

        String queryString = selectString+" "+fromString+" "+whereString;

        NativeQuery<Object[]> query = getSession().createNativeQuery(queryString);
        query.addScalar("entryId", UUIDCharType.INSTANCE);
        query.addScalar("entryName", StringType.INSTANCE);
        query.addScalar("scheduledDate", LongType.INSTANCE);
        query.addScalar("fired", YesNoType.INSTANCE);
        query.addScalar("requestId", UUIDCharType.INSTANCE);
        query.addScalar("submittedTime", LongType.INSTANCE);
        query.addScalar("appId", UUIDCharType.INSTANCE);
        query.addScalar("appName", StringType.INSTANCE);
        query.addScalar("applicationSecResourceId", StringType.INSTANCE);
        query.addScalar("envId", UUIDCharType.INSTANCE);
        query.addScalar("envName", StringType.INSTANCE);
        query.addScalar("envColor", StringType.INSTANCE);
        query.addScalar("environmentSecResourceId", StringType.INSTANCE);
        query.addScalar("calendarEntryId", UUIDCharType.INSTANCE);
        query.addScalar("appProcessId", UUIDCharType.INSTANCE);
        query.addScalar("appProcessVersion", IntegerType.INSTANCE);
        query.addScalar("snapshotId", UUIDCharType.INSTANCE);
        query.addScalar("snapshotName", StringType.INSTANCE);
        query.addScalar("traceId", UUIDCharType.INSTANCE);
        // onlyChanged is read from a T/F flag column, unlike the Y/N flags used for fired and
        // approvalFailed.
        query.addScalar("onlyChanged", TrueFalseType.INSTANCE);
        query.addScalar("approvalId", UUIDCharType.INSTANCE);
        query.addScalar("approvalFailed", YesNoType.INSTANCE);
        query.addScalar("userName", StringType.INSTANCE);
        query.addScalar("userActualName", StringType.INSTANCE);

        query.setParameter("startTime", startTime, LongType.INSTANCE);
        query.setParameter("endTime", endTime, LongType.INSTANCE);
        // The canceled status is bound as its enum string, the form that apr.result is compared
        // against.
        query.setParameter("canceledStatus", ExecutionResult.CANCELED.toString());

        if (calendar != null) {
            query.setParameter("calendarId", calendar.getId().toString());
        }

        List<CalendarViewAppRequest> results = new ArrayList<>();

        List<Object[]> rows = query.list();

        // The setter sequence mirrors the scalar list above, and the two must change together.
        for (Object[] data : rows) {
            int ctr = 0;
            CalendarViewAppRequest result = new CalendarViewAppRequest();
            result.setEntryId((UUID) data[ctr++]);
            result.setEntryName((String) data[ctr++]);
            result.setScheduledDate((Long) data[ctr++]);
            result.setFired((Boolean) data[ctr++]);
            result.setRequestId((UUID) data[ctr++]);
            result.setSubmittedTime((Long) data[ctr++]);
            result.setApplicationId((UUID) data[ctr++]);
            result.setApplicationName((String) data[ctr++]);
            result.setApplicationSecResourceId((String) data[ctr++]);
            result.setEnvironmentId((UUID) data[ctr++]);
            result.setEnvironmentName((String) data[ctr++]);
            result.setEnvironmentColor((String) data[ctr++]);
            result.setEnvironmentSecResourceId((String) data[ctr++]);
            result.setCalendarEntryId((UUID) data[ctr++]);
            result.setApplicationProcessId((UUID) data[ctr++]);
            result.setApplicationProcessVersion((Integer) data[ctr++]);
            result.setSnapshotId((UUID) data[ctr++]);
            result.setSnapshotName((String) data[ctr++]);
            result.setTraceId((UUID) data[ctr++]);
            result.setOnlyChanged((Boolean) data[ctr++]);
            result.setApprovalId((UUID) data[ctr++]);
            result.setApprovalFailed((Boolean) data[ctr++]);
            result.setUserName((String) data[ctr++]);
            result.setUserActualName((String) data[ctr++]);
            results.add(result);
        }

        return results;
    }

    /**
     * Get all application requests
     *
     * @return list of application process request. Never null, may be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ApplicationProcessRequest> getAllApplicationProcessRequests() {
        // Ordered oldest first by submittedTime, with no paging.
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.addOrder(Property.forName("submittedTime").asc());
        List<ApplicationProcessRequest> result = criteria.list();
        return result;
    }

    /**
     * Get all application requests for application.
     *
     * @param application application in question.
     * @return list of application process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForApplication(
            Application application) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("application", application));
        List<ApplicationProcessRequest> result = criteria.list();
        return result;
    }

    /**
     * Get all application requests for application.
     *
     * @param applications applications in question.
     * @return list of application process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForApplications(
            Collection<Application> applications) {
        // The input is copied, so the caller's collection is never modified.
        List<ApplicationProcessRequest> results = new ArrayList<>();
        List<Application> applicationList = new ArrayList<>(applications);

        // Works in chunks of at most 500 applications. removeAll drops every occurrence of the
        // chunk's applications from the rest, so an application listed twice is queried only once.
        while (!applicationList.isEmpty()) {
            List<Application> applicationSubList =
                    new ArrayList<>(applicationList.subList(0, Math.min(applicationList.size(), ServerConstants.MAX_LIST_QUERY)));
            applicationList.removeAll(applicationSubList);
            Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
            criteria.add(Restrictions.in("application", applicationSubList));
            results.addAll(criteria.list());
        };

        return results;
    }

    /**
     * Get whether or not the specified version is referenced by any Application Process Requests.
     * An example condition would be: <code>vm.componentVersion = :version</code>
     */
    public boolean isVersionReferencedByApplicationProcessRequests(Version version) {
        // Like the component check, but reaches versions through each application request's
        // versionMappings.
        Query<?> q = getSession().createQuery("select 1 from Dummy where "
                + "  exists ( "
                + "    select 1 "
                + "    from ApplicationProcessRequest apr "
                + "    join apr.versionMappings vm "
                + "    where vm.componentVersion = :version)");
        q.setParameter("version", version);
        return q.uniqueResult() != null;
    }

    @SuppressWarnings("unchecked")
    public List<ReportingApplicationProcessRequest> getReportingApplicationProcessRequests(
            List<UUID> applicationIds,
            String componentId,
            String versionId,
            String pluginName,
            Long startDate,
            Long endDate,
            boolean useScheduledDate) {
        // An empty application list counts as no filter, not as matching nothing. The component,
        // version and plugin filters apply only when their arguments are non-null.
        boolean useApps = (applicationIds != null) && !applicationIds.isEmpty();
        boolean useComponent = componentId != null;
        boolean useVersion = versionId != null;
        boolean usePlugin = pluginName != null;

        // The SQL text is built once, and the same query object is reused for every chunk, with
        // its parameters bound again each time.
        String queryText =
                getQueryTextForDeploymentReport(useApps, useComponent, useVersion, usePlugin, useScheduledDate);
        NativeQuery<Object[]> query = getSession().createNativeQuery(queryText);
        addScalarsForApplicationProcessRequests(query);

        // Missing bounds default to 0 and the current time, so a call with neither returns
        // everything that started before now.
        if (startDate == null) {
            startDate = 0L;
        }
        if (endDate == null) {
            endDate = System.currentTimeMillis();
        }

        List<Object[]> queriedObjectData;
        ArrayList<Object[]> allQueriedObjectData = new ArrayList<>();

        // Query the application ids in chunks of at most 500 and combine the results.
        if (useApps) {
            // For example, 1200 ids run three queries of 500, 500 and 200. The sublist views only
            // reassign the local variable, so the caller's list is left unchanged.
            while (!applicationIds.isEmpty()) {
                int split = Math.min(applicationIds.size(), ServerConstants.MAX_LIST_QUERY);
                List<UUID> applicationIdsSubset = applicationIds.subList(0, split);
                applicationIds = applicationIds.subList(split, applicationIds.size());

                setQueryParametersForDeploymentReport(query, startDate, endDate, useApps, applicationIdsSubset, useComponent, componentId,
                        useVersion, versionId, usePlugin, pluginName);
                queriedObjectData = query.list();
                allQueriedObjectData.addAll(queriedObjectData);
            }
        }
        else {
            setQueryParametersForDeploymentReport(query, startDate, endDate, useApps, null, useComponent, componentId,
                    useVersion, versionId, usePlugin, pluginName);
            queriedObjectData = query.list();
            allQueriedObjectData.addAll(queriedObjectData);
        }

        // Rows from all chunks are combined before deduplication and the permission filter.
        return getReportingApplicationProcessRequests(allQueriedObjectData);
    }

    private List<ReportingApplicationProcessRequest> getReportingApplicationProcessRequests(List<Object[]> queriedObjectData) {
        // Index 8 is envResourceId in the scalar order set by
        // addScalarsForApplicationProcessRequests. The distinct ids go to the security helper in a
        // single permission check.
        List<String> envSecResourceIds = queriedObjectData.stream()
                .map(array -> (String) array[8])
                .distinct()
                .collect(Collectors.toList());

        SecuritySchemaHelper helper = getSecuritySchemaHelper();
        Action environmentRead = helper.getReadActionForSecuredClass(Environment.class);
        Set<String> allReadableEnvironmentResourceIds = helper.getResourceIdSetUserHasActionTo(environmentRead, envSecResourceIds);

        // seenIds keeps only the first row for each request id. Rows whose environment resource
        // the current user cannot read are then dropped.
        Set<String> seenIds = new HashSet<>();
        return queriedObjectData.stream()
                .map(ReportingApplicationProcessRequest::new)
                .filter(req -> seenIds.add(req.getRequestId()))
                .filter(req -> allReadableEnvironmentResourceIds.contains(req.getEnvResourceId()))
                .collect(Collectors.toList());
    }

    /**
     * Protected so that a subclass can supply a different helper instead of the shared instance.
     */
    protected SecuritySchemaHelper getSecuritySchemaHelper() {
        return SecuritySchemaHelper.getInstance();
    }

    /**
     * Get application requests for environment.
     *
     * @param environment environment in question.
     * @return list of application process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForEnvironment(
            Environment environment) {
        // Unpaged: every application request in the environment is loaded.
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("environment", environment));
        List<ApplicationProcessRequest> result = criteria.list();
        return result;
    }

    /**
     * Get application requests for snapshot and environment.
     *
     * @param snapshot snapshot in question.
     * @param environment environment in question.
     * @return list of application process request. May be empty.
     */
    @SuppressWarnings("unchecked")
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForSnapshotAndEnvironment(
            Snapshot snapshot, Environment environment) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        // Both restrictions must hold: same snapshot and same environment.
        criteria.add(Restrictions.eq("snapshot", snapshot));
        criteria.add(Restrictions.eq("environment", environment));
        List<ApplicationProcessRequest> result = criteria.list();
        return result;
    }

    public void associatePluginWithApplicationProcessRequest(ApplicationProcessRequest request,
            String pluginName) {
        // Inserts the association only when the lookup finds no row, so repeated calls for the
        // same request and plugin leave a single association. Both statements come from SQL files
        // loaded through getQueryText.
        NativeQuery<?> q = getSession().createNativeQuery(getQueryText("get-plugin-association"));
        // The request id is bound in its string form.
        q.setParameter("requestId", request.getId().toString());
        q.setParameter("pluginName", pluginName, StringType.INSTANCE);
        q.setMaxResults(1);
        if (q.uniqueResult() == null) {
            q = getSession().createNativeQuery(getQueryText("insert-plugin-association"));
            q.setParameter("requestId", request.getId().toString());
            q.setParameter("pluginName", pluginName, StringType.INSTANCE);
            q.executeUpdate();
        }
    }

    public ApplicationProcessRequest getApplicationProcessRequestForCalendarEntry(
            CalendarEntry entry) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("calendarEntry", entry));
        return (ApplicationProcessRequest) criteria.uniqueResult();
    }

    public List<Approval> getApprovalsForSnapshot(Snapshot snapshot) {
        List<Approval> result = new ArrayList<>();
        // Finds approvals whose property sheet holds activity.snapshot.id equal to the snapshot's
        // id string; distinct removes repeats that the property join produces.
        Query<Approval> query = getSession().createQuery("select distinct a"
                + " from Approval a join a.propSheet ps left outer join ps.propValues pv"
                + " where pv.name = :name and pv.value = :value", Approval.class);
        query.setParameter("name", "activity.snapshot.id");
        query.setParameter("value", snapshot.getId().toString());

        // The results are copied into a fresh ArrayList before returning.
        List<Approval> approvals = query.list();
        result.addAll(approvals);

        return result;
    }

    public ComponentProcessRequest createUnsavedComponentProcessRequest(ComponentProcessRequestSpec spec)
            throws CalendarEntryOnBlackoutException {

        // The helper resolves the user, environment, component, parent request, process, agent,
        // resource and version from the spec. The environment must be non-null, because its
        // application and approval process are read next.
        ComponentProcessRequestSpecHelper helper = specHelperFact.create(spec);
        SecurityUser user = helper.getUser();
        UUID requestId = spec.getRequestId();
        Environment environment = helper.getEnvironment();
        Component component = helper.getComponent();
        ApplicationProcessRequest parentAppRequest = helper.getParentAppProcRequest();
        ComponentProcess componentProcess = helper.getCompProc();
        Application application = environment.getApplication();
        boolean overrideMaintenanceMode = spec.isOverrideMaintenanceMode();

        Approval approval = null;
        ApprovalProcess approvalProcess = environment.getApprovalProcess();
        // An approval is created only when the spec asks for one and the environment has an
        // approval process whose graph has a root activity; otherwise approval stays null and is
        // passed to the generator as null.
        if (spec.isApprovalRequired()
                && (approvalProcess != null)
                && (approvalProcess.getActivityGraph().getRootActivity() != null)) {
            approval = getTaskFactory().createUnsavedApproval(
                    user, "Approval of " + application.getName() + " for " + environment.getName());
            // Links the approval to the request id, which comes from the spec before the request
            // object exists.
            approval.setComponentProcessRequestId(requestId);
        }

        // A CalendarEntryOnBlackoutException raised here reaches the caller before any request is
        // generated.
        CalendarEntry calendarEntry = createUnsavedCalendarEntry(
                user, environment, component, componentProcess, application, requestId, overrideMaintenanceMode);
        // Set before the request is generated, so the entry's fired flag, read by the calendar
        // views, is already true.
        calendarEntry.setFired(true);

        // Nothing is saved here; createComponentProcessRequest or another caller decides whether
        // to persist the returned request.
        return cprGenerator.generate(requestId, user, environment, overrideMaintenanceMode, spec.getProperties(),
                spec.getSecureProperties(), calendarEntry, approval, component, helper.getAgent(),
                helper.getResource(), componentProcess, helper.getVersion(), spec.getContinuation(),
                parentAppRequest, PropertyContextHelper.getInstance());
    }

    /**
     * Create a new CalendarEntry. It is only found in memory.
     */
    private CalendarEntry createUnsavedCalendarEntry(SecurityUser user, Environment environment,
            Component component, ComponentProcess componentProcess, Application application, UUID requestId,
            boolean overrideMaintenanceMode)
            throws CalendarEntryOnBlackoutException {
        // The event data is a two-key JSON object: the event type and the component request id as
        // a string.
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", "Deployment");
            entryData.put("activity.comp.request.id", requestId.toString());
        }
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped in an unchecked exception.
            throw new RuntimeException("error creating calendar event JSON", e);
        }

        // Maintenance mode is overridden when the spec asks for it or when the user holds the Run
        // Processes in Maintenance Mode action; the check passes null as the resource.
        overrideMaintenanceMode = overrideMaintenanceMode
                || SecuritySchemaHelper.getInstance().hasAction("Run Processes in Maintenance Mode",
                        null, user);
        // The entry is named after the component process, dated now, and attached to the
        // application, environment and component calendars.
        return getCalendarFactory().createUnsavedEntry(
                componentProcess.getName(), new Date(), entryData.toString(),
                new Calendar[] {
                        application.getCalendar(), environment.getCalendar(), component.getCalendar()},
                overrideMaintenanceMode);
    }

    /**
     * Create and persist a ComponentProcessRequest.
     */
    public ComponentProcessRequest createComponentProcessRequest(ComponentProcessRequestSpec spec)
            throws CalendarEntryOnBlackoutException {
        // Builds the unsaved request and then saves it in the current session.
        ComponentProcessRequest request = createUnsavedComponentProcessRequest(spec);
        getSession().save(request);

        // The ids are copied into locals so the post-commit lambda holds only two UUIDs. The
        // tracer hears of the new request only after the transaction commits, not when the save
        // runs.
        UUID parentWorkflowId = spec.getParentWorkflowId();
        UUID requestId = request.getId();
        UDTxManagerLookup.get().queuePostCommitWork(() -> {
            UDPerfTracerLookup.get().didCreateComponentProcessRequest(parentWorkflowId, requestId);
        });

        return request;
    }

    private CalendarFactory getCalendarFactory() {
        // Resolved through the supplier on every call.
        return calendarFactory.get();
    }

    private TaskFactory getTaskFactory() {
        return taskFactory;
    }

    public ApplicationProcessRequest createApplicationProcessRequest(ApplicationProcessRequestBuilder builder, Approval approval) {
        // Built and saved at once; approval is whatever the caller passes, including null.
        ApplicationProcessRequest result = new ApplicationProcessRequest(builder, approval, PropertyContextHelper.getInstance());
        getSession().save(result);
        return result;
    }

    public DeploymentRequest createDeploymentRequest(ApplicationProcessRequest request) {
        // Wraps and saves the given application request as a deployment request.
        DeploymentRequest result = new DeploymentRequest(request);
        getSession().save(result);
        return result;
    }

    public PropertyContext getPropertyContextForId(UUID propertyContextId) {
        // Secured lookup by id, described as property context in the helper's messages.
        return getEntityForId(PropertyContext.class, propertyContextId, "property context");
    }

    public PropertyContext getLockedPropertyContextForId(UUID propertyContextId) {
        // Loads through the locking helper, for callers that will change the context within the
        // transaction.
        return getEntityForIdWithLock(PropertyContext.class, propertyContextId, "property context");
    }

    public PropertyContext createPropertyContext(Map<String, String> properties) {
        // The context is saved immediately after PropertyContext.create builds it from the map.
        PropertyContext result = PropertyContext.create(properties);
        getSession().save(result);
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getExecutingProcessRequestObjects(String parentRequestId) {
        List<Object> requestObjects = new ArrayList<>();

        // A null or empty parentRequestId lists top-level work: executing application requests,
        // component requests with no parent, and generic requests. A non-empty id lists only the
        // executing child component requests of that parent.
        if (StringUtils.isEmpty(parentRequestId)) {
            // Uses the session from UDTxManagerLookup rather than getSession.
            Criteria appCriteria = UDTxManagerLookup.get().getSession()
                    .createCriteria(ApplicationProcessRequest.class);
            appCriteria.createCriteria("metadata")
                .add(Restrictions.eq("status", ExecutionStatus.EXECUTING));
            for (Object rawResult : appCriteria.list()) {
                ApplicationProcessRequest request = (ApplicationProcessRequest) rawResult;
                // Visibility is decided by read permission on the request's environment.
                if (request.getEnvironment().hasRead()) {
                    requestObjects.add(request);
                }
            }
        }

        Criteria compCriteria = UDTxManagerLookup.get().getSession()
                .createCriteria(ComponentProcessRequest.class);
        compCriteria.createCriteria("metadata").add(Restrictions.eq("status", ExecutionStatus.EXECUTING));
        if (StringUtils.isEmpty(parentRequestId)) {
            compCriteria.add(Restrictions.isNull("parentRequest"));
        }
        else {
            // The parent id string is converted with UUIDUtil.fromString to match the
            // parentRequest id property.
            compCriteria.add(Restrictions.eq("parentRequest.id", UUIDUtil.fromString(parentRequestId)));
        }
        for (Object rawResult : compCriteria.list()) {
            ComponentProcessRequest request = (ComponentProcessRequest) rawResult;
            if (request.getEnvironment().hasRead()) {
                requestObjects.add(request);
            }
        }

        if (StringUtils.isEmpty(parentRequestId)) {
            Criteria genericCriteria = UDTxManagerLookup.get().getSession()
                    .createCriteria(ProcessRequest.class);
            genericCriteria.createCriteria("metadata").add(Restrictions.eq("status", ExecutionStatus.EXECUTING));
            for (Object rawResult : genericCriteria.list()) {
                ProcessRequest request = (ProcessRequest) rawResult;
                SecuredPersistentProcess process = null;
                // The process is loaded as the system user, and the caller is restored in finally,
                // even if loading fails. The read check below therefore still runs as the original
                // user.
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    process = request.getProcess();
                }
                finally {
                    UserLookup.setUser(user);
                }
                if (process.hasRead()) {
                    requestObjects.add(request);
                }
            }
        }

        // Sort by time
        Collections.sort(requestObjects, (o1, o2) -> {
            // they should be ProcessRequestBase, ProcessRequest objects. if not, treat them as the same
            Long submittedTime1 = 0L;
            Long submittedTime2 = 0L;

            // Objects of neither type count as submitted at 0 and so sort first; the order is
            // ascending, oldest first.
            if (o1 instanceof ProcessRequestBase) {
                submittedTime1 = ((ProcessRequestBase)o1).getSubmittedTime();
            }
            else if (o1 instanceof ProcessRequest) {
                submittedTime1 = ((ProcessRequest)o1).getSubmittedTime();
            }

            if (o2 instanceof ProcessRequestBase) {
                submittedTime2 = ((ProcessRequestBase)o2).getSubmittedTime();
            }
            else if (o2 instanceof ProcessRequest) {
                submittedTime2 = ((ProcessRequest)o2).getSubmittedTime();
            }

            return submittedTime1.compareTo(submittedTime2);
        });

        return requestObjects;
    }

    protected String getQueryText(String name) {
        // On a cache miss, the SQL is read as UTF-8 from a class-path resource named after the
        // runtime class. For example, name get-plugin-association gives
        // com/torrotix/ds/subsys/deploy/runtime/DeployRuntimeFactory.get-plugin-association.sql,
        // and a subclass looks beside its own class name.
        String result = queryCache.get(name);
        if (result == null) {
            String fullName = getClass().getName().replace('.', '/')+"."+name+".sql";
            InputStream stream = getClass().getClassLoader().getResourceAsStream(fullName);
            // A missing resource fails with a RuntimeException that names the full path.
            if (stream == null) {
                throw new RuntimeException("Unable to load SQL "+fullName);
            }
            try {
                result = IO.readText(stream, StandardCharsets.UTF_8);
            }
            catch (IOException e) {
                throw new RuntimeException("Unable to load SQL "+fullName, e);
            }
            // Two threads that miss at the same time may both read the file, and the second put
            // stores the same text again.
            queryCache.put(name, result);
        }

        return result;
    }

	protected void addScalarsForApplicationProcessRequests(NativeQuery<Object[]> query) {
        // This order defines the Object[] indices, from requestId at 0 to endedTime at 15, with
        // envResourceId at 8 as the report code reads it. approvalFailed is kept as a raw string.
        query.addScalar("requestId", StringType.INSTANCE);
        query.addScalar("userId", StringType.INSTANCE);
        query.addScalar("scheduledTime", LongType.INSTANCE);
        query.addScalar("envId", StringType.INSTANCE);
        query.addScalar("traceId", StringType.INSTANCE);
        query.addScalar("appId", StringType.INSTANCE);
        query.addScalar("appName", StringType.INSTANCE);
        query.addScalar("envName", StringType.INSTANCE);
        query.addScalar("envResourceId", StringType.INSTANCE);
        query.addScalar("userName", StringType.INSTANCE);
        query.addScalar("actualName", StringType.INSTANCE);
        query.addScalar("approvalFailed", StringType.INSTANCE);
        query.addScalar("result", StringType.INSTANCE);
        query.addScalar("status", StringType.INSTANCE);
        query.addScalar("startedTime", LongType.INSTANCE);
        query.addScalar("endedTime", LongType.INSTANCE);
	}

	private String getQueryTextForDeploymentReport(boolean useApps, boolean useComponent, boolean useVersionId,
	        boolean usePlugin, boolean useScheduledDate) {
	    // Assembled in a fixed order: select list, core joins, optional joins, then a where clause
	    // followed by its extra conditions. Every and-fragment assumes the where clause came
	    // first.
	    String result = SELECT_REPORTING_APPLICATION_PROCESS_REQUESTS;
	    result += FROM_NECESSARY_TABLES;

	    if (usePlugin) {
	        result += JOIN_PLUGIN_TABLE;
	    }

	    // A version id takes effect only together with a component id; a version id alone adds
	    // neither a join nor a filter. With both, the version join and filter replace the
	    // component ones.
	    if (useComponent) {
	        if (useVersionId) {
	            result += JOIN_COMPONENT_VERSION_TABLES;
	        }
	        else {
	            result += JOIN_COMPONENT_TABLE;
	        }
	    }

	    if (useScheduledDate) {
	        result += WHERE_START_TIME_OR_SCHEDULED_TIME_IN;
	    }
	    else {
	        result += WHERE_START_TIME_IN;
	    }

	    if (useApps) {
	        result += AND_APPLICATION_IN;
	    }

	    if (useComponent) {
	        if (useVersionId) {
	            result += AND_VERSION_IS;
	        }
	        else {
	            result += AND_COMPONENT_IS;
	        }
	    }

	    if (usePlugin) {
            result += AND_PLUGIN_IS;
        }

        return result;
	}

	/**
	 * Must follow the same branches as getQueryTextForDeploymentReport, so that every placeholder
	 * in the text is bound and no name missing from it is set.
	 */
	private void setQueryParametersForDeploymentReport(NativeQuery<Object[]> query, long startDate, long endDate, boolean isApplicationUsed,
	        List<UUID> applicationIds, boolean isComponentUsed, String componentId, boolean isVersionIdUsed, String versionId,
	        boolean isPluginUsed, String pluginName) {
	    query.setParameter("startTime", startDate);
	    query.setParameter("endTime", endDate);

	    if (isApplicationUsed) {
	        // Ids are bound as strings, the same way componentId, versionId and the other id
	        // parameters in this class are bound.
	        List<String> ids = new ArrayList<>();
	        for (UUID applicationId : applicationIds) {
	            ids.add(applicationId.toString());
	        }
	        query.setParameterList("applicationIds", ids, StringType.INSTANCE);
	    }

	    if (isComponentUsed) {
	        if (isVersionIdUsed) {
	            query.setParameter("versionId", versionId, StringType.INSTANCE);
	        }
	        else {
	            query.setParameter("componentId", componentId, StringType.INSTANCE);
	        }
	    }

	    if (isPluginUsed) {
	        query.setParameter("pluginName", pluginName, StringType.INSTANCE);
	    }
	}

}
