package com.torrotix.ds.web.rest.calendar;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Scheduled requests run at their time, recurring entries, blackouts refuse requests inside them. */
class CalendarIT {
    private static final String PW = "Cal-pw-1";

    private static JSONObject body(String app, long date) throws Exception {
        return new JSONObject().put("application", app).put("applicationProcess", "quick").put("environment", "DEV")
            .put("versions", new JSONArray()).put("date", Long.toString(date));
    }

    private static String status(String request) throws Exception {
        return obj("GET", "/cli/applicationProcessRequest/requestStatus?request=" + request, null).getString("result_v2");
    }

    private static JSONArray calendar(String envId, long from, long to, String key) throws Exception {
        return obj("GET", "/rest/deploy/schedule/calendar/environment/" + envId + "/" + from + "/" + to, null).getJSONArray(key);
    }

    @Test
    void scheduledRequestRunsAtItsTimeAndRecurs() throws Exception {
        String app = unique("cal");
        createApplication(app);
        String envId = environmentWithResource(app, "DEV");
        createProcess(app, "quick");
        long now = System.currentTimeMillis();

        // scheduled an hour ahead, then moved to a few seconds from now through its calendar entry
        String request = obj("PUT", "/cli/applicationProcessRequest/request", body(app, now + 3600000L).toString())
            .getString("requestId");
        assertEquals("SCHEDULED FOR FUTURE", status(request));
        JSONObject entry = calendar(envId, now, now + 7200000L, "entries").getJSONObject(0);
        assertEquals(request, entry.getJSONObject("request").getString("id"));
        obj("PUT", "/rest/calendar/entry", new JSONObject().put("existingId", entry.getString("id"))
            .put("date", System.currentTimeMillis() + 5000).put("versions", new JSONArray()).toString());
        assertTrue(obj("GET", "/rest/calendar/entry/" + entry.getString("id"), null).getLong("scheduledDate") < now + 60000);
        waitFor("the scheduled request to run", 90000, () -> "SUCCEEDED".equals(status(request)));

        // a daily recurring request: its entry recurs on the following days
        long first = System.currentTimeMillis() + 3600000L;
        obj("PUT", "/cli/applicationProcessRequest/request", body(app, first).put("recurrencePattern", "d").toString());
        JSONArray entries = calendar(envId, first + 1000, first + 5 * 43200000L, "entries");
        assertEquals(2, entries.length(), entries.toString());
        JSONObject parent = entries.getJSONObject(0).getJSONObject("parent");
        assertEquals("recurring", parent.getString("eventType"));
        assertEquals("D", parent.getString("recurrencePattern"));
        assertEquals(first / 1000 * 1000 + 86400000L, entries.getJSONObject(0).getLong("scheduledDate"), 1000);

        // refusals: a time in the past, an unknown recurrence pattern
        HttpResponse<String> past = raw("PUT", "/cli/applicationProcessRequest/request", body(app, now - 60000).toString());
        assertEquals(400, past.statusCode());
        assertTrue(past.body().contains("Cannot schedule a process to run before the current time."), past.body());
        HttpResponse<String> pattern = raw("PUT", "/cli/applicationProcessRequest/request",
            body(app, now + 3600000L).put("recurrencePattern", "X").toString());
        assertEquals(400, pattern.statusCode());
        assertTrue(pattern.body().contains("Invalid recurrence pattern: X"), pattern.body());
    }

    @Test
    void requestInsideABlackoutIsRefused() throws Exception {
        String app = unique("black");
        createApplication(app);
        String envId = environmentWithResource(app, "DEV");
        createProcess(app, "quick");
        // a user without "Run Processes in Maintenance Mode" (which lets the admin pass blackouts)
        String user = unique("caluser");
        userWhoRunsProcesses(user, PW);

        long now = System.currentTimeMillis();
        String calendarId = obj("GET", "/cli/environment/info?application=" + q(app) + "&environment=DEV", null)
            .getString("calendarId");
        ok("PUT", "/rest/deploy/schedule/blackout", new JSONObject().put("calendarId", calendarId).put("name", "freeze")
            .put("startDate", now + 3600000L).put("endDate", now + 7200000L).toString());
        assertEquals("freeze", calendar(envId, now, now + 86400000L, "blackouts").getJSONObject(0).getString("name"));

        HttpResponse<String> inside = TestServer.get().call("PUT", "/cli/applicationProcessRequest/request",
            body(app, now + 5400000L).toString(), user, PW);
        JSONObject refused = new JSONObject(inside.body());
        assertEquals("freeze", refused.getJSONArray("blackouts").getJSONObject(0).getString("name"), inside.body());
        assertTrue(calendar(envId, now, now + 86400000L, "entries").length() == 0);
        HttpResponse<String> outside = TestServer.get().call("PUT", "/cli/applicationProcessRequest/request",
            body(app, now + 9000000L).toString(), user, PW);
        assertTrue(new JSONObject(outside.body()).has("requestId"), outside.body());

        // a system maintenance blackout, far ahead so that no other test meets it
        long start = 4102444800000L + (now % 1000) * 7200000L;
        String id = obj("POST", "/cli/calendar/maintenanceBlackout?startDate=" + start + "&endDate=" + (start + 3600000L), null)
            .getString("id");
        try {
            HttpResponse<String> maintenance = TestServer.get().call("PUT", "/cli/applicationProcessRequest/request",
                body(app, start + 60000).toString(), user, PW);
            assertEquals(id, new JSONObject(maintenance.body()).getJSONArray("blackouts").getJSONObject(0).getString("id"),
                maintenance.body());
        }
        finally {
            ok("DELETE", "/cli/calendar/maintenanceBlackout/" + id, null);
        }
    }
}
