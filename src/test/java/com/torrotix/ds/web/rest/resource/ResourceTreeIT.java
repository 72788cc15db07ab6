/*
 * Builds, changes and inspects resource trees through the CLI and REST resource endpoints. Each
 * test names its resources after top, a random "/rt-" prefix made per test instance: paths use top
 * as it is, and names strip its leading slash. The first test carries state from step to step. The
 * child under group a is copied to b, exported, imported and compared, and then b's two children
 * are deleted and one is restored, so each step relies on the ones before it. All requests except
 * the import upload go through call, which asserts the status; obj and arr parse a 200 body as an
 * object or an array.
 */
package com.torrotix.ds.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The resource tree over /cli/resource, /rest/resource/resource and /rest/resource/resourceRole. */
class ResourceTreeIT {

    private final TestServer server;
    /**
     * Starts with "/", so e.g. "/rt-1a2b3c4d" + "-a" is a path and a.substring(1) is the group's
     * name.
     */
    private final String top = "/rt-" + UUID.randomUUID().toString().substring(0, 8);

    ResourceTreeIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void treeIsBuiltMovedCopiedTaggedBinnedExportedAndCompared() throws Exception {
        String a = top + "-a";
        String b = top + "-b";
        // The id is kept for reading the group by id once a team is added.
        JSONObject groupA = obj("PUT", "/cli/resource/create", "{\"name\":\"" + a.substring(1) + "\",\"description\":\"d\"}");
        obj("PUT", "/cli/resource/create", "{\"name\":\"" + b.substring(1) + "\"}");
        obj("PUT", "/cli/resource/create", "{\"name\":\"child\",\"parent\":\"" + a + "\"}");

        // properties
        obj("PUT", "/cli/resource/setProperty", "{\"resource\":\"" + a + "/child\",\"name\":\"p1\",\"value\":\"v1\"}");
        // getProperty returns the bare value text, not JSON.
        assertEquals("v1", call(200, "GET", "/cli/resource/getProperty?resource=" + a + "/child&name=p1", null));
        assertEquals("p1", arr("GET", "/cli/resource/getProperties?resource=" + a + "/child").getJSONObject(0).getString("name"));

        // copy keeps the original and its properties; moving onto a name taken is refused
        call(204, "PUT", "/cli/resource/copy?resource=" + a + "/child&parent=" + b, null);
        // The copy brings the property along with the resource.
        assertEquals("v1", call(200, "GET", "/cli/resource/getProperty?resource=" + b + "/child&name=p1", null));
        // b already holds a child named child from the copy, so moving a's child there is refused.
        assertTrue(call(400, "PUT", "/cli/resource/move?resource=" + a + "/child&parent=" + b, null).contains("already contains"));
        obj("PUT", "/cli/resource/create", "{\"name\":\"mover\",\"parent\":\"" + a + "\"}");
        call(200, "PUT", "/cli/resource/move?resource=" + a + "/mover&parent=" + b, null);
        assertEquals(b + "/mover", obj("GET", "/cli/resource/info?resource=" + b + "/mover", null).getString("path"));
        // b now holds exactly the copied child and mover.
        assertEquals(2, arr("GET", "/cli/resource?parent=" + b).length());

        // role: a component brings its own resource role
        String comp = "rt-comp-" + UUID.randomUUID();
        // Creating the component is what adds a resource role of the same name.
        component(comp);
        JSONArray roles = arr("GET", "/rest/resource/resourceRole");
        boolean found = false;
        for (int i = 0; i < roles.length(); i++) {
            // Scans every role rather than stopping at the first match; found stays true once set.
            found |= comp.equals(roles.getJSONObject(i).getString("name"));
        }
        assertTrue(found, roles.toString());

        // tags and teams
        call(204, "PUT", "/cli/resource/tag?resource=" + a + "&tag=rt-tag", null);
        assertEquals("rt-tag", arr("GET", "/cli/resource/tag?resource=" + a).getJSONObject(0).getString("name"));
        String team = "rt-team-" + UUID.randomUUID();
        call(200, "POST", "/security/team", "{\"name\":\"" + team + "\"}");
        call(204, "PUT", "/cli/resource/teams?resource=" + a + "&team=" + team, null);
        // The team shows up under the group's extended security, read by the id kept at creation.
        assertEquals(team, obj("GET", "/rest/resource/resource/" + groupA.getString("id"), null)
            .getJSONObject("extendedSecurity").getJSONArray("teams").getJSONObject(0).getString("teamLabel"));

        // export and import under another parent
        JSONObject export = obj("GET", "/rest/resource/resource/export?resource=" + a, null);
        // The export's tree has child as its only child, because mover was moved out of a, so
        // index 0 holds p1's value.
        assertEquals("v1", export.getJSONObject("tree").getJSONArray("children").getJSONObject(0)
            .getJSONObject("propSheet").getJSONArray("properties").getJSONObject(0).getString("value"));
        // Importing a's export under b puts a copy at b + a, e.g. "/rt-1a2b3c4d-b/rt-1a2b3c4d-a".
        JSONArray imported = new JSONArray(multipart("/rest/resource/resource/import?resource=" + b, export.toString()));
        assertEquals(b + a, imported.getJSONObject(0).getString("path"));
        assertEquals("v1", call(200, "GET", "/cli/resource/getProperty?resource=" + b + a + "/child&name=p1", null));

        // compare: the copy of child is equivalent to the original
        String left = obj("GET", "/cli/resource/info?resource=" + a + "/child", null).getString("id");
        String right = obj("GET", "/cli/resource/info?resource=" + b + "/child", null).getString("id");
        // Compares a's child with its copy in b; the first comparison entry lists p1 as not
        // different.
        JSONObject cmp = arr("GET", "/rest/resource/resource/compare/" + left + "/" + right).getJSONObject(0);
        assertEquals("p1", cmp.getJSONArray("propertyComparison").getJSONObject(0).getString("name"));
        assertEquals(false, cmp.getJSONArray("propertyComparison").getJSONObject(0).getBoolean("different"));

        // recycle bin: deleted resources (two by the same user) are listed there and one is restored
        call(204, "DELETE", "/cli/resource/deleteResource?resource=" + b + "/mover", null);
        // Both deletions are by the same user, so the bin holds at least these two entries.
        call(204, "DELETE", "/cli/resource/deleteResource?resource=" + b + "/child", null);
        call(404, "GET", "/cli/resource/info?resource=" + b + "/mover", null);
        // The bin is searched by original path. If several entries match, the last one in list
        // order is restored.
        JSONArray bin = arr("GET", "/cli/resource/recycleBin");
        String binned = null;
        for (int i = 0; i < bin.length(); i++) {
            if ((b + "/mover").equals(bin.getJSONObject(i).getString("originalPath"))) {
                binned = bin.getJSONObject(i).getString("id");
            }
        }
        assertTrue(binned != null, bin.toString());
        // Restore takes the bin entry's id, not a path.
        call(200, "POST", "/cli/resource/restore?resource=" + binned, null);
        assertEquals(b + "/mover", obj("GET", "/cli/resource/info?resource=" + b + "/mover", null).getString("path"));
    }

    @Test
    void copyRenamesAChildThatHasChildren() throws Exception {
        String src = top.substring(1) + "-src";
        String dest = top + "-dest";
        String srcId = obj("PUT", "/cli/resource/create", "{\"name\":\"" + src + "\"}").getString("id");
        String destId = obj("PUT", "/cli/resource/create", "{\"name\":\"" + dest.substring(1) + "\"}").getString("id");
        String child = obj("PUT", "/cli/resource/create", "{\"name\":\"child\",\"parent\":\"/" + src + "\"}").getString("id");
        obj("PUT", "/cli/resource/create", "{\"name\":\"grand\",\"parent\":\"/" + src + "/child\"}");

        // Copies the whole src group into dest. renames maps the child's id to the name its copy
        // takes, so the copy lands at dest/src/renamed/grand and the grandchild keeps its name.
        call(200, "PUT", "/rest/resource/resource/copyTo/" + destId, new JSONObject()
            .put("sources", new JSONArray().put(new JSONObject().put("id", srcId)))
            .put("renames", new JSONObject().put(child, "renamed")).toString());
        String grand = dest + "/" + src + "/renamed/grand";
        assertEquals(grand, obj("GET", "/cli/resource/info?resource=" + grand, null).getString("path"));
    }

    @Test
    void comparisonDeletesASiblingWhoseNameExtendsADeletedOne() throws Exception {
        String parent = top + "-cmp";
        obj("PUT", "/cli/resource/create", "{\"name\":\"" + parent.substring(1) + "\"}");
        // "web2" begins with "web", and both are deleted in one apply.
        String web = obj("PUT", "/cli/resource/create", "{\"name\":\"web\",\"parent\":\"" + parent + "\"}").getString("id");
        String web2 = obj("PUT", "/cli/resource/create", "{\"name\":\"web2\",\"parent\":\"" + parent + "\"}").getString("id");

        // Each change gives an action, a path and an id. Deleting web must not stop web2, whose
        // path extends web's, from being deleted too.
        call(200, "POST", "/rest/resource/resource/applyCompareChanges", new JSONArray()
            .put(new JSONObject().put("action", "delete").put("path", parent + "/web").put("id", web))
            .put(new JSONObject().put("action", "delete").put("path", parent + "/web2").put("id", web2)).toString());
        call(404, "GET", "/cli/resource/info?resource=" + parent + "/web", null);
        call(404, "GET", "/cli/resource/info?resource=" + parent + "/web2", null);
    }

    @Test
    void nameIsTrimmedInThePath() throws Exception {
        String name = top.substring(1) + "-trim";
        // The spaces around " name " are dropped, so the path is "/" + name.
        assertEquals("/" + name, obj("PUT", "/cli/resource/create", "{\"name\":\" " + name + " \"}").getString("path"));
    }

    @Test
    void dynamicGroupTakesTheDynamicGroupRoleWithItsRules() throws Exception {
        // Marking the group dynamic gives it the Dynamic Group role. rules is passed as the JSON
        // string "[]" and comes back unchanged.
        String group = obj("PUT", "/cli/resource/create", "{\"name\":\"" + top.substring(1) + "-dyn\",\"dynamic\":true,"
            + "\"roleProperties\":{\"rules\":\"[]\"}}").getString("id");
        JSONObject res = obj("GET", "/rest/resource/resource/" + group, null);
        assertEquals("Dynamic Group", res.getJSONObject("role").getString("name"));
        assertEquals("[]", res.getJSONObject("roleProperties").getString("rules"));
    }

    @Test
    void refusals() throws Exception {
        String name = top.substring(1) + "-dup";
        obj("PUT", "/cli/resource/create", "{\"name\":\"" + name + "\"}");
        assertTrue(call(400, "PUT", "/cli/resource/create", "{\"name\":\"" + name + "\"}").contains("already exists"));
        // A parent path that doesn't exist gives 404, not 400.
        assertTrue(call(404, "PUT", "/cli/resource/create", "{\"name\":\"x\",\"parent\":\"" + top + "-none\"}")
            .contains("No resource for given path/id"));
        call(404, "GET", "/cli/resource/info?resource=" + top + "-none", null);
        // An unknown team also gives 404.
        call(404, "PUT", "/cli/resource/teams?resource=/" + name + "&team=no-such-team-" + UUID.randomUUID(), null);
        // a component's resource needs an agent above it
        String comp = "rt-comp-" + UUID.randomUUID();
        component(comp);
        // A component resource directly under a plain group is refused because no agent resource
        // sits above it.
        assertTrue(call(400, "PUT", "/cli/resource/create", "{\"component\":\"" + comp + "\",\"parent\":\"/" + name + "\"}")
            .contains("does not have an ancestor agent"));
    }

    private void component(String name) throws Exception {
        // Minimal component: no source plugin, no automatic import, VFS storage and full versions.
        obj("PUT", "/cli/component/create", "{\"name\":\"" + name + "\",\"sourceConfigPlugin\":\"\",\"importAutomatically\":false,"
            + "\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
    }

    private String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }

    private JSONObject obj(String method, String path, String body) throws Exception {
        return new JSONObject(call(200, method, path, body));
    }

    private JSONArray arr(String method, String path) throws Exception {
        return new JSONArray(call(200, method, path, null));
    }

    /**
     * Sends file as one multipart part named file, filename export.json, with admin Basic
     * credentials, and asserts 200 before returning the body.
     */
    private String multipart(String path, String file) throws Exception {
        String boundary = "----rt" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"export.json\"\r\n"
            + "Content-Type: application/json\r\n\r\n" + file + "\r\n--" + boundary + "--\r\n";
        String auth = Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD)
            .getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url(path)))
            .header("Authorization", "Basic " + auth)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }
}
