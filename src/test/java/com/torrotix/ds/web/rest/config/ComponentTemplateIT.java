/*
 * Exercises the component-template endpoints end to end against a running server, and each test
 * builds its own names. The lifecycle test depends on call order. The template is created and
 * given a property definition and a team. A component is then built from it so that the delete
 * refusal can be checked. Finally its export is imported again under new names, through both the
 * CLI and the web upload. The other tests check that an importAutomatically change on its own is
 * saved, that a viewer cannot add tags by import, and that a create without a name is refused.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Api.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Component templates over HTTP: /cli/componentTemplate and /rest/deploy/componentTemplate. */
class ComponentTemplateIT {

    @Test
    void templateLifecycleWithPropertyDefinitionsExportImportAndComponents() throws Exception {
        String name = unique("tpl");
        JSONObject created = obj("PUT", "/cli/componentTemplate/create",
            new JSONObject().put("name", name).put("description", "tpl").put("componentType", "STANDARD").toString());
        // The returned id addresses the template on the /rest/deploy paths, while the CLI paths
        // name it by its template name instead.
        String id = created.getString("id");
        assertTrue(names(arr("GET", "/cli/componentTemplate")).contains(name));
        assertTrue(names(arr("GET", "/rest/deploy/componentTemplate")).contains(name));

        // The body is a JSON array of property definitions, here a single TEXT definition tp1
        // whose default value is dv.
        ok(200, "PUT", "/cli/componentTemplate/propSheetDef?componentTemplate=" + q(name),
            "[{\"name\":\"tp1\",\"label\":\"tp1\",\"type\":\"TEXT\",\"value\":\"dv\"}]");
        assertEquals("tp1", arr("GET", "/cli/componentTemplate/propSheetDef?componentTemplate=" + q(name))
            .getJSONObject(0).getString("name"));
        // The test reads the -1 version segment and expects version 2, so the property definition
        // write must have made a second version after creation.
        JSONObject latest = obj("GET", "/rest/deploy/componentTemplate/" + id + "/-1", null);
        assertEquals(2, latest.getInt("version"));

        String team = unique("team");
        ok(200, "PUT", "/cli/team/create?team=" + q(team) + "&description=it", null);
        // Assigning the team answers 204 with no body, unlike the create calls around it, which
        // answer 200.
        ok(204, "PUT", "/cli/componentTemplate/teams?componentTemplate=" + q(name) + "&team=" + q(team), null);

        // a component made from the template is listed as one of its components
        String comp = unique("fromtpl");
        // templateName ties the new component to the template; the create response is ignored and
        // only the listing filtered by template is checked.
        obj("PUT", "/cli/component/create", new JSONObject().put("name", comp).put("templateName", name)
            .put("importAutomatically", false).put("useVfs", true).put("defaultVersionType", "FULL").toString());
        assertEquals(comp, arr("GET", "/cli/component/componentList?template=" + q(name)).getJSONObject(0).getString("name"));

        // a template in use cannot be deleted
        HttpResponse<String> inUse = call("DELETE", "/rest/deploy/componentTemplate/" + id, null);
        // While the component still inherits from the template, the delete must fail with 400 and
        // a message naming that component, which also keeps the template for the export below.
        assertEquals(400, inUse.statusCode(), inUse.body());
        assertTrue(inUse.body().contains("the following component inherits from it: " + comp), inUse.body());

        // export and import under new names: CLI create/update and web upload
        JSONObject exported = obj("GET", "/cli/componentTemplate/export?componentTemplate=" + q(name), null);
        String copy = unique("tplcopy");
        // The exported JSON is edited in place and reused. Its name becomes copy for the create
        // import. Its description then becomes updated under the same name, so the update import
        // targets copy and not the original.
        exported.put("name", copy);
        assertEquals(copy, obj("PUT", "/cli/componentTemplate/import?disposition=create", exported.toString()).getString("name"));
        exported.put("description", "updated");
        obj("PUT", "/cli/componentTemplate/import?disposition=update", exported.toString());
        String uploaded = unique("tplupload");
        exported.put("name", uploaded);
        // The web upload sends the same JSON as a file named t.json, now under a third name, and
        // its response body must mention that name.
        HttpResponse<String> upload = upload("/rest/deploy/componentTemplate/import", "t.json",
            exported.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, upload.statusCode(), upload.body());
        assertTrue(upload.body().contains(uploaded), upload.body());
        // a file without a processes array imports as well
        String noProcesses = unique("tplnoprocs");
        // exported still carries the updated description, and only the processes array is dropped
        // before this create import.
        exported.remove("processes");
        exported.put("name", noProcesses);
        assertEquals(noProcesses, obj("PUT", "/cli/componentTemplate/import?disposition=create", exported.toString())
            .getString("name"));

        // The REST listing supplies copy's id and its stored description, which the import
        // responses above were not read for.
        JSONObject copyJson = null;
        for (int i = 0; i < arr("GET", "/rest/deploy/componentTemplate").length(); i++) {
            JSONObject t = arr("GET", "/rest/deploy/componentTemplate").getJSONObject(i);
            if (t.getString("name").equals(copy)) {
                copyJson = t;
            }
        }
        assertEquals("updated", copyJson.getString("description"));
        // Unlike the original, copy has no inheriting components, so its delete answers 204 and it
        // leaves the listing.
        ok(204, "DELETE", "/rest/deploy/componentTemplate/" + copyJson.getString("id"), null);
        assertTrue(!names(arr("GET", "/rest/deploy/componentTemplate")).contains(copy));
    }

    @Test
    void importAutomaticallyChangedAloneIsSaved() throws Exception {
        String name = unique("tplauto");
        // Only name and componentType are sent; no description is needed for the create.
        String id = obj("PUT", "/cli/componentTemplate/create",
            new JSONObject().put("name", name).put("componentType", "STANDARD").toString()).getString("id");
        JSONObject exported = obj("GET", "/cli/componentTemplate/export?componentTemplate=" + q(name), null);
        // JSONObject.put returns the same object, so the export with only importAutomatically
        // switched to true is what the update import sends.
        obj("PUT", "/cli/componentTemplate/import?disposition=update", exported.put("importAutomatically", true).toString());
        // optBoolean reads false when the field is absent, so this also fails if the flag is not
        // returned at all.
        assertTrue(obj("GET", "/rest/deploy/componentTemplate/" + id + "/-1", null).optBoolean("importAutomatically"));
    }

    @Test
    void viewerCannotTagTemplateByImport() throws Exception {
        String name = unique("tpltag"), user = unique("it-tview"), role = unique("it-tvrole"), team = unique("it-tvteam");
        obj("PUT", "/cli/componentTemplate/create",
            new JSONObject().put("name", name).put("componentType", "STANDARD").toString());
        // The user is created in the internal realm with a known password, so the refused request
        // below can log in as it.
        ok(200, "POST", "/security/user", new JSONObject().put("name", user).put("password", "V-pw-1")
            .put("authenticationRealm", "Internal Security").toString());
        ok(200, "POST", "/security/role", new JSONObject().put("name", role).put("description", "").toString());
        // The role gets only the view action for component templates and no edit action.
        ok(200, "POST", "/security/role/" + role + "/actionMappings",
            "{\"action\":\"View Component Templates\",\"resourceType\":\"Component Template\"}");
        ok(200, "PUT", "/cli/team/create?team=" + q(team) + "&description=it", null);
        // Through the team the user holds that role. Once the template is mapped to the team in
        // the next step, the user can see the template but not edit it.
        ok(204, "PUT", "/cli/teamsecurity/users?user=" + q(user) + "&team=" + q(team) + "&role=" + q(role), null);
        ok(204, "PUT", "/cli/componentTemplate/teams?componentTemplate=" + q(name) + "&team=" + q(team), null);

        JSONObject exported = obj("GET", "/cli/componentTemplate/export?componentTemplate=" + q(name), null);
        // Team mappings are dropped and one tag is added, so the import asks to change tags on a
        // template the viewer may only view.
        exported.remove("teamMappings");
        exported.put("tags", new JSONArray().put(new JSONObject().put("name", unique("tag"))
            .put("objectType", "ComponentTemplate").put("color", "#FF0000")));
        // server().call with a user and password sends the request as the viewer rather than as
        // the default caller.
        HttpResponse<String> refused = server().call("PUT", "/cli/componentTemplate/import?disposition=update",
            exported.toString(), user, "V-pw-1");
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("does not have Edit Basic Settings permission"), refused.body());
        // The same body from the default caller is accepted, and the export then shows exactly one
        // tag.
        obj("PUT", "/cli/componentTemplate/import?disposition=update", exported.toString());
        assertEquals(1, obj("GET", "/cli/componentTemplate/export?componentTemplate=" + q(name), null)
            .getJSONArray("tags").length());
    }

    @Test
    void templateWithoutNameIsRefused() throws Exception {
        // A body with no name field must be refused with 400 and the message checked below.
        HttpResponse<String> r = call("PUT", "/cli/componentTemplate/create", "{\"description\":\"no name\"}");
        assertEquals(400, r.statusCode(), r.body());
        assertTrue(r.body().contains("Name is required."), r.body());
    }
}
