package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Designing application processes (create, save the activity graph, get, delete). */
class ApplicationProcessResourceIT {

    @Test
    void processIsDesignedSavedReadAndDeleted() throws Exception {
        String app = unique("app");
        createApplication(app);
        String id = createProcess(app, "deploy").getString("id");
        assertEquals(id, obj("GET", "/cli/applicationProcess/info?application=" + q(app) + "&applicationProcess=deploy", null)
            .getString("id"));

        JSONObject graph = new JSONObject().put("type", "graph").put("name", "root").put("comment", "added a warning")
            .put("children", new JSONArray().put(new JSONObject().put("type", "finish").put("name", "fin"))
                .put(new JSONObject().put("type", "addWarning").put("name", "warn").put("warningMessage", "careful")))
            .put("edges", new JSONArray().put(new JSONObject().put("to", "warn").put("type", "ALWAYS").put("value", ""))
                .put(new JSONObject().put("from", "warn").put("to", "fin").put("type", "ALWAYS").put("value", "")))
            .put("offsets", new JSONArray());
        assertEquals(200, saveActivities(id, 1, graph.toString()).statusCode());
        // a stale version is refused
        assertEquals(409, saveActivities(id, 1, graph.toString()).statusCode());

        JSONObject saved = obj("GET", "/rest/deploy/applicationProcess/" + id + "/-1", null);
        assertEquals(2, saved.getInt("version"));
        assertTrue(saved.getJSONObject("rootActivity").toString().contains("\"warningMessage\":\"careful\""));

        ok("DELETE", "/cli/applicationProcess/delete?application=" + q(app) + "&processName=deploy", null);
        assertEquals(0, arr("GET", "/cli/applicationProcess?application=" + q(app), null).length());
    }

    @Test
    void incompleteProcessesAreRefused() throws Exception {
        String app = unique("app");
        createApplication(app);
        JSONObject body = new JSONObject().put("application", app).put("name", "p");
        HttpResponse<String> noRoot = raw("PUT", "/cli/applicationProcess/create", body.toString());
        assertEquals(400, noRoot.statusCode());
        assertEquals("Must provide 'rootActivity' for creating an application process.", noRoot.body().trim());

        body.put("rootActivity", new JSONObject().put("type", "graph").put("name", "r"));
        HttpResponse<String> noType = raw("PUT", "/cli/applicationProcess/create", body.toString());
        assertEquals(400, noType.statusCode());
        assertEquals("An inventory management type is required for creating an application process.", noType.body().trim());
    }

    private static HttpResponse<String> saveActivities(String id, int version, String body) throws Exception {
        String auth = Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes());
        HttpRequest req = HttpRequest.newBuilder(URI.create(TestServer.get().url(
                "/rest/deploy/applicationProcess/" + id + "/saveActivities")))
            .header("Authorization", "Basic " + auth).header("Content-Type", "application/json")
            .header("applicationProcessVersion", "" + version)
            .PUT(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
    }
}
