/*
 * Static JSON builders for calendar data: recurring entries, blackouts, lists of blackouts and
 * errors. Recurring entries get the same id, name, scheduledDate and calendarIds shape that
 * CalendarEntryResource gives single entries, but with eventType recurring. Blackouts are enriched
 * with the environment and application of the calendar they belong to.
 */
package com.torrotix.ds.web.rest.calendar;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;

import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CalendarResource {
    public static JSONObject entryToJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId())
            .put("eventType", "recurring")
            .put("name", entry.getName())
            .put("scheduledDate", entry.getScheduledDate().getTime());
        
        JSONArray calendarIds = new JSONArray();
        for (Calendar calendar : entry.getCalendars()) {
            calendarIds.put(calendar.getId());
        }
        result.put("calendarIds", calendarIds);
        
        return result;
    }
    
    public static JSONObject blackoutToJSON(Blackout blackout) throws Exception {
        JSONObject blackoutJson = new JSONObject();
        blackoutJson
            .put("id", blackout.getId())
            .put("calendarId", blackout.getCalendar().getId())
            .put("name", blackout.getName())
            .put("startDate", blackout.getStartDate().getTime())
            .put("endDate", blackout.getEndDate().getTime());
        
        // The calendar factory maps the blackout's calendar to an environment. When there is none,
        // both the environment and application keys are left out; when there is one, both are
        // serialized at BASIC level.
        Environment environment = getCalendarFactory().getEnvironmentForCalendar(blackout.getCalendar());
        if (environment != null) {
            blackoutJson.put("environment", 
                    EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC));
            blackoutJson.put("application", 
                    ApplicationResource.getInstance().toJSON(environment.getApplication(), JSONOutputType.BASIC));
        }
        
        return blackoutJson;
    }
    
    public static JSONArray blackoutsToJSON(Collection<Blackout> blackouts) throws Exception {
        JSONArray blackoutsJson = new JSONArray();
        
        // Order follows the collection's iteration order, and an empty collection gives an empty
        // array.
        for (Blackout blackout : blackouts) {
            blackoutsJson.put(blackoutToJSON(blackout));
        }
        
        return blackoutsJson;
    }

    public static JSONObject errorToJSON(Throwable error) throws JSONException {
        JSONObject errorJson = new JSONObject();
        // The Throwable object itself is stored rather than its message, so how it appears in the
        // output depends on how the JSON library renders arbitrary objects.
        errorJson.put("error", error);
        return errorJson;
    }
    
    private static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
