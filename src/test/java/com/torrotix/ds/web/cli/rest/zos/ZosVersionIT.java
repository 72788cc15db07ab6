/*
 * Integration tests for z/OS component versions built from a packageManifest.xml, for the z/OS
 * inventory, and for an environment's zosArtifacts lookup. JUnit by default makes a new instance
 * for each test method, so the constructor creates a fresh ZOS component and application with a
 * new UUID suffix each time, and version names such as "1.0" can repeat across tests.
 * createVersion uploads a manifest as the raw request body, and assertRefused expects a 400 whose
 * body contains a given fragment. pointersWithoutVersion counts ds_cspointer rows through JDBC to
 * check that a refused merge leaves no content behind.
 */
package com.torrotix.ds.web.cli.rest.zos;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** z/OS versions from a package manifest (/cli/version/createZOSVersion), the z/OS inventory (/cli/zInventory) and an environment's zosArtifacts. */
class ZosVersionIT {

    /**
     * One live container, APP.LOAD, with two members (PGM1 with a timestamp and an owner property,
     * PGM2 bare) plus a deleted section; the merge test swaps v2_0 for v1_0 to get a second
     * format.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\"?>\n"
        + "<manifest version=\"v2_0\">\n"
        + "  <container name=\"APP.LOAD\" type=\"PDS\" deployType=\"LOAD\">\n"
        + "    <resource name=\"PGM1\" lastModifiedTimestamp=\"2024/01/02 03:04:05\">\n"
        + "      <property name=\"owner\" value=\"team1\"/>\n"
        + "    </resource>\n"
        + "    <resource name=\"PGM2\"/>\n"
        + "  </container>\n"
        + "  <deleted>\n"
        + "    <container name=\"APP.OLD\"><resource name=\"GONE\"/></container>\n"
        + "  </deleted>\n"
        + "</manifest>\n";

    private final TestServer server;
    /**
     * A per-instance suffix that makes the component, application and status names unique for each
     * test.
     */
    private final String suffix = UUID.randomUUID().toString();
    private final String app = "z-app-" + suffix;
    private final String comp = "z-comp-" + suffix;

    ZosVersionIT() throws Exception {
        server = TestServer.get();
        // componentType ZOS with useVfs is what createZOSVersion is called against.
        ok("PUT", "/cli/component/create", "{\"name\":\"" + comp + "\",\"sourceConfigPlugin\":\"\","
            + "\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\",\"componentType\":\"ZOS\"}");
        ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}");
        ok("PUT", "/cli/application/addComponentToApp?application=" + app + "&component=" + comp, null);
    }

    @Test
    void manifestVersionIsListedInventoriedAndFoundInTheEnvironment() throws Exception {
        // The created version's id links the file tree, inventory search and desired inventory
        // checks below.
        String versionId = new JSONObject(createVersion("1.0", MANIFEST).body()).getString("id");

        // the tree lists the manifest's containers and members as metadata only
        JSONArray root = new JSONArray(server.call("GET", "/rest/deploy/version/" + versionId + "/fileTree/", null).body());
        assertEquals(2, root.length());
        JSONArray load = new JSONArray(server.call("GET", "/rest/deploy/version/" + versionId + "/fileTree/APP.LOAD", null).body());
        assertEquals(2, load.length());
        // The order of the children is not fixed, so PGM1 is picked by its name.
        JSONObject pgm1 = load.getJSONObject(0).getString("name").equals("PGM1") ? load.getJSONObject(0) : load.getJSONObject(1);
        assertEquals("LOAD", pgm1.getString("deployType"));
        // metaOnly is true because only the manifest was uploaded, with no member content.
        assertTrue(pgm1.getBoolean("metaOnly"));

        // the z/OS inventory: add, search, roll back
        String env = ok("PUT", "/cli/environment/createEnvironment?application=" + app + "&name=zenv", null);
        // Records PGM1 from APP.LOAD as deployed to PROD.LOAD for version 1.0; success is 204 with
        // no body.
        assertEquals(204, server.call("POST", "/cli/zInventory", "{\"application\":\"" + app + "\",\"environment\":\"zenv\","
            + "\"component\":\"" + comp + "\",\"version\":\"1.0\",\"deploy-time\":1700000000000,\"resources\":[{\"name\":\"APP.LOAD(PGM1)\","
            + "\"deploy-type\":\"LOAD\",\"target-type\":\"PDS\",\"operation-type\":\"Deploy\",\"target\":\"PROD.LOAD\"}]}").statusCode());
        // The JSON is left unclosed so each search below can either close it or append
        // includeInactive first.
        String search = "{\"fileNameGlob\":\"APP.LOAD*\",\"components\":[\"" + comp + "\"]";
        JSONArray found = new JSONArray(ok("POST", "/cli/zInventory/search", search + "}"));
        assertEquals(1, found.length());
        assertEquals("PROD.LOAD", found.getJSONObject(0).getString("target"));
        // version_id links the inventory entry to the version created from the manifest, found
        // through its name "1.0".
        assertEquals(versionId, found.getJSONObject(0).getString("version_id"));
        // The rollback makes the entry inactive: the plain search then finds 0 entries, while the
        // one with includeInactive still finds 1.
        assertEquals(204, server.call("POST", "/cli/zInventory/rollback?application=" + app + "&environment=zenv&component="
            + comp + "&version=1.0", null).statusCode());
        assertEquals(0, new JSONArray(ok("POST", "/cli/zInventory/search", search + "}")).length());
        assertEquals(1, new JSONArray(ok("POST", "/cli/zInventory/search", search + ",\"includeInactive\":true}")).length());

        // the environment's desired inventory holds the version: zosArtifacts finds the member in its stored manifest
        String status = "z-st-" + suffix;
        // A status of type INVENTORY is needed for the desired-inventory entry below.
        ok("PUT", "/rest/deploy/status", "{\"name\":\"" + status + "\",\"type\":\"INVENTORY\"}");
        ok("PUT", "/rest/inventory/desiredInventory", "{\"environment\":\"" + env + "\",\"component\":\"" + comp
            + "\",\"version\":\"" + versionId + "\",\"status\":\"" + status + "\"}");
        // Records are grouped by container, with matching members as children; fileName PGM1
        // matches one member of APP.LOAD.
        JSONObject result = new JSONObject(ok("GET", "/rest/deploy/environment/" + env + "/zosArtifacts?fileName=PGM1", null));
        JSONObject record = result.getJSONArray("records").getJSONObject(0);
        assertEquals("APP.LOAD", record.getString("name"));
        JSONObject file = record.getJSONArray("children").getJSONObject(0);
        assertEquals("1.0", file.getString("version"));
        // The owner property from the manifest appears under userAttributes in
        // zOSCustomerPropertiesKey.
        assertEquals("team1", file.getJSONObject("userAttributes").getJSONObject("zOSCustomerPropertiesKey").getString("owner"));
        // A name that matches no member gives an empty records array rather than an error.
        assertEquals(0, new JSONObject(ok("GET", "/rest/deploy/environment/" + env + "/zosArtifacts?fileName=NONE", null))
            .getJSONArray("records").length());
    }

    @Test
    void badManifestsAndSearchesAreRefused() throws Exception {
        // An unknown time zone in the manifest is refused with 400.
        assertRefused(createVersion("bad1", "<?xml version=\"1.0\"?><manifest version=\"v2_0\" timeZone=\"Mars/Base\"/>"),
            "Invalid manifest time zone.");
        // A manifest with a container named A_DELETE is refused with a "can not be processed"
        // message.
        assertRefused(createVersion("bad2", "<?xml version=\"1.0\"?><manifest version=\"v2_0\"><container name=\"A_DELETE\"/></manifest>"),
            "can not be processed");
        // a refused manifest leaves no version behind
        assertEquals(404, server.call("GET", "/cli/version/getVersionId?component=" + comp + "&version=bad1", null).statusCode());
        // A search needs exactly one of fileNameGlob or versionNameGlob; giving neither and giving
        // both are refused with different messages.
        assertRefused(server.call("POST", "/cli/zInventory/search", "{\"includeInactive\":true}"),
            "Must specify either fileNameGlob or versionNameGlob.");
        assertRefused(server.call("POST", "/cli/zInventory/search", "{\"fileNameGlob\":\"A*\",\"versionNameGlob\":\"1*\",\"components\":[\""
            + comp + "\"]}"), "Can only specify one of fileNameGlob or versionNameGlob");
    }

    @Test
    void versionsWithDifferentManifestFormatsAreNotMerged() throws Exception {
        // Version 1.0 uses manifest format v1_0 and version 2.0 uses v2_0, so the two versions
        // cannot be merged.
        assertEquals(200, createVersion("1.0", MANIFEST.replace("v2_0", "v1_0")).statusCode());
        assertEquals(200, createVersion("2.0", MANIFEST).statusCode());
        String snapshot = new JSONObject(ok("PUT", "/cli/snapshot/createSnapshot", "{\"name\":\"zsnap\",\"application\":\""
            + app + "\",\"versions\":[{\"" + comp + "\":\"1.0\"},{\"" + comp + "\":\"2.0\"}]}")).getString("id");
        // The count is taken before the merge because rows left by other tests may already exist;
        // the check compares counts instead of expecting zero.
        int orphans = pointersWithoutVersion();
        // Merging a snapshot's two versions into a new version "merged" is refused because the
        // manifest formats differ.
        assertRefused(server.call("PUT", "/rest/deploy/snapshot/" + snapshot + "/createCompressedVersion/" + comp + "/merged", null),
            "must have the same version for packageManifest.xml");
        // the refused merge leaves no version behind, nor any codestation content for one
        assertEquals(404, server.call("GET", "/cli/version/getVersionId?component=" + comp + "&version=merged", null).statusCode());
        assertEquals(orphans, pointersWithoutVersion());
    }

    private int pointersWithoutVersion() throws Exception {
        // Counts codestation pointer rows whose version_id matches no ds_version row;
        // try-with-resources closes both the result set and the connection.
        try (Connection c = server.database(); ResultSet rs = c.createStatement().executeQuery("select count(*) from ds_cspointer p"
                + " where not exists (select 1 from ds_version v where v.id = p.version_id)")) {
            // count(*) always yields exactly one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private HttpResponse<String> createVersion(String name, String manifest) throws Exception {
        // The request is built by hand so the manifest travels as an application/octet-stream
        // body, with Basic auth encoded from the admin user and password.
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.url("/cli/version/createZOSVersion?component=" + comp
                + "&version=" + name + "&file=packageManifest.xml")))
            .header("Content-Type", "application/octet-stream")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString(manifest, StandardCharsets.UTF_8)).build();
        // A response with any status is returned, so callers check success or refusal themselves.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Checks a 400 status and a message fragment, reporting the full body on failure.
     */
    private static void assertRefused(HttpResponse<String> response, String message) {
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains(message), response.body());
    }
}
