/*
 * JSON form of recurring calendar entries (scheduled process runs that repeat). Basic and linked
 * JSON describe the entry with the same keys CalendarEntryResource gives single entries, with
 * eventType recurring and the recurrence pattern. Extended JSON describes the run the entry starts,
 * read from the stored event data: the application, environment, snapshot and the user who
 * scheduled it. The request properties in the event data are never copied out.
 */
package com.torrotix.ds.web.rest.calendar;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class RecurringEntryResource extends AbstractResource<RecurringEntry> {
    private static final Logger log = Logger.getLogger(RecurringEntryResource.class);

    /**
     * Returns a fresh instance on every call; nothing is shared between instances.
     */
    public static RecurringEntryResource getInstance() {
        return new RecurringEntryResource();
    }

    @Override
    protected JSONObject getBasicJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId());
        result.put("eventType", "recurring");
        result.put("name", entry.getName());
        result.put("scheduledDate", entry.getScheduledDate().getTime());
        result.put("recurrencePattern", entry.getRecurrencePattern());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray calendarIds = new JSONArray();
        for (Calendar calendar : entry.getCalendars()) {
            calendarIds.put(calendar.getId());
        }
        result.put("calendarIds", calendarIds);
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        JSONObject eventJson = new JSONObject(entry.getEventData());

        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(eventJson, "applicationId");
        Application application = find(() -> FactoryLookup.getApplicationFactory().getApplicationForId(applicationId),
                applicationId);
        if (application != null) {
            result.put("application",
                    ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC));
        }

        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(eventJson, "environmentId");
        Environment environment = find(() -> FactoryLookup.getEnvironmentFactory().getEnvironmentForId(environmentId),
                environmentId);
        if (environment != null) {
            result.put("environment",
                    EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC));
        }

        UUID snapshotId = JSONUtilities.getUUIDFromJsonObject(eventJson, "snapshotId");
        Snapshot snapshot = find(() -> FactoryLookup.getSnapshotFactory().getSnapshotForId(snapshotId), snapshotId);
        if (snapshot != null) {
            result.put("snapshot",
                    SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC));
        }

        UUID applicationProcessId = JSONUtilities.getUUIDFromJsonObject(eventJson, "applicationProcessId");
        if (applicationProcessId != null) {
            result.put("applicationProcessId", applicationProcessId);
        }

        String userId = JSONUtilities.getStringFromJsonObject(eventJson, "userId");
        if (StringUtils.isNotEmpty(userId)) {
            SecurityUser user = FactoryLookup.getUserFactory().getUserById(userId);
            if (user != null) {
                result.put("userName", user.getName());
            }
        }
        return result;
    }

    /**
     * Looks an entity up by an id from the event data. The entry may outlive what it names: an
     * absent id or an entity deleted since gives null, so the entry is still listed.
     */
    private static <T> T find(Supplier<T> lookup, UUID id) {
        if (id == null) {
            return null;
        }
        try {
            return lookup.get();
        }
        catch (IllegalArgumentException e) {
            log.debug("Recurring entry names a missing object: id=" + id, e);
            return null;
        }
    }
}
