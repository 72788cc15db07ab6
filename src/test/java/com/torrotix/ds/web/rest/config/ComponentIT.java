/*
 * Runs component requests against the test server through the CLI and REST routes, with request
 * helpers taken from Api. The lifecycle test creates a component, changes it, adds properties, a
 * team and a tag, exports it, imports copies through the CLI and a web upload, then deletes every
 * copy by three different routes. The other tests check that a copy keeps a long property default,
 * that bad requests are refused with set messages, and that a YAML body with a merge key is read
 * as YAML merge rules require.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Api.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/** Components over HTTP: /cli/component and /rest/deploy/component. */
class ComponentIT {

    @Test
    void componentLifecycleWithPropertiesTeamsTagsImportExportAndUpgrade() throws Exception {
        String name = unique("comp");
        JSONObject created = createComponent(name);
        String id = created.getString("id");

        // The new name must show up in the component list as well as under its id on the REST
        // route.
        assertTrue(names(arr("GET", "/cli/component")).contains(name));
        assertEquals(name, obj("GET", "/rest/deploy/component/" + id, null).getString("name"));

        obj("PUT", "/cli/component/update?component=" + q(name), "{\"description\":\"changed\"}");
        assertEquals("changed", obj("GET", "/cli/component/info?component=" + q(name), null).getString("description"));

        // the second and third saves of the property sheet go through the versioned store's update path
        for (String value : new String[] {"v1", "v2"}) {
            obj("PUT", "/cli/component/propValue",
                new JSONObject().put("component", name).put("name", "p1").put("value", value).toString());
        }
        // The property value comes back as plain text, and after two saves it is the later one.
        assertEquals("v2", ok(200, "GET", "/cli/component/getProperty?component=" + q(name) + "&name=p1", null));

        String team = unique("team");
        ok(200, "PUT", "/cli/team/create?team=" + q(team) + "&description=it", null);
        // Adding the team answers 204; the info call below shows it in extendedSecurity.teams.
        ok(204, "PUT", "/cli/component/teams?component=" + q(name) + "&team=" + q(team), null);
        String teams = obj("GET", "/cli/component/info?component=" + q(name), null)
            .getJSONObject("extendedSecurity").getJSONArray("teams").toString();
        assertTrue(teams.contains(team), teams);
        ok(204, "DELETE", "/cli/component/teams?component=" + q(name) + "&team=" + q(team), null);

        String tag = unique("tag");
        ok(204, "PUT", "/cli/component/tag?component=" + q(name) + "&tag=" + q(tag), null);
        // Index 0 is read because this new component carries just the one tag added above.
        assertEquals(tag, arr("GET", "/cli/component/tag?component=" + q(name)).getJSONObject(0).getString("name"));

        // export, then import under a new name through the CLI (create, then update) and the web upload
        JSONObject exported = obj("GET", "/cli/component/export?component=" + q(name), null);
        // The export holds the property sheet, including the value v2 saved earlier.
        assertTrue(exported.getJSONObject("propSheetGroup").toString().contains("\"v2\""), exported.toString());
        String copy = unique("copy");
        // The export is renamed so that the create import cannot clash with the component it came
        // from.
        exported.put("name", copy);
        JSONObject imported = obj("PUT", "/cli/component/import?disposition=create", exported.toString());
        assertEquals(copy, imported.getString("name"));
        exported.put("description", "upgraded");
        // With disposition update the import changes the existing copy, found by the name in the
        // body, rather than making another one.
        obj("PUT", "/cli/component/import?disposition=update", exported.toString());
        assertEquals("upgraded", obj("GET", "/cli/component/info?component=" + q(copy), null).getString("description"));

        String uploaded = unique("upload");
        exported.put("name", uploaded);
        // The same export, renamed again, goes through the web import route as a file upload.
        HttpResponse<String> upload = upload("/rest/deploy/component/import", "c.json",
            exported.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, upload.statusCode(), upload.body());
        assertTrue(upload.body().contains("ok"), upload.body());
        exported.put("description", "web upgrade");
        // The upgrade route changes the component created by the upload just before, which shares
        // its name.
        upload = upload("/rest/deploy/component/upgrade", "c.json", exported.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, upload.statusCode(), upload.body());
        assertEquals("web upgrade", obj("GET", "/cli/component/info?component=" + q(uploaded), null).getString("description"));

        // Each component is deleted by a different route: the CLI by name, then the REST route by
        // encoded name, then the REST route by id.
        ok(204, "DELETE", "/cli/component/deleteComponent?component=" + q(copy), null);
        ok(204, "DELETE", "/rest/deploy/component/" + q(uploaded), null);
        ok(204, "DELETE", "/rest/deploy/component/" + id, null);
        JSONArray left = arr("GET", "/cli/component");
        // None of the three names may remain in the list.
        assertTrue(!names(left).contains(name) && !names(left).contains(copy) && !names(left).contains(uploaded));
    }

    @Test
    void copyKeepsAPropertyDefaultLongerThan4000Characters() throws Exception {
        String name = unique("comp");
        String id = createComponent(name).getString("id");
        // 5000 characters, longer than the 4000 named by the test.
        String big = "x".repeat(5000);
        obj("PUT", "/cli/component/versionPropDefs", new JSONObject().put("component", name).put("name", "big")
            .put("type", "TEXT").put("value", big).toString());

        String copy = unique("copy");
        obj("PUT", "/cli/component/create", new JSONObject().put("name", copy).put("description", "copy of " + name)
            .put("importAutomatically", false).put("useVfs", true).put("defaultVersionType", "FULL")
            .put("copyId", id).toString());
        JSONArray defs = obj("GET", "/cli/component/export?component=" + q(copy), null).getJSONArray("versionPropDefs");
        // Only one property definition was made, so index 0 is that definition; the whole array is
        // shown on failure.
        assertEquals("big", defs.getJSONObject(0).getString("name"), defs.toString());
        assertEquals(big, defs.getJSONObject(0).getString("value"));
    }

    @Test
    void refusalsOfComponentRequests() throws Exception {
        String name = unique("comp");
        createComponent(name);

        HttpResponse<String> duplicate = call("PUT", "/cli/component/create",
            new JSONObject().put("name", name).put("defaultVersionType", "FULL").toString());
        assertEquals(400, duplicate.statusCode(), duplicate.body());
        assertTrue(duplicate.body().contains("already exists"), duplicate.body());

        // Only create and update are accepted as dispositions; replace is refused before the empty
        // body matters.
        HttpResponse<String> disposition = call("PUT", "/cli/component/import?disposition=replace", "{}");
        assertEquals(400, disposition.statusCode());
        assertTrue(disposition.body().contains("Disposition must be either create or update"), disposition.body());

        // A property that was never set and a component that was never created both give 404.
        assertEquals(404, call("GET", "/cli/component/getProperty?component=" + q(name) + "&name=none", null).statusCode());
        assertEquals(404, call("GET", "/cli/component/info?component=" + q(unique("nothere")), null).statusCode());
    }

    @Test
    void yamlBodyMayOverrideAKeyItMerges() throws Exception {
        String name = unique("yaml");
        // The merge key brings in every field; description appears twice, and by YAML merge rules
        // the explicit key overrides the merged value.
        String yaml = "name: " + name + "\n"
            + "<<: {description: merged, importAutomatically: false, useVfs: true, defaultVersionType: FULL}\n"
            + "description: overridden\n";
        String auth = Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        // The request is built by hand so that it can send the YAML body with the
        // application/x-yaml content type.
        HttpResponse<String> created = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(server().url("/cli/component/create")))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/x-yaml")
                .PUT(HttpRequest.BodyPublishers.ofString(yaml, StandardCharsets.UTF_8)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, created.statusCode(), created.body());
        // The stored description is the explicit one, not the merged "merged".
        assertEquals("overridden", obj("GET", "/cli/component/info?component=" + q(name), null).getString("description"));
    }
}
