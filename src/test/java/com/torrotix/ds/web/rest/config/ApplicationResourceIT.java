package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Applications over /cli/application and /rest/deploy/application. */
class ApplicationResourceIT {

    @Test
    void applicationIsCreatedListedUpdatedFilledAndDeleted() throws Exception {
        String app = unique("app");
        String id = createApplication(app).getString("id");
        assertTrue(ok("GET", "/cli/application", null).contains("\"" + app + "\""));
        assertEquals(id, obj("GET", "/rest/deploy/application/" + id, null).getString("id"));

        obj("PUT", "/rest/deploy/application", new JSONObject().put("existingId", id).put("name", app)
            .put("description", "changed").toString());
        assertEquals("changed", obj("GET", "/cli/application/info?application=" + q(app), null).getString("description"));

        String comp = componentWithVersions(app);
        assertEquals(comp, arr("GET", "/cli/application/componentsInApplication?application=" + q(app), null)
            .getJSONObject(0).getString("name"));

        String dev = environmentWithResource(app, "DEV");
        String prod = environmentWithResource(app, "PROD");
        ok("PUT", "/rest/deploy/application/" + id + "/orderEnvironments", new JSONArray().put(prod).put(dev).toString());
        JSONArray envs = arr("GET", "/cli/application/environmentsInApplication?application=" + q(app), null);
        assertEquals("PROD", envs.getJSONObject(0).getString("name"));
        assertEquals("DEV", envs.getJSONObject(1).getString("name"));

        // a property set twice: the second save of the versioned sheet
        for (String value : new String[] {"v1", "v2"}) {
            obj("PUT", "/cli/application/propValue", new JSONObject().put("application", app).put("name", "p1")
                .put("value", value).toString());
        }
        assertEquals("v2", ok("GET", "/cli/application/getProperty?application=" + q(app) + "&name=p1", null));

        String team = unique("team");
        obj("PUT", "/cli/team/create?team=" + q(team) + "&description=x", null);
        ok("PUT", "/cli/application/teams?application=" + q(app) + "&team=" + q(team), null);
        assertTrue(ok("GET", "/cli/application/info?application=" + q(app), null).contains("\"teamLabel\":\"" + team + "\""));
        ok("DELETE", "/cli/application/teams?application=" + q(app) + "&team=" + q(team), null);
        assertEquals(0, obj("GET", "/cli/application/info?application=" + q(app), null)
            .getJSONObject("extendedSecurity").getJSONArray("teams").length());

        String tag = unique("tag");
        ok("PUT", "/cli/application/tag?application=" + q(app) + "&tag=" + q(tag) + "&color=FF0000", null);
        JSONObject tagJson = arr("GET", "/cli/application/tag?application=" + q(app), null).getJSONObject(0);
        assertEquals(tag, tagJson.getString("name"));
        assertEquals("#FF0000", tagJson.getString("color"));
        ok("DELETE", "/cli/application/tag?application=" + q(app) + "&tag=" + q(tag), null);
        assertEquals(0, arr("GET", "/cli/application/tag?application=" + q(app), null).length());

        ok("DELETE", "/cli/application/deleteApplication?application=" + q(app), null);
        assertEquals(404, raw("GET", "/cli/application/info?application=" + q(app), null).statusCode());
    }

    @Test
    void applicationIsExportedImportedAndUpgraded() throws Exception {
        String app = unique("app");
        String id = createApplication(app).getString("id");
        String comp = componentWithVersions(app);

        JSONObject export = obj("GET", "/rest/deploy/application/" + id + "/export", null);
        assertEquals(comp, export.getJSONArray("components").getJSONObject(0).getString("name"));

        String copy = unique("imported");
        export.put("name", copy);
        HttpResponse<String> imported = upload("/rest/deploy/application/import?upgradeType=USE_EXISTING_IF_EXISTS",
            "app.json", "application/json", export.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(imported.body().contains("\"status\": \"ok\""), imported.body());
        assertEquals(comp, arr("GET", "/cli/application/componentsInApplication?application=" + q(copy), null)
            .getJSONObject(0).getString("name"));

        export.put("description", "upgraded");
        HttpResponse<String> upgraded = upload("/rest/deploy/application/upgrade?upgradeType=UPGRADE_IF_EXISTS"
            + "&processUpgradeType=UPGRADE_IF_EXISTS", "app.json", "application/json",
            export.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(upgraded.body().contains("\"status\": \"ok\""), upgraded.body());
        assertEquals("upgraded", obj("GET", "/cli/application/info?application=" + q(copy), null).getString("description"));

        String cliCopy = unique("cliImported");
        obj("PUT", "/cli/application/import?disposition=create", export.put("name", cliCopy).toString());
        assertEquals(cliCopy, obj("GET", "/cli/application/info?application=" + q(cliCopy), null).getString("name"));

        // with artifacts: a zip holding <app>.json and the plugin folders, imported under a new name
        byte[] zip = bytes("/rest/deploy/application/" + id + "/exportWithArtifacts");
        String zipCopy = unique("zipImported");
        ByteArrayOutputStream renamed = new ByteArrayOutputStream();
        boolean sawJson = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
             ZipOutputStream out = new ZipOutputStream(renamed)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals(app + ".json")) {
                    sawJson = true;
                    data = new JSONObject(new String(data, StandardCharsets.UTF_8)).put("name", zipCopy).toString()
                        .getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        assertTrue(sawJson, "export zip holds " + app + ".json");
        String types = "?upgradeType=USE_EXISTING_IF_EXISTS&processUpgradeType=USE_EXISTING_IF_EXISTS"
            + "&compTempUpgradeType=USE_EXISTING_IF_EXISTS&appTempUpgradeType=USE_EXISTING_IF_EXISTS"
            + "&resourceTemplateUpgradeType=USE_EXISTING_IF_EXISTS";
        HttpResponse<String> zipped = upload("/rest/deploy/application/importWithArtifacts" + types, "app.zip",
            "application/zip", renamed.toByteArray());
        assertTrue(zipped.body().contains("\"status\": \"ok\""), zipped.body());
        assertEquals(comp, arr("GET", "/cli/application/componentsInApplication?application=" + q(zipCopy), null)
            .getJSONObject(0).getString("name"));

        // the same zip again: the application now exists
        HttpResponse<String> again = upload("/rest/deploy/application/importWithArtifacts" + types, "app.zip",
            "application/zip", renamed.toByteArray());
        assertTrue(again.body().contains("Application already exists with name: " + zipCopy), again.body());
        // not a zip
        HttpResponse<String> notZip = upload("/rest/deploy/application/importWithArtifacts" + types, "app.json",
            "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        assertTrue(notZip.body().contains("Expecting a zip file"), notZip.body());
    }

    @Test
    void touchedResourceIteratorKeepsItsSettingsThroughExportAndImport() throws Exception {
        String app = unique("app");
        String id = createApplication(app).getString("id");
        createProcess(app, "deploy", new JSONObject().put("type", "touchedResourceIterator").put("name", "each")
            .put("failFast", "true").put("maxIteration", "3").put("properties", new JSONObject().put("site", "north"))
            .put("children", new JSONArray().put(new JSONObject().put("type", "addWarning").put("name", "warn")
                .put("warningMessage", "careful"))));

        String copy = unique("imported");
        JSONObject export = obj("GET", "/rest/deploy/application/" + id + "/export", null);
        obj("PUT", "/cli/application/import?disposition=create", export.put("name", copy).toString());
        String processId = obj("GET", "/cli/applicationProcess/info?application=" + q(copy) + "&applicationProcess=deploy",
            null).getString("id");
        JSONArray steps = obj("GET", "/rest/deploy/applicationProcess/" + processId + "/-1", null)
            .getJSONObject("rootActivity").getJSONArray("children");
        JSONObject iterator = null;
        for (int i = 0; i < steps.length(); i++) {
            if ("each".equals(steps.getJSONObject(i).getString("name"))) {
                iterator = steps.getJSONObject(i);
            }
        }
        assertEquals("3", iterator.getString("maxIteration"), iterator.toString());
        assertTrue(iterator.getBoolean("failFast"), iterator.toString());
        assertEquals("north", iterator.getJSONObject("properties").getString("site"), iterator.toString());
    }

    @Test
    void refusals() throws Exception {
        String app = unique("app");
        createApplication(app);
        HttpResponse<String> twice = raw("PUT", "/cli/application/create", new JSONObject().put("name", app).toString());
        assertEquals(400, twice.statusCode());
        assertEquals("Application already exists with name: " + app, twice.body().trim());

        HttpResponse<String> noProp = raw("GET", "/cli/application/getProperty?application=" + q(app) + "&name=nope", null);
        assertEquals(404, noProp.statusCode());
        assertEquals("Property, 'nope', not found", noProp.body().trim());

        HttpResponse<String> noApp = raw("GET", "/cli/application/info?application=" + q(unique("none")), null);
        assertEquals(404, noApp.statusCode());

        // an array holding an application with a status that has no name is refused
        byte[] apps = new JSONArray().put(new JSONObject().put("name", unique("app"))
            .put("statuses", new JSONArray().put(new JSONObject()))).toString().getBytes(StandardCharsets.UTF_8);
        HttpResponse<String> badStatus = upload("/rest/deploy/application/import?upgradeType=USE_EXISTING_IF_EXISTS",
            "apps.json", "application/json", apps);
        assertEquals(400, badStatus.statusCode(), badStatus.body());
        assertTrue(badStatus.body().contains("Bad JSON format"), badStatus.body());
    }
}
