/*
 * Integration tests for the read-only /rest/release feed. Both tests first read currentTime from
 * integrationVersion and pass it as modifiedAfter, so objects created later must appear in the
 * feed, while data from other tests may appear as well. Because of that, entries are looked up by
 * id through byId rather than by position. call asserts a 200 status and returns the body text.
 */
package com.torrotix.ds.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The read-only feed for a release-management server under /rest/release. */
class UCReleaseIT {

    /**
     * Fails with the method, path and body when the status is not 200, and otherwise returns the
     * body.
     */
    private static String call(String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        assertEquals(200, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }

    /**
     * A linear search by id; when the id is absent it throws an AssertionError that prints the
     * whole array, which fails the test.
     */
    private static JSONObject byId(JSONArray array, String id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(id + " not in " + array);
    }

    @Test
    void feedListsApplicationsEnvironmentsAndComponentsChangedSinceATime() throws Exception {
        long since = new JSONObject(call("GET", "/rest/release/integrationVersion", null)).getLong("currentTime");
        // A nanoTime suffix keeps the names from colliding with earlier runs.
        String suffix = "" + System.nanoTime();
        String comp = new JSONObject(call("PUT", "/cli/component/create", "{\"name\":\"rel-comp-" + suffix
            + "\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}")).getString("id");
        String app = new JSONObject(call("PUT", "/cli/application/create", "{\"name\":\"rel-app-" + suffix + "\"}"))
            .getString("id");
        call("PUT", "/cli/application/addComponentToApp?application=" + app + "&component=" + comp, null);
        // The environment id arrives as plain body text, so it is trimmed before comparison.
        String env = call("PUT", "/cli/environment/createEnvironment?application=" + app + "&name=rel-env-" + suffix, null).trim();

        JSONObject listed = byId(new JSONArray(call("GET", "/rest/release/syncApplications?modifiedAfter=" + since, null)), app);
        // Index 0 is safe because this application has exactly one component.
        assertEquals(comp, listed.getJSONArray("components").getJSONObject(0).getString("id"));
        JSONObject one = new JSONObject(call("GET", "/rest/release/application/" + app, null));
        assertEquals(env, one.getJSONArray("environments").getJSONObject(0).getString("id"));
        byId(new JSONArray(call("GET", "/rest/release/environments?modifiedAfter=" + since, null)), env);
        byId(new JSONArray(call("GET", "/rest/release/components", null)), comp);
        // The count covers all applications, so only a lower bound of 1 can be asserted.
        assertTrue(new JSONObject(call("GET", "/rest/release/applicationCount", null)).getInt("appCount") >= 1);

        // nothing changed after now
        long later = System.currentTimeMillis() + 60_000;
        assertEquals("[]", call("GET", "/rest/release/syncApplications?modifiedAfter=" + later, null).trim());
        assertEquals(404, TestServer.get().call("GET", "/rest/release/application/no-such-app-" + suffix, null).statusCode());
    }

    @Test
    void pagedVersionFeedCountsVersionsNotTheirStatuses() throws Exception {
        long since = new JSONObject(call("GET", "/rest/release/integrationVersion", null)).getLong("currentTime");
        String suffix = "" + System.nanoTime();
        String comp = "rel-paged-" + suffix;
        call("PUT", "/cli/component/create", "{\"name\":\"" + comp
            + "\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
        // Three versions each carrying two statuses give six version-status pairs; the feed must
        // still count three versions.
        String[] statuses = {"rel-a-" + suffix, "rel-b-" + suffix};
        for (String status : statuses) {
            call("POST", "/cli/status/createStatus?type=version&status=" + status, null);
        }
        for (String version : new String[] {"1", "2", "3"}) {
            call("POST", "/cli/version/createVersion?component=" + comp + "&name=" + version, null);
            for (String status : statuses) {
                assertEquals(204, TestServer.get().call("PUT", "/cli/version/addStatus?component=" + comp
                    + "&version=" + version + "&status=" + status, null).statusCode());
            }
        }

        // one page as large as the whole feed holds every version, whatever statuses they carry
        int all = new JSONArray(call("GET", "/rest/release/versions?modifiedAfter=" + since, null)).length();
        // At least the three versions created here must be present; others may come from other
        // tests.
        assertTrue(all >= 3, "" + all);
        assertEquals(all, new JSONArray(call("GET", "/rest/release/versions?modifiedAfter=" + since
            + "&startIndex=0&pageSize=" + all, null)).length());
    }
}
