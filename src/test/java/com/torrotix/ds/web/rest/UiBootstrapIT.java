/*
 * Integration tests for the calls the web UI makes when it starts (state, global messages,
 * navigation and documentation links) and for the CSP report endpoint. get asserts a 200 status
 * and returns the body, so each check also fails on an unexpected status. The expected texts
 * depend on the test server's setup, such as no default import agent being set.
 */
package com.torrotix.ds.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** What the web UI loads first: state, navigation, documentation links; CSP reports. */
class UiBootstrapIT {

    private static String get(String path) throws Exception {
        HttpResponse<String> r = TestServer.get().call("GET", path, null);
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        return r.body();
    }

    @Test
    void stateNavigationAndDocLinks() throws Exception {
        // The state call returns an empty JSON object for this server.
        assertEquals("{}", get("/rest/state"));
        JSONArray messages = new JSONArray(get("/rest/state/globalMessages"));
        assertTrue(messages.toString().contains("Default Import Agent Not Set"), messages.toString());

        // The navigation response mixes JSON fragments with script text, as the unquoted
        // defaultTab key shows, so it is checked by substrings rather than parsed.
        String nav = get("/rest/navigation");
        assertTrue(nav.contains("{\"id\":\"dashboard\",\"label\":\"Dashboard\",\"hash\":\"dashboard\"}"), nav);
        assertTrue(nav.contains("defaultTab: \"dashboard\""), nav);
        // The file separator "/" appears escaped as \/ in the JSON text.
        assertTrue(nav.contains("\"Settings Tab\":true") && nav.contains("\"serverFileSeparator\":\"\\/\""), nav);
        assertTrue(!nav.contains("@@"), nav);

        // The links must include howToRunAgentUrl and a productUrl starting with https, and must
        // leave out elkUrl.
        JSONObject links = new JSONObject(get("/rest/deploy/docLinks"));
        assertTrue(links.getString("productUrl").startsWith("https://"), links.toString());
        assertTrue(links.has("howToRunAgentUrl") && !links.has("elkUrl"), links.toString());
    }

    @Test
    void cspReportsAreTakenWithoutLogin() throws Exception {
        // Null user and password send the report with no credentials; it is accepted with 204 and
        // no body.
        HttpResponse<String> r = TestServer.get().call("POST", "/rest/csp/report",
            "{\"csp-report\":{\"document-uri\":\"http://localhost/\",\"violated-directive\":\"script-src\"}}", null, null);
        assertEquals(204, r.statusCode(), r.body());
        // everything else under /rest still needs a login
        assertEquals(401, TestServer.get().call("GET", "/rest/navigation", null, null, null).statusCode());
    }
}
