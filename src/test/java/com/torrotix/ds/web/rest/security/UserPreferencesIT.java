/*
 * Integration test of a user's own preferences. As the admin it creates a new internal user; as
 * that user it reads the option lists, sets the locale and date and time patterns, dismisses an
 * alert, suppresses alerts and reads everything back. It then checks that the admin's locale is
 * still unset, that a reset alert reads false, that a date pattern the server rejects gives a 400
 * with its message, and that suppressing alerts for all users gives a 403 before the user is
 * deleted.
 */
package com.torrotix.ds.web.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A user's own preferences through /rest/security/userPreferences. */
class UserPreferencesIT {

    @Test
    void userSetsAndReadsOwnPreferences() throws Exception {
        TestServer server = TestServer.get();
        String user = "it-prefs-" + UUID.randomUUID().toString().substring(0, 8);
        String pw = "Prefs-pw-1";
        // Three-argument calls run as the admin; the five-argument form used below sends the new
        // user's name and password.
        assertEquals(200, server.call("POST", "/security/user", "{\"name\":\"" + user + "\",\"password\":\"" + pw
            + "\",\"authenticationRealm\":\"Internal Security\"}").statusCode());
        String base = "/rest/security/userPreferences";

        assertTrue(new JSONArray(server.call("GET", base + "/availableDatePatterns", null, user, pw).body()).length() > 0);
        assertTrue(server.call("GET", base + "/availableLocales", null, user, pw).body().contains("\"de\""));
        HttpResponse<String> put = server.call("PUT", base, "{\"locale\":\"de\",\"datePattern\":\"dd-MM-yyyy\","
            + "\"timePattern\":\"HH:mm\",\"calendar\":\"Gregorian\","
            + "\"defaultTeamMappingType\":\"DEFAULT_TEAM_MAPPINGS_ALL\"}", user, pw);
        assertEquals(200, put.statusCode(), put.body());
        assertEquals(200, server.call("POST", base + "/dismissAlert/it-alert", null, user, pw).statusCode());
        assertEquals(200, server.call("POST", base + "/suppressAlerts/true", null, user, pw).statusCode());

        JSONObject prefs = new JSONObject(server.call("GET", base, null, user, pw).body());
        assertEquals("de", prefs.getString("locale"));
        assertEquals("dd-MM-yyyy", prefs.getString("datePattern"));
        assertEquals("HH:mm", prefs.getString("timePattern"));
        assertTrue(prefs.getBoolean("suppressAlerts"));
        // Dismissing it-alert is stored under a key with a dismissed_ prefix.
        assertTrue(prefs.getJSONObject("dismissedUserAlerts").has("dismissed_it-alert"));
        // the admin's preferences are untouched
        assertEquals("", new JSONObject(server.call("GET", base, null).body()).optString("locale"));

        // After the reset the key is still present but false; getBoolean below would throw if the
        // key were gone.
        assertEquals(200, server.call("POST", base + "/resetAlert/it-alert", null, user, pw).statusCode());
        assertFalse(new JSONObject(server.call("GET", base, null, user, pw).body())
            .getJSONObject("dismissedUserAlerts").getBoolean("dismissed_it-alert"));

        // The server refuses yyyy.MM.dd with a 400 and a message saying it is not a valid date
        // pattern.
        HttpResponse<String> badPattern = server.call("PUT", base, "{\"datePattern\":\"yyyy.MM.dd\"}", user, pw);
        assertEquals(400, badPattern.statusCode());
        assertTrue(badPattern.body().contains("not a valid date pattern"), badPattern.body());
        // The all-users form is refused with 403 for the plain user.
        assertEquals(403, server.call("POST", base + "/suppressAlerts/all/true", null, user, pw).statusCode());
        server.call("DELETE", "/security/user/" + user, null);
    }
}
