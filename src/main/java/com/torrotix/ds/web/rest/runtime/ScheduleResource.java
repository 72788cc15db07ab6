/*
 * Serves the deployment schedule over REST: calendar views for a time window, moving scheduled and
 * recurring entries, listing the versions a recurring entry targets, and creating, editing, moving
 * and deleting blackouts. Each calendar view returns the same three keys, "entries", "blackouts"
 * and "maintenanceBlackouts", and differs only in which calendar scopes the entries and blackouts.
 * The entries come from getJsonEntries, which gathers component and application requests, drops
 * those in environments the user cannot read, flags execute rights, and appends expanded
 * recurring-entry instances. Times in paths and bodies are epoch milliseconds turned into Date
 * objects. Factories are looked up on each use, so the resource keeps no state between requests
 * beyond the injected request context.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewAppRequest;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewCompRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.VersionResolver;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.web.cli.rest.deploy.CalendarCLIResource;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.calendar.CalendarResource;
import com.torrotix.ds.web.rest.calendar.RecurringEntryResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.security.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * All paths below are relative to this root; the calendar views take the window as two trailing
 * millisecond path segments.
 */
@Path("/deploy/schedule")
public class ScheduleResource {
    /**
     * Only written to when a recurring entry's conversion throws a SecurityException, at debug
     * level.
     */
    private final static Logger log = Logger.getLogger(ScheduleResource.class);
    
    @Context
    UriInfo uriInfo;
    
    
    /**
     * Builds the calendar across all calendars: entries are unscoped, and blackouts come from the
     * factory by date rather than from a single calendar.
     */
    @GET
    @Path("/calendar/{fromTime}/{toTime}")
    @Produces({"application/json"})
    public JSONObject getCalendar(
            @PathParam("fromTime") Long fromTime, 
            @PathParam("toTime") Long toTime) throws Exception {
        // The tab permission is checked before any data is read.
        SecuritySchemaHelper.getInstance().assertAction("Deployment Calendar Tab");
        
        JSONObject calendarJson = new JSONObject();
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        // A null calendar leaves the request lookups unscoped and makes getJsonEntries pull
        // recurring entries from the factory by date instead of from one calendar's list.
        JSONArray entriesJsonArray = getJsonEntries(null, fromTime, toTime);

        List<Blackout> blackouts = getCalendarFactory().getBlackoutsByDate(fromDate, toDate);
        JSONArray blackoutsJsonArray = CalendarResource.blackoutsToJSON(blackouts);
        
        calendarJson.put("entries", entriesJsonArray);
        calendarJson.put("blackouts", blackoutsJsonArray);
        
        // Maintenance blackouts come from the same overlap query in every calendar view, whatever
        // the scope.
        calendarJson.put("maintenanceBlackouts",
            getMaintenanceBlackoutsJSON(fromTime, toTime));
        
        return calendarJson;
    }
    
    /**
     * Same response shape as the global view, but entries and blackouts are limited to the
     * snapshot's own calendar.
     */
    @GET
    @Path("/calendar/snapshot/{snapshotId}/{fromTime}/{toTime}")
    @Produces({"application/json"})
    public JSONObject getSnapshotCalendar(
            @PathParam("snapshotId") SnapshotParam snapshotParam,
            @PathParam("fromTime") Long fromTime, 
            @PathParam("toTime") Long toTime) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        Snapshot snapshot = snapshotParam.getValue();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        Calendar calendar = snapshot.getCalendar();
        JSONArray entries = getJsonEntries(calendar, fromTime, toTime);
        JSONArray blackouts = CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        calendarJson.put("maintenanceBlackouts",
            getMaintenanceBlackoutsJSON(fromTime, toTime));
        
        return calendarJson;
    }
    
    /**
     * Entries are limited to the application's calendar, while blackouts are the union of that
     * calendar's and every environment calendar's blackouts in the window.
     */
    @GET
    @Path("/calendar/application/{applicationId}/{fromTime}/{toTime}")
    @Produces({"application/json"})
    public JSONObject getApplicationCalendar(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("fromTime") Long fromTime, 
            @PathParam("toTime") Long toTime) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        Application application = applicationParam.getValue();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        Calendar calendar = application.getCalendar();
        JSONArray entries = getJsonEntries(calendar, fromTime, toTime);
        JSONArray blackouts = CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        // Environment blackouts are appended after the application's own, so the array lists the
        // application calendar first, then each environment in getEnvironmentList order.
        for (Environment environment : application.getEnvironmentList()) {
            Calendar environmentCalendar = environment.getCalendar();
            List<Blackout> environmentBlackouts = environmentCalendar.getBlackouts(fromDate, toDate);
            for (Blackout blackout : environmentBlackouts) {
                blackouts.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        calendarJson.put("maintenanceBlackouts",
            getMaintenanceBlackoutsJSON(fromTime, toTime));
        
        return calendarJson;
    }
    
    /**
     * Lists the versions a recurring entry would deploy, read from its stored event JSON:
     * "environmentId" is required, and "versions" may be an array of selector objects or an object
     * keyed by component id. If "versions" is absent in both shapes the result is {"versions":
     * []}.
     */
    @GET
    @Path("/calendar/application/{recurringId}/versions")
    @Produces({"application/json"})
    public JSONObject getRecurringEntryVersions(@PathParam("recurringId") UUID id) throws Exception {
        JSONObject calendarJson = new JSONObject();
        JSONArray results = new JSONArray();
        
        List<Version> resultList = new ArrayList<Version>();
        
        RecurringEntry entry = getCalendarFactory().getRecurringEntryById(id);
        JSONObject eventJson = new JSONObject(entry.getEventData());
        String envIDString = eventJson.getString("environmentId");
        Environment env = getEnvironmentFactory().getEnvironmentForId(UUIDUtil.fromString(envIDString));
        
        // Each helper is treated as absent when it returns null; the check below rejects data
        // where both report a value.
        JSONArray versionArray = JSONUtilities.getJsonArrayFromJsonObject(eventJson, "versions");
        JSONObject versionObject = JSONUtilities.getJsonObjectFromJsonObject(eventJson, "versions");
        if (versionArray != null && versionObject != null) {
            throw new TranslatableException(
                "Attempting to retrieve Application Process Request Versions Failed: The stored versions "
                + "JSON claims to be both a JSONArray and a JSONObject.");
        }
        
        // The array shape keeps order and duplicates; the object shape below goes through a
        // HashSet, so order is lost and versions the Version class considers equal appear once.
        if (versionArray != null) {
            resultList = getRecurringEntryVersionsFromArray(versionArray, env);
        }
        if (versionObject != null) {
            resultList = new ArrayList<Version>(getRecurringEntryVersionsFromObject(versionObject, env));
        }
        
        // Each version is serialized with BASIC and LINKED output, so the result carries links
        // rather than full nested objects.
        for (Version version : resultList) {
            JSONObject versionJson = VersionResource.getInstance()
                .toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
            results.put(versionJson);
        }
        calendarJson.put("versions", results);
        return calendarJson;
    }

/**
 * Walks every key of the versions object and accumulates into one set, resolving string values as
 * selectors and array values as explicit version ids. For example {"A": "s", "B": ["v1", "v2"]}
 * resolves "s" for component A in env and adds versions v1 and v2 by id.
 */
private Set<Version> getRecurringEntryVersionsFromObject(JSONObject versionObject, Environment env)
        throws JSONException {
    Set<Version> resultSet = new HashSet<Version>();
    
    Iterator<String> keys = versionObject.keys();
    while (keys.hasNext()) {
        String key = keys.next();
        // keys are component ids; a value is either a version selector or an array of version ids
        JSONArray versions = versionObject.optJSONArray(key);
        // optJSONArray returns null when the value is not an array, so a string value lands in the
        // selector branch and getString reads it there.
        if (versions == null) {
            Component comp = new ComponentParam(key).getValue();
            resultSet.addAll(getVersionsFromSelector(comp, env, versionObject.getString(key)));
        }
        else {
            for (int i = 0; i < versions.length(); i++) {
                String versionId = versions.getString(i);
                // Explicit ids are looked up directly and skip the resolver, so they do not depend
                // on the environment.
                Version version = getVersionFactory().getVersionForId(UUIDUtil.fromString(versionId));
                resultSet.add(version);
            }
        }
    }
    
    return resultSet;
}

/**
 * Builds a resolver for one component in the given environment, with its second constructor
 * argument passed as null, and returns whatever list it resolves the selector string to.
 */
private List<Version> getVersionsFromSelector(Component component, Environment env, String selector) {
    VersionResolver versionResolver = new VersionResolver(env, null, component);
    return versionResolver.resolveValue(selector);
}

/**
 * Each element must carry "componentId" and "versionSelector"; the resolved lists are concatenated
 * in element order.
 */
private List<Version> getRecurringEntryVersionsFromArray(JSONArray versionArray, Environment env)
        throws JSONException {
    List<Version> resultList = new ArrayList<Version>();
    
    for (int index = 0; index < versionArray.length(); index++) {
        // Going through toString lets an element stored either as a nested JSONObject or as a JSON
        // string be parsed the same way.
        JSONObject versionSelector = new JSONObject(versionArray.get(index).toString());
        Component component = ComponentResource.getInstance().restore(UUIDUtil.fromString(versionSelector.getString("componentId")));
        resultList.addAll(getVersionsFromSelector(component, env, versionSelector.getString("versionSelector")));
    }
    
    return resultList;
}
    
    /**
     * Same shape as the other views, scoped to the component's calendar, but the only view that
     * passes true for includeAllComponentRequests to the request lookup.
     */
    @GET
    @Path("/calendar/component/{componentId}/{fromTime}/{toTime}")
    @Produces({"application/json"})
    public JSONObject getComponentCalendar(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("fromTime") Long fromTime, 
            @PathParam("toTime") Long toTime) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        Component component = componentParam.getValue();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);

        Calendar calendar = component.getCalendar();
        JSONArray entries = getJsonEntries(calendar, fromTime, toTime, true);
        JSONArray blackouts = CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        calendarJson.put("maintenanceBlackouts",
            getMaintenanceBlackoutsJSON(fromTime, toTime));
        
        return calendarJson;
    }
    
    /**
     * Scoped to the environment's own calendar; blackouts are copied into a fresh list before
     * serialization.
     */
    @GET
    @Path("/calendar/environment/{environmentId}/{fromTime}/{toTime}")
    @Produces({"application/json"})
    public JSONObject getEnvironmentCalendar(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("fromTime") Long fromTime, 
            @PathParam("toTime") Long toTime) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        Environment environment = environmentParam.getValue();
        Calendar calendar = environment.getCalendar();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        List<Blackout> blackouts = new ArrayList<Blackout>();
        blackouts.addAll(calendar.getBlackouts(fromDate, toDate));

        JSONArray entriesJsonArray = getJsonEntries(calendar, fromTime, toTime);
        JSONArray blackoutsJsonArray = CalendarResource.blackoutsToJSON(blackouts);
        
        calendarJson.put("entries", entriesJsonArray);
        calendarJson.put("blackouts", blackoutsJsonArray);
        calendarJson.put("maintenanceBlackouts", 
        	getMaintenanceBlackoutsJSON(fromTime, toTime));

        return calendarJson;
    }
    
    /**
     * Reschedules a one-off calendar entry to the given time unless a blackout covers that
     * instant. The entry's event data must hold "activity.app.request.id"; the application process
     * request it names decides which environment needs execute permission. Returns {"blackouts":
     * [...]} and leaves the entry alone when any are found, or an empty object once the date is
     * set.
     */
    @GET
    @Path("/entry/{entryId}/moveTo/{time}")
    @Produces({"application/json"})
    public JSONObject moveProcess(
            @PathParam("entryId") UUID entryId,
            @PathParam("time") Long time) throws Exception {
        
        JSONObject result = new JSONObject();
        CalendarEntry entry = getCalendarFactory().getEntryById(entryId);
        
        JSONObject eventJSON = new JSONObject(entry.getEventData());
        String appProcessRequestIdString = eventJSON.getString("activity.app.request.id");
        UUID appProcessRequestId = UUIDUtil.fromString(appProcessRequestIdString);
        
    	ApplicationProcessRequest applicationProcessRequest = ApplicationProcessRequestResource.getInstance().
    		restore(appProcessRequestId);
    	Environment env = applicationProcessRequest.getEnvironment();
    	// The permission check runs before any blackout lookup or date change.
    	env.assertExecute();
    	
        JSONArray blackoutJsonArray = new JSONArray();
        Date date = new Date(time);
        
        // The entry can belong to several calendars; blackouts from all of them are collected,
        // each queried with the target time as both start and end of the range.
        for (Calendar calendar : entry.getCalendars()) {
            List<Blackout> blackouts = calendar.getBlackouts(date, date);
            
            for (Blackout blackout : blackouts) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        // A single blackout from any calendar is enough to block the move. For example, if two
        // calendars each report one blackout, the response holds a two-element array and nothing
        // is saved.
        if (blackoutJsonArray.length() > 0) {
            result.put("blackouts", blackoutJsonArray);
        }
        else {
            entry.setScheduledDate(time);
        }
        
        return result;
    }
    
    /**
     * Same blocking rule as moveProcess, applied to a recurring entry; here the environment comes
     * straight from the event's "environmentId" instead of from an application process request.
     */
    @GET
    @Path("/recurring/{entryId}/moveTo/{time}")
    @Produces({"application/json"})
    public JSONObject moveRecurringEntry(
            @PathParam("entryId") UUID entryId,
            @PathParam("time") Long time) throws Exception {
        
        JSONObject result = new JSONObject();
        JSONArray blackoutJsonArray = new JSONArray();
        Date date = new Date(time);
        
        RecurringEntry entry = getCalendarFactory().getRecurringEntryById(entryId);
        JSONObject eventJSON = new JSONObject(entry.getEventData());
        String envIDString = JSONUtilities.getStringFromJsonObject(eventJSON, "environmentId");
        // When the event data has no environmentId, or an empty one, no environment check runs
        // before the blackout test.
        if (!StringUtils.isEmpty(envIDString)) {
        	UUID id = UUIDUtil.fromString(envIDString);
        	Environment env = getEnvironmentFactory().getEnvironmentForId(id);
        	env.assertExecute();
        }
        
        for (Calendar calendar : entry.getCalendars()) {
            List<Blackout> blackouts = calendar.getBlackouts(date, date);
            
            for (Blackout blackout : blackouts) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        if (blackoutJsonArray.length() > 0) {
            result.put("blackouts", blackoutJsonArray);
        }
        else {
            entry.setScheduledDate(time);
        }
        
        return result;
    }
    
    /**
     * Creates or updates a blackout from a JSON body with "calendarId", "name", "startDate",
     * "endDate" in milliseconds, and an optional "blackoutId". The caller needs "Edit Basic
     * Settings" on the environment that owns the given calendar. Without a blackoutId a new
     * blackout is created on that calendar; with one, the existing blackout is edited in place.
     * The response is always an empty JSON object.
     */
    @PUT
    @Path("/blackout")
    @Produces({"application/json"})
    public JSONObject scheduleBlackout(String input) throws Exception {
        JSONObject result = new JSONObject();

        JSONObject submittedJson = new JSONObject(input);
        
        UUID calendarId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "calendarId");
        Calendar calendar = getCalendarFactory().getCalendarById(calendarId);
        Environment environment = getCalendarFactory().getEnvironmentForCalendar(calendar);
        environment.assertAction("Edit Basic Settings");
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        Long startDateMilliseconds = JSONUtilities.getLongFromJsonObject(submittedJson, "startDate");
        // The Date objects are only used when creating; the update branch passes the raw
        // millisecond values to the setters.
        Date startDate = new Date(startDateMilliseconds);
        Long endDateMilliseconds = JSONUtilities.getLongFromJsonObject(submittedJson, "endDate");
        Date endDate = new Date(endDateMilliseconds);
        UUID blackoutId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "blackoutId");
        
        if (blackoutId == null) {
            try {
                calendar.createBlackout(name, startDate, endDate);
            }
            catch (CalendarException e) {
                // Calendar failures are rewrapped with a translatable message, keeping the
                // original as the cause.
                throw new TranslatableException("Blackout scheduling failed.", e);
            }
        }
        else {
            // An update does not move the blackout to calendarId; it stays on its own calendar.
            Blackout blackout = getCalendarFactory().getBlackoutById(blackoutId);
            // The blackout may sit on a different calendar than calendarId, so permission is
            // checked again against the environment owning the blackout's own calendar.
            getCalendarFactory().getEnvironmentForCalendar(blackout.getCalendar()).assertAction("Edit Basic Settings");
            blackout.setName(name);
            blackout.setStartDate(startDateMilliseconds);
            blackout.setEndDate(endDateMilliseconds);
        }
        return result;
    }
    
    /**
     * Moves a blackout to a new start and end after the environment permission check and returns
     * its updated JSON form.
     */
    @GET
    @Path("/blackout/{blackoutId}/moveTo/{startTime}/{endTime}")
    @Produces({"application/json"})
    public JSONObject moveBlackout(
            @PathParam("blackoutId") UUID blackoutId,
            @PathParam("startTime") Long startTime, 
            @PathParam("endTime") Long endTime) throws Exception {
        Blackout blackout = getCalendarFactory().getBlackoutById(blackoutId);
        
        Calendar calendar = blackout.getCalendar();
        Environment environment = getCalendarFactory().getEnvironmentForCalendar(calendar);
        environment.assertAction("Edit Basic Settings");
        
        blackout.setStartDate(startTime);
        blackout.setEndDate(endTime);
        return CalendarResource.blackoutToJSON(blackout);
    }
    
    /**
     * Deletes a blackout after the same environment permission check and answers with an empty 200
     * response.
     */
    @DELETE
    @Path("/blackout/{blackoutId}")
    @Produces({"text/plain"})
    public Response deleteBlackout(@PathParam("blackoutId") UUID blackoutId) throws Exception {
        Blackout blackout = getCalendarFactory().getBlackoutById(blackoutId);
        
        Calendar calendar = blackout.getCalendar();
        Environment environment = getCalendarFactory().getEnvironmentForCalendar(calendar);
        environment.assertAction("Edit Basic Settings");
        
        getCalendarFactory().deleteBlackout(blackout);
        return Response.ok().build();
    }

    /**
     * Defaults includeAllComponentRequests to false; only the component view asks for true.
     */
    private JSONArray getJsonEntries(Calendar calendar, Long fromTime, Long toTime) throws Exception {
        return getJsonEntries(calendar, fromTime, toTime, false);
    }
    
    /**
     * Builds the entries array in three blocks: component requests, then application requests,
     * then recurring-entry instances. The calendar, null included, is passed unchanged to both
     * request lookups. Permissions are resolved in two batched queries rather than per request:
     * first which environments are readable, then which of those are executable. For example, with
     * requests in E1 and E2 where the user reads only E1 and executes nothing, only E1's requests
     * remain and each application entry carries executeEnvironment false.
     */
    private JSONArray getJsonEntries(Calendar calendar,
            Long fromTime, Long toTime, Boolean includeAllComponentRequests) throws Exception {
        
        List<CalendarViewCompRequest> compRequests =
                getDeployRuntimeFactory
                    ().getCalendarViewCompRequests(fromTime, toTime, calendar, includeAllComponentRequests);
        List<CalendarViewAppRequest> appRequests =
                getDeployRuntimeFactory().getCalendarViewAppRequests(fromTime, toTime, calendar);

        // find what environments the user can read
        Set<String> envSecResourceIdSet = new HashSet<String>();
        for (CalendarViewAppRequest appRequest : appRequests) {
            envSecResourceIdSet.add(appRequest.getEnvironmentSecResourceId());
        }
        for (CalendarViewCompRequest compRequest : compRequests) {
            envSecResourceIdSet.add(compRequest.getEnvironmentSecResourceId());
        }
        Action environmentRead = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Environment.class);
        Set<String> readableEnvironmentResourceIds = SecuritySchemaHelper
                .getInstance()
                    .getResourceIdSetUserHasActionTo(environmentRead, new ArrayList<String>(envSecResourceIdSet));

        // find what environments the user can execute
        Action environmentExecute = SecuritySchemaHelper.getInstance().getExecuteActionForSecuredClass(Environment.class);
        // Only readable ids are tested, so an environment can be flagged executable only if it
        // also passed the read filter.
        Set<String> executableResourceIds = SecuritySchemaHelper
            .getInstance()
                .getResourceIdSetUserHasActionTo(environmentExecute,
                    new ArrayList<String>(readableEnvironmentResourceIds));

        // filter the component requests by resource id
        List<CalendarViewCompRequest> securityFilteredCompRequests = new ArrayList<CalendarViewCompRequest>();
        // Requests in environments the user cannot read are dropped entirely rather than shown
        // without detail.
        for (CalendarViewCompRequest compRequest : compRequests) {
            if (readableEnvironmentResourceIds.contains(compRequest.getEnvironmentSecResourceId())) {
                securityFilteredCompRequests.add(compRequest);
            }
        }
        compRequests = securityFilteredCompRequests;

        // filter the app requests by resource id
        List<CalendarViewAppRequest> securityFilteredAppRequests = new ArrayList<CalendarViewAppRequest>();
        for (CalendarViewAppRequest appRequest : appRequests) {
            if (readableEnvironmentResourceIds.contains(appRequest.getEnvironmentSecResourceId())) {
                securityFilteredAppRequests.add(appRequest);
            }
        }
        appRequests = securityFilteredAppRequests;

        // build the json for the filtered requests
        JSONArray entriesJsonArray = new JSONArray();
        // Component entries get no executeEnvironment flag; only application entries and recurring
        // entries do.
        for (CalendarViewCompRequest compRequest : compRequests) {
            entriesJsonArray.put(CalendarViewCompRequestResource
                .getInstance().toJSON(compRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
        for (CalendarViewAppRequest appRequest : appRequests) {
            JSONObject appEntryJson = CalendarViewAppRequestResource
                .getInstance().toJSON(appRequest, JSONOutputType.BASIC, JSONOutputType.LINKED);
            // flag whether the user can execute on the request's environment
            appEntryJson.put("executeEnvironment",
                executableResourceIds.contains(appRequest.getEnvironmentSecResourceId()));
            entriesJsonArray.put(appEntryJson);
        }

        // add the recurring entries from the calendar factory
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        List<RecurringEntry> recurringEntries;
        // Starting the range at epoch 0 keeps series that began before fromTime; getInstances
        // narrows each series to the window afterwards.
        if (calendar == null) {
            recurringEntries = getCalendarFactory().getRecurringEntriesByDate(new Date(0), toDate);
        }
        else {
            // A calendar's list is not filtered by date here; the window is applied by
            // getInstances in getRecurringEntryChildren.
            recurringEntries = calendar.getRecurringEntryList();
        }
        JSONArray recurringEntriesJson =
                getRecurringEntryChildren(recurringEntries, fromDate, toDate, executableResourceIds);
        for (int i = 0; i < recurringEntriesJson.length(); i++) {
            entriesJsonArray.put(recurringEntriesJson.get(i));
        }

        return entriesJsonArray;
    }
    
    /**
     * Expands each recurring entry into one JSON object per instance in the window, using the
     * series JSON as a base and overlaying the instance's fields. The instance at the series' own
     * scheduled date is skipped. getInstances runs before the try, so only exceptions raised while
     * building JSON are caught below.
     */
    private JSONArray getRecurringEntryChildren(List<RecurringEntry> recurringEntries,
            Date fromDate, Date toDate, Set<String> executableResourceIds) throws Exception {
        JSONArray entriesJsonArray = new JSONArray();

        for (RecurringEntry recurringEntry : recurringEntries) {
            List<CalendarEntry> childEntryList = recurringEntry.getInstances(fromDate, toDate);
            try {
                JSONObject recurringEntryJson = RecurringEntryResource.getInstance().
                    toJSON(recurringEntry, JSONOutputType.ALL);
                
                // flag whether the user can execute on the entry's environment
                JSONObject eventJson = new JSONObject(recurringEntry.getEventData());
                String envIDString = JSONUtilities.getStringFromJsonObject(eventJson, "environmentId");
                if (!StringUtils.isEmpty(envIDString)) {
                    UUID id = UUIDUtil.fromString(envIDString);
                    Environment env = getEnvironmentFactory().getEnvironmentForId(id);
                    // The flag is only added when the event data names an environment; entries
                    // without one carry no executeEnvironment key.
                    recurringEntryJson.put("executeEnvironment",
                        executableResourceIds.contains(env.getSecurityResourceId()));
                }
                
                for (CalendarEntry childEntry : childEntryList) {
                    // This skips the occurrence that coincides with the series' own scheduled
                    // date, so only the other occurrences become children.
                    if (!childEntry.getScheduledDate().equals(recurringEntry.getScheduledDate())) {
                        JSONObject childEntryJson = CalendarEntryResource.getInstance().toJSON(childEntry);
                        // The string round trip gives each child its own copy; writing the child's
                        // keys into recurringEntryJson itself would let children overwrite one
                        // another and the nested parent.
                        JSONObject finalChildJson = new JSONObject(recurringEntryJson.toString());
                        Iterator<?> childEntryKeys = childEntryJson.keys();
                        while (childEntryKeys.hasNext()) {
                            String key = (String)childEntryKeys.next();
                            // Child keys overwrite series keys, so a key present in both takes the
                            // instance's value.
                            finalChildJson.put(key, childEntryJson.get(key));
                        }
                        finalChildJson.put("parent", recurringEntryJson);
                        // Children are marked locked and typed "child", and the untouched series
                        // JSON is nested under "parent".
                        finalChildJson.put("locked", true);
                        finalChildJson.put("eventType", "child");
                        entriesJsonArray.put(finalChildJson);
                    }
                }
            }
            catch (SecurityException e) {
                log.debug("Security error reading a recurring entry " + recurringEntry, e);
            }
        }

        return entriesJsonArray;
    }

	/**
	 * Returns maintenance blackouts overlapping the window; the Long arguments callers pass are
	 * unboxed into these primitive parameters.
	 */
	private JSONArray getMaintenanceBlackoutsJSON(long fromTime, long toTime) throws JSONException {
		List<MaintenanceBlackout> mbs = getCalendarFactory().
			getMaintenanceBlackoutsThatOverlapPeriod(fromTime, toTime);
		return CalendarCLIResource.maintenanceBlackoutsToJSON(mbs);
	}
    
    /**
     * Each getter fetches the factory from FactoryLookup on every call; none is cached in this
     * resource.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
    
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
}
