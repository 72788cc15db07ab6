/*
 * Checks the snapshots of an application end to end over the CLI and REST snapshot endpoints,
 * using the application, component and environment helpers from Calls. The first test is one
 * ordered scenario. Two snapshots are created, one from listed versions and one from an
 * environment; s1 is then locked, given a status, compared with s2 and exported as a zip. The
 * other tests copy versions and configuration between snapshots. They also check that a name
 * clashing once trimmed, and an unknown version, are refused with 400.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Snapshots over /cli/snapshot and /rest/deploy/snapshot, statuses through SnapshotStatusResource. */
class SnapshotResourceIT {

    @Test
    void snapshotsAreTakenLockedStatusedComparedAndExported() throws Exception {
        String app = unique("app");
        createApplication(app);
        // The returned component name doubles as the key in the versions objects, which map a
        // component to a version name.
        String comp = componentWithVersions(app, "1.0", "2.0");
        environmentWithResource(app, "DEV");
        // A shared query prefix ending in snapshot=, so a snapshot name is appended directly, as
        // in sa + "s1".
        String sa = "?application=" + q(app) + "&snapshot=";

        String s1 = obj("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "s1").put("application", app)
            .put("description", "d").put("versions", new JSONArray().put(new JSONObject().put(comp, "1.0"))).toString())
            .getString("id");
        // s2 starts from what DEV holds, and the next call then adds version 2.0 of the component
        // to it.
        String s2 = obj("PUT", "/cli/snapshot/createSnapshotOfEnvironment?application=" + q(app)
            + "&environment=DEV&name=s2", null).getString("id");
        ok("PUT", "/cli/snapshot/addVersionToSnapshot" + sa + "s2&component=" + q(comp) + "&version=2.0", null);

        // Versions come back per component, each with a desiredVersions array; for s1 that array
        // holds only 1.0.
        JSONArray versions = arr("GET", "/cli/snapshot/getSnapshotVersions" + sa + "s1", null);
        assertEquals(comp, versions.getJSONObject(0).getString("name"));
        assertEquals("1.0", versions.getJSONObject(0).getJSONArray("desiredVersions").getJSONObject(0).getString("name"));

        // Versions and configuration are locked by separate calls, and the snapshot read reports
        // both flags.
        ok("PUT", "/cli/snapshot/lockSnapshotVersions" + sa + "s1", null);
        ok("PUT", "/cli/snapshot/lockSnapshotConfiguration" + sa + "s1", null);
        JSONObject locked = obj("GET", "/cli/snapshot/getSnapshot" + sa + "s1", null);
        assertTrue(locked.getBoolean("versionsLocked"));
        assertTrue(locked.getBoolean("configLocked"));
        assertTrue(arr("GET", "/cli/snapshot/getSnapshotConfiguration" + sa + "s1", null).length() > 0);

        String status = unique("passed");
        // The status has type SNAPSHOT so that it can be applied to a snapshot; unique is sent as
        // the string false.
        obj("PUT", "/rest/deploy/status", new JSONObject().put("name", status).put("type", "SNAPSHOT")
            .put("color", "#00FF00").put("description", "").put("unique", "false").toString());
        ok("PUT", "/cli/snapshot/addStatusToSnapshot" + sa + "s1&statusName=" + q(status), null);
        // The applied status carries its name at top level, with the status definition and its
        // type nested under status.
        JSONObject applied = arr("GET", "/rest/deploy/snapshot/" + s1 + "/status", null).getJSONObject(0);
        assertEquals(status, applied.getString("name"));
        assertEquals("SNAPSHOT", applied.getJSONObject("status").getString("type"));
        assertEquals(status, arr("GET", "/cli/snapshot/getStatusList" + sa + "s1", null).getJSONObject(0).getString("name"));

        // s1 holds 1.0, s2 holds 2.0
        String compared = ok("GET", "/rest/deploy/snapshot/" + s1 + "/compareVersions/" + s2, null);
        // s1 holds 1.0 and s2 holds 2.0, so the comparison must mention both version names.
        assertTrue(compared.contains("\"1.0\"") && compared.contains("\"2.0\""), compared);

        // The export returns zip bytes whose first entry, s1.json, holds the snapshot's name and
        // its version.
        byte[] zip = bytes("/cli/snapshot/export" + sa + "s1");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e = in.getNextEntry();
            assertEquals("s1.json", e.getName());
            String exported = new String(in.readAllBytes());
            assertTrue(exported.contains("\"s1\"") && exported.contains("\"1.0\""), exported);
        }
    }

    @Test
    void versionsAndConfigurationAreCopiedFromAnotherSnapshot() throws Exception {
        String app = unique("app");
        createApplication(app);
        String comp = componentWithVersions(app, "1.0", "2.0");
        // s1 lists both versions of the single component, while s2 lists only 1.0.
        String s1 = obj("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "s1").put("application", app)
            .put("versions", new JSONArray().put(new JSONObject().put(comp, "1.0")).put(new JSONObject().put(comp, "2.0")))
            .toString()).getString("id");
        String s2 = obj("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "s2").put("application", app)
            .put("versions", new JSONArray().put(new JSONObject().put(comp, "1.0"))).toString()).getString("id");
        String rest = "/rest/deploy/snapshot/";

        // s2 already holds 1.0, which s1 holds too
        ok("PUT", rest + s2 + "/versions/fromSnapshot/" + s1, null);
        // After the copy, s2's version list must equal s1's exactly, so 1.0 may not appear twice.
        assertEquals(ok("GET", rest + s1 + "/versions", null), ok("GET", rest + s2 + "/versions", null));

        // the second copy replaces the paths the first one pinned
        ok("PUT", rest + s1 + "/configuration/lock", null);
        // s1's configuration was locked just before, so the copies carry locked entries.
        ok("PUT", rest + s2 + "/configuration/fromSnapshot/" + s1, null);
        // The copy runs twice, and the equality check below holds only if the second copy replaces
        // the paths the first one pinned.
        ok("PUT", rest + s2 + "/configuration/fromSnapshot/" + s1, null);
        String config = ok("GET", rest + s1 + "/configuration", null);
        assertTrue(config.contains("\"locked\":true"), config);
        assertEquals(config, ok("GET", rest + s2 + "/configuration", null));
    }

    @Test
    void nameDifferingOnlyByOuterSpacesIsRefused() throws Exception {
        String app = unique("app");
        createApplication(app);
        obj("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "s1").put("application", app)
            .put("versions", new JSONArray()).toString());
        // raw returns the response without asserting success; " s1 " is taken as s1, which already
        // exists.
        HttpResponse<String> r = raw("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", " s1 ")
            .put("application", app).put("versions", new JSONArray()).toString());
        assertEquals(400, r.statusCode(), r.body());
        assertTrue(r.body().contains("already exists"), r.body());
        // Only the first s1 exists afterwards.
        assertEquals(1, arr("GET", "/cli/application/snapshotsInApplication?application=" + q(app), null).length());
    }

    @Test
    void unknownVersionIsRefused() throws Exception {
        String app = unique("app");
        createApplication(app);
        String comp = componentWithVersions(app, "1.0");
        // 9.9 is not a version of the component, which has only 1.0.
        HttpResponse<String> r = raw("PUT", "/cli/snapshot/createSnapshot", new JSONObject().put("name", "bad")
            .put("application", app).put("versions", new JSONArray().put(new JSONObject().put(comp, "9.9"))).toString());
        assertEquals(400, r.statusCode());
        assertTrue(r.body().startsWith("Version with name 9.9 for component " + comp), r.body());
    }
}
