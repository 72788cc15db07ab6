package com.torrotix.ds.web.rest.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Licences: the server without a licence server is in its evaluation period; a licence server URL
 * makes the RCL client (vendor ibm) ask it, the stand-in refuses and the server reports itself
 * unlicensed. No licence is granted.
 */
class LicenseIT {

    private static String get(String path) throws Exception {
        HttpResponse<String> r = TestServer.get().call("GET", path, null);
        // Any answer other than 200 fails the test, with the path and body in the message.
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        return r.body();
    }

    /**
     * Joins each global message as title|message on its own line, so a check can match a title
     * followed by the bar.
     */
    private static String messageTitles() throws Exception {
        JSONArray messages = new JSONArray(get("/rest/state/globalMessages"));
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            titles.append(messages.getJSONObject(i).optString("title")).append('|')
                  .append(messages.getJSONObject(i).optString("message")).append('\n');
        }
        return titles.toString();
    }

    @Test
    void evaluationThenRefusedLicenceServer() throws Exception {
        // Precondition: no licence server is configured when the test starts.
        assertEquals("", new JSONObject(get("/rest/system/configuration")).getString("licenseServerUrl"));
        String state = messageTitles();
        assertTrue(state.contains("Server Evaluation Mode|") && state.contains("is in evaluation mode until "), state);
        JSONObject status = new JSONObject(get("/rest/license/status"));
        assertFalse(status.getBoolean("connection"));
        assertEquals(0, status.getJSONArray("licenses").length());
        assertEquals("NONE", new JSONObject(get("/cli/license/configurableLicenseTypes"))
            .getJSONArray("licenseTypes").getJSONObject(0).getString("name"));

        try {
            HttpResponse<String> r = TestServer.get().call("PUT", "/rest/system/configuration",
                "{\"licenseServerUrl\":\"27000@127.0.0.1\"}");
            assertEquals(204, r.statusCode(), r.body());
            JSONObject config = new JSONObject(get("/rest/system/configuration"));
            assertEquals("27000@127.0.0.1", config.getString("licenseServerUrl"));
            assertEquals("UNLICENSED", config.getString("licenseMode"));
            assertTrue(messageTitles().contains("Unlicensed Server|"), messageTitles());
            status = new JSONObject(get("/rest/license/status"));
            assertFalse(status.getBoolean("connection"));
            assertEquals(0, status.getJSONArray("licenses").length());
            // The server log under its home directory shows that the licence client was asked and
            // could not reach the server.
            String log = Files.readString(TestServer.get().home().resolve("var/log/deployserver.out"));
            assertTrue(log.contains("Licence server 27000@127.0.0.1 is not reachable"), "the RCL client was not asked");
        }
        finally {
            // Restores the empty URL whatever happened; the answer of this call is not checked.
            TestServer.get().call("PUT", "/rest/system/configuration", "{\"licenseServerUrl\":\"\"}");
        }
        assertTrue(messageTitles().contains("Server Evaluation Mode|"), messageTitles());
    }
}
