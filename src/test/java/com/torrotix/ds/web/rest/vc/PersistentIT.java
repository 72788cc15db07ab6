/*
 * Checks the version-control history kept for configuration objects by reading commits through
 * /rest/vc/persistent. Object paths join segments with %26, the URL encoding of "&", and a ".N"
 * suffix selects version N. A new component's environment property sheet definition is followed
 * from its first commit through two set-as-latest calls. A config template whose name has an
 * underscore is found by its path, and the system property sheet's history is refused with 403.
 */
package com.torrotix.ds.web.rest.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Version-control history of configuration objects: commits, an old version made latest again. */
class PersistentIT {

    /**
     * Requires exactly 200 and puts the method, path and body in the failure message, then returns
     * the body text.
     */
    private static String call(String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        assertEquals(200, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }

    @Test
    void historyOfAComponentsPropertySheetDefinition() throws Exception {
        // nanoTime makes the component name distinct for each run.
        String name = "vc-it-" + System.nanoTime();
        String id = new JSONObject(call("PUT", "/cli/component/create",
            "{\"name\":\"" + name + "\",\"description\":\"vc history\",\"importAutomatically\":false,"
            + "\"useVfs\":true,\"defaultVersionType\":\"FULL\"}")).getString("id");
        // Decoded, this path reads components&<id>&environmentPropSheetDef. Appending ".1" below
        // addresses its first version.
        String path = "components%26" + id + "%26environmentPropSheetDef";

        // Lists commits under the whole component path. A new component has one commit, which
        // touched environmentPropSheetDef and was made by admin.
        JSONArray inPath = new JSONArray(call("GET", "/rest/vc/persistent/components%26" + id + "/commitsInPath", null));
        assertEquals(1, inPath.length());
        assertTrue(inPath.toString().contains("\"path\":\"environmentPropSheetDef\""), inPath.toString());
        assertEquals("admin", inPath.getJSONObject(0).getString("committer"));

        // version 1 made the latest again is a new version in a new commit
        call("PUT", "/rest/vc/persistent/" + path + ".1/setAsLatest", null);
        JSONArray commits = new JSONArray(call("GET", "/rest/vc/persistent/" + path + "/commits", null));
        assertEquals(2, commits.length(), commits.toString());
        // The second listed commit has the larger id, so the list runs from oldest to newest.
        assertTrue(commits.getJSONObject(1).getLong("commitId") > commits.getJSONObject(0).getLong("commitId"));
        // The comment variant echoes its request body and adds a third commit.
        assertEquals("{\"comment\":\"again\"}",
            call("PUT", "/rest/vc/persistent/" + path + ".1/setAsLatestWithComment", "{\"comment\":\"again\"}"));
        assertEquals(3, new JSONArray(call("GET", "/rest/vc/persistent/" + path + "/commits", null)).length());

        // Lists metadata generator state; the check needs only one class from the metadata
        // package.
        JSONArray generators = new JSONArray(call("GET", "/rest/vc/metadataGeneratorState", null));
        assertTrue(generators.toString().contains("\"generatorClassName\":\"com.torrotix.ds.persistence.versioned.metadata."),
            generators.toString());
    }

    @Test
    void historyOfAConfigTemplateWithAnUnderscoreInItsName() throws Exception {
        String id = new JSONObject(call("PUT", "/cli/component/create", "{\"name\":\"vc-it-cfg-" + System.nanoTime()
            + "\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}")).getString("id");
        // The template name app_conf contains an underscore, which must survive as a path segment
        // in the lookup below.
        call("PUT", "/rest/deploy/configTemplate", new JSONObject().put("name", "app_conf").put("componentId", id)
            .put("data", "a=1").toString());
        JSONArray inPath = new JSONArray(call("GET", "/rest/vc/persistent/components%26" + id
            + "%26configTemplates%26app_conf/commitsInPath", null));
        assertEquals(1, inPath.length(), inPath.toString());
        // friendlyPathsModified reports the template's own name as the modified path.
        assertEquals("app_conf", inPath.getJSONObject(0).getJSONArray("friendlyPathsModified").getJSONObject(0)
            .getString("path"), inPath.toString());
    }

    @Test
    void theSystemPropertySheetHasNoVisibleHistory() throws Exception {
        // Both reading the system property sheet's commits and resetting its version answer 403
        // with a specific message.
        HttpResponse<String> r = TestServer.get().call("GET", "/rest/vc/persistent/system%26properties/commits", null);
        assertEquals(403, r.statusCode());
        assertTrue(r.body().contains("Cannot get commits for system property sheet"), r.body());
        r = TestServer.get().call("PUT", "/rest/vc/persistent/system%26properties.1/setAsLatest", null);
        assertEquals(403, r.statusCode());
        assertTrue(r.body().contains("Cannot set latest version of system property sheet"), r.body());
    }
}
