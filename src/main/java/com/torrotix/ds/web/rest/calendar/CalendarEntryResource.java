/*
 * Serves single calendar entries under /calendar/entry, letting callers read, reschedule or delete
 * a scheduled process run. Each entry stores its event data as a JSON string whose
 * activity.app.request.id or activity.comp.request.id key ties it to an application or component
 * process request. Every operation parses that string and goes through the linked request. It uses
 * the request to enrich the returned JSON and to find the environment whose read and execute
 * permissions must be asserted before a change. Basic and linked JSON describe the entry itself,
 * while extended JSON copies summary fields from the linked request.
 */
package com.torrotix.ds.web.rest.calendar;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/calendar/entry")
public class CalendarEntryResource extends AbstractResource<CalendarEntry> {
    /**
     * Returns a fresh instance on every call; nothing is shared between instances.
     */
    public static CalendarEntryResource getInstance() {
        return new CalendarEntryResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(CalendarEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId());
        // eventType is fixed to entry here, while recurring entries built by CalendarResource use
        // recurring, so the two kinds can be told apart within the same JSON shape.
        result.put("eventType", "entry");
        result.put("name", entry.getName());
        // Sent as milliseconds since the epoch, the same unit saveEntry reads from its date field.
        result.put("scheduledDate", entry.getScheduledDate().getTime());
        result.put("fired", entry.isFired());
        return result;
    }
    
    @Override
    protected JSONObject getLinkedJSON(CalendarEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray calendarIds = new JSONArray();
        // Only calendar ids are listed, not the calendars themselves; an entry attached to no
        // calendar gives an empty calendarIds array.
        for (Calendar calendar : entry.getCalendars()) {
            calendarIds.put(calendar.getId());
        }
        result.put("calendarIds", calendarIds);
        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(CalendarEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        // The stored event data string is parsed on every call, so text that is not valid JSON
        // makes this method throw.
        JSONObject eventJson = new JSONObject(entry.getEventData());
        UUID applicationProcessRequestId = JSONUtilities.getUUIDFromJsonObject(
                eventJson, "activity.app.request.id");
        UUID componentProcessRequestId = JSONUtilities.getUUIDFromJsonObject(
                eventJson, "activity.comp.request.id");
        // An application request id takes precedence: the component branch runs only when no
        // application id is found. With neither id, the extended JSON is an empty object.
        if (applicationProcessRequestId != null) {
            // Get request information
            JSONObject requestJson = ApplicationProcessRequestResource.getInstance().restoreToJSON(
                    applicationProcessRequestId, JSONOutputType.BASIC, JSONOutputType.LINKED);
            // The request is restored at BASIC and LINKED levels only. userName, environment,
            // application and applicationProcess are read with get, which in Jettison throws
            // JSONException on a missing key, so they must be present. snapshot and approval are
            // copied only when the request JSON has them.
            result.put("userName", requestJson.get("userName"));
            if (requestJson.has("snapshot")) {
                result.put("snapshot", requestJson.get("snapshot"));
            }
            result.put("environment", requestJson.get("environment"));
            result.put("application", requestJson.get("application"));
            result.put("applicationProcess", requestJson.get("applicationProcess"));
            if (requestJson.has("approval")) {
                result.put("approval", requestJson.get("approval"));
            }
        }
        else if (componentProcessRequestId != null) {
            //Get request information
            JSONObject requestJson = ComponentProcessRequestResource.getInstance().restoreToJSON(
                    componentProcessRequestId, JSONOutputType.BASIC, JSONOutputType.LINKED);
            // Same pattern for component requests: component and componentProcess are required
            // keys here, while version and approval are copied only when present.
            result.put("userName", requestJson.get("userName"));
            result.put("environment", requestJson.get("environment"));
            result.put("application", requestJson.get("application"));
            result.put("component", requestJson.get("component"));
            if (requestJson.has("version")) {
                result.put("version", requestJson.get("version"));
            }
            result.put("componentProcess", requestJson.get("componentProcess"));
            if (requestJson.has("approval")) {
                result.put("approval", requestJson.get("approval"));
            }
        }
        return result;
    }
    
    /**
     * Get a calendar entry
     * @param entryId The id of the calendar entry
     * @return A JSON representation of the calendar entry
     */
    @GET
    @Path("/{entryId}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getEntry(@PathParam("entryId") UUID entryId) throws Exception {
        CalendarEntry entry = getCalendarFactory().getEntryById(entryId);
        return toJSON(entry, JSONOutputType.ALL);
    }
    
    /**
     * Save changes to a scheduled process run.  Only the versions of components and the run date can be updated.
     * @param input A JSON representation of the modified schedule
     * @return The updated schedule
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject saveEntry(String input) throws Exception {
        // date is read as a Long of epoch milliseconds. Only existingId, date and, for application
        // requests, versions are used from the submission.
        JSONObject submittedJson = new JSONObject(input);
        Long date = JSONUtilities.getLongFromJsonObject(submittedJson, "date");
        
        CalendarEntry entry = null;
        Environment environment = null;
        
        // Without existingId the method ends in the TranslatableException at the bottom, so this
        // service only edits existing entries and never creates them.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        if (existingId != null) {
            entry = getCalendarFactory().getEntryById(existingId);
            JSONObject eventDataJson = new JSONObject(entry.getEventData());
            // A null result here skips the application branch; the component id is checked
            // separately below.
            UUID applicationProcessId = JSONUtilities.getUUIDFromJsonObject(eventDataJson, 
                    "activity.app.request.id");
            
            // Update the version selectors for the application process request
            if (applicationProcessId != null) {
                ApplicationProcessRequest applicationProcessRequest = 
                        getDeployRuntimeFactory().
                        getApplicationProcessRequest(applicationProcessId);
                List<VersionSelector> selectors = applicationProcessRequest.getVersionSelectorList();
                JSONArray versions = submittedJson.getJSONArray("versions");
                environment = applicationProcessRequest.getEnvironment();

                // Versions are matched to selectors by position: the i-th submitted version
                // rewrites both the component and the value of the i-th existing selector. The
                // client must therefore send versions in the selector list's order. Sending more
                // versions than there are selectors makes List.get throw
                // IndexOutOfBoundsException. For example, a versions array with one element
                // changes only the first selector and leaves the rest as they were.
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject version = versions.getJSONObject(i);
                    VersionSelector selector = selectors.get(i);
                    selector.setComponent(ComponentResource.getInstance().restore(
                            UUIDUtil.fromString(version.getString("componentId"))));
                    selector.setValue(version.getString("versionSelector"));
                }
            }
            
            // Get the environment for the component process request
            UUID componentProcessId = JSONUtilities.getUUIDFromJsonObject(eventDataJson, 
                    "activity.comp.request.id");
            // This check runs after the application branch, so if the event data held both ids,
            // the component request's environment would replace the application one. Only this
            // branch also asserts read permission on the application.
            if (componentProcessId != null) {
                ComponentProcessRequest componentProcessRequest = 
                        getDeployRuntimeFactory().
                        getComponentProcessRequest(componentProcessId);
                environment = componentProcessRequest.getEnvironment();
                Application application = environment.getApplication();
                // Check for read permission on the application.
                application.assertRead();
            }
            
            // BUG fail if neither type of ID was found.
            if (environment == null) {
                throw new RuntimeException("BUG: calendar entry event data missing request ID: entry=" 
                        + existingId);
            }
            
            // Make sure user has read and execute permission on the environment.
            environment.assertRead();
            // Both permission checks run before the date is validated or stored, so a caller
            // without rights gets a permission failure even when the date is valid.
            environment.assertExecute();
            
            // The new time must not be earlier than now. With date set to now minus 1000 ms,
            // before returns true and a TranslatableException is thrown; a time equal to or later
            // than now is stored as given.
            Date dateObject = new Date(date.longValue());
            if (dateObject.before(new Date())) {
                throw new TranslatableException("Cannot schedule a process to run before the current time.");
            } else {
                entry.setScheduledDate(date);
            }
        }
        else {
            throw new TranslatableException("Cannot create new entries with this service.");
        }

        // The updated entry is returned through toJSON with no explicit output type, unlike
        // getEntry, which asks for ALL.
        return toJSON(entry);
    }
    
    /**
     * Remove a calendar entry from the server
     * @param entryId The id of the calendar entry
     * @return An empty JSON object
     */
    @DELETE
    @Path("/{entryId}")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject deleteEntry(@PathParam("entryId") UUID entryId) throws Exception {
        CalendarEntry entry = getCalendarFactory().getEntryById(entryId);
        // Unlike saveEntry, the branch here is chosen by calling has on the literal keys before
        // the id is read. With neither key present, the request fails before any permission check
        // or deletion.
        JSONObject jsonEventData = new JSONObject(entry.getEventData());
        
        Environment environment = null;
        
        // Get the environment to check security, depending on the activity
        // type of request.
        if (jsonEventData.has("activity.app.request.id")) {
            UUID applicationProcessRequestId = 
                    JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.app.request.id");
            ApplicationProcessRequest applicationProcessRequest = 
                    getDeployRuntimeFactory().
                    getApplicationProcessRequest(applicationProcessRequestId);
            environment = applicationProcessRequest.getEnvironment();
        }
        else if (jsonEventData.has("activity.comp.request.id")) {
            UUID compProcessRequestId = 
                    JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.comp.request.id");
            ComponentProcessRequest compProcessRequest = 
                    getDeployRuntimeFactory().
                    getComponentProcessRequest(compProcessRequestId);
            environment = compProcessRequest.getEnvironment();
            Application application = environment.getApplication();
            // Check for read permission on the application.
            application.assertRead();
        }
        else {
            // BUG.  required ID not found.
            throw new RuntimeException("BUG: calendar entry event data missing request ID: entry=" 
                    + entryId);
        }

        // Check user security for the environment
        // before proceeding to delete it.
        environment.assertRead();
        // Both checks must pass before anything is removed, so a failure here leaves the entry and
        // its requests untouched.
        environment.assertExecute();
        
        // The factory reports whether the entry's requests were removed, and that result decides
        // below whether the entry itself can be deleted outright.
        boolean requestDeleted = 
                getCalendarFactory().deleteRequestsForCalendarEntry(entry);

        // Delete or detach the calendar entry depending on whether its
        // requests were deleted.
        if (requestDeleted) {
            getCalendarFactory().deleteCalendarEntry(entry);
        }
        else {
            // If the request objects were retained, the calendar entry is
            // only detached from its calendars, not deleted.
            List<Calendar> calendars = entry.getCalendars();
            // After this loop the entry belongs to no calendar, so getLinkedJSON for it would give
            // an empty calendarIds array.
            for (Calendar calendar: calendars) {
                entry.removeCalendar(calendar);
            }
            // Mark it as fired so that it isn't run.
            entry.setFired(true);
        }

        // An empty object is returned whichever branch ran, so the response does not say whether
        // the entry was deleted or only detached.
        return new JSONObject();
    }
    
    /**
     * Fetched from FactoryLookup on each call, like getCalendarFactory below; the resource caches
     * neither factory.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
