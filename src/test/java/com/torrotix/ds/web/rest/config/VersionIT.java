/*
 * Drives the component version lifecycle through both the CLI and REST endpoints, without
 * uploading files: creation, lookup, statuses, links, properties, editing, archiving and deletion.
 * It also compares properties between versions of two components and checks that bad version
 * requests are refused. Each test makes components with unique names through the shared Api
 * helpers, so the tests do not depend on each other or on their order. Within the first test the
 * steps build on one another: a property definition exists before its value is set, and statuses
 * are created before they are applied.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Api.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Component versions without artifacts: /cli/version and /rest/deploy/version. */
class VersionIT {

    @Test
    void versionsWithStatusesLinksPropertiesArchiveAndDelete() throws Exception {
        String comp = unique("ver");
        String compId = createComponent(comp).getString("id");
        // Defines the version property "build" on the component; the later versionProperties call
        // sets a value for this name.
        ok(200, "PUT", "/cli/component/versionPropDefs", new JSONObject().put("component", comp).put("name", "build").toString());

        String v1 = obj("POST", "/cli/version/createVersion?component=" + q(comp) + "&name=1.0&description=first", null).getString("id");
        String v2 = obj("POST", "/cli/version/createVersion?component=" + q(comp) + "&name=1.1", null).getString("id");
        // getVersionId answers with the bare id as text, so it is trimmed before comparing.
        assertEquals(v1, ok(200, "GET", "/cli/version/getVersionId?component=" + q(comp) + "&version=1.0", null).trim());
        assertEquals(2, arr("GET", "/cli/component/versions?component=" + q(comp)).length());
        // The CLI listing and the REST listing both see the two new versions.
        assertEquals(2, arr("GET", "/rest/deploy/component/" + compId + "/versions/false").length());

        // statuses, one of them unique: applying it to 1.1 takes it away from 1.0
        String passed = unique("passed");
        // passed is created through the CLI without a unique flag; qa is created through REST with
        // unique set to true.
        String qa = unique("qa");
        obj("POST", "/cli/status/createStatus?type=version&status=" + q(passed), null);
        obj("PUT", "/rest/deploy/status", new JSONObject().put("name", qa).put("type", "VERSION")
            .put("color", "#0000FF").put("unique", "true").toString());
        ok(204, "PUT", "/cli/version/addStatus?component=" + q(comp) + "&version=1.0&status=" + q(passed), null);
        // The REST form takes the version id and the status name in the path instead of query
        // parameters.
        ok(204, "PUT", "/rest/deploy/version/" + v1 + "/status/" + q(qa), null);
        assertEquals(2, arr("GET", "/rest/deploy/version/" + v1 + "/status").length());
        // Applying the unique qa status to 1.1 takes it off 1.0, so 1.0 drops from two statuses to
        // one, passed.
        ok(204, "PUT", "/cli/version/addStatus?component=" + q(comp) + "&version=1.1&status=" + q(qa), null);
        JSONArray statuses = arr("GET", "/rest/deploy/version/" + v1 + "/status");
        assertEquals(1, statuses.length());
        assertEquals(passed, statuses.getJSONObject(0).getString("name"));
        // For 1.1 the name is read from a nested status object of the entry.
        assertEquals(qa, arr("GET", "/rest/deploy/version/" + v2 + "/status").getJSONObject(0).getJSONObject("status").getString("name"));
        ok(204, "DELETE", "/cli/version/status?component=" + q(comp) + "&version=1.0&status=" + q(passed), null);
        assertEquals(0, arr("GET", "/rest/deploy/version/" + v1 + "/status").length());

        // links (kept in the version's backlinks property sheet) and properties
        ok(204, "PUT", "/cli/version/addLink?component=" + q(comp) + "&version=1.0&linkName=build&link="
            + q("http://ci.invalid/build/1"), null);
        // The REST form adds a second link and answers 200, where the CLI form answered 204; 1.0
        // now holds two links.
        ok(200, "PUT", "/rest/deploy/version/" + v1 + "/link", "{\"name\":\"docs\",\"url\":\"http://docs.invalid\"}");
        assertEquals(2, arr("GET", "/rest/deploy/version/" + v1 + "/link").length());
        // Removing by link name leaves only docs, so the CLI listing counts one.
        ok(204, "DELETE", "/cli/version/removeLink?component=" + q(comp) + "&version=1.0&linkName=build", null);
        assertEquals(1, arr("GET", "/cli/version/getLinks?component=" + q(comp) + "&version=1.0").length());

        obj("PUT", "/cli/version/versionProperties", new JSONObject().put("component", comp).put("version", "1.0")
            .put("name", "build").put("value", "42").toString());
        // The value is checked only as the quoted text "42" somewhere in the returned array's
        // JSON.
        assertTrue(arr("GET", "/cli/version/versionProperties?component=" + q(comp) + "&version=1.0").toString().contains("\"42\""));

        // A PUT with existingId edits version 1.0 in place: the name stays 1.0 and only the
        // description changes.
        JSONObject renamed = obj("PUT", "/rest/deploy/version",
            new JSONObject().put("existingId", v1).put("name", "1.0").put("description", "edited").toString());
        assertEquals("edited", renamed.getString("description"));

        // archive 1.1, then delete it
        ok(200, "PUT", "/cli/version/archiveVersion?component=" + q(comp) + "&version=1.1", null);
        assertTrue(obj("GET", "/rest/deploy/version/" + v2, null).getBoolean("archived"));
        // The archived 1.1 is left out of the CLI listing, which now shows only 1.0.
        assertEquals(1, arr("GET", "/cli/component/versions?component=" + q(comp)).length());
        JSONArray deleted = new JSONArray(ok(200, "PUT", "/cli/version/deleteVersion?component=" + q(comp) + "&version=1.1", null));
        // deleteVersion answers with an array of check results; the first must have passed set to
        // true.
        assertTrue(deleted.getJSONObject(0).getBoolean("passed"), deleted.toString());
        ok(200, "DELETE", "/rest/deploy/version/" + v1, null);
        // With both versions deleted, the listing with true counts zero.
        assertEquals(0, arr("GET", "/rest/deploy/component/" + compId + "/versions/true").length());
    }

    @Test
    void propertyDefinedForOneVersionOnlyIsNotATypeMismatch() throws Exception {
        // Two components share the prefix vercmp; only withDef gets the TEXT property definition
        // build, with value "d".
        String withDef = unique("vercmp");
        String without = unique("vercmp");
        createComponent(withDef);
        createComponent(without);
        ok(200, "PUT", "/cli/component/versionPropDefs", new JSONObject().put("component", withDef)
            .put("name", "build").put("type", "TEXT").put("value", "d").toString());
        String v1 = obj("POST", "/cli/version/createVersion?component=" + q(withDef) + "&name=1.0", null).getString("id");
        String v2 = obj("POST", "/cli/version/createVersion?component=" + q(without) + "&name=1.0", null).getString("id");

        // build exists only on the withDef side, so it must be flagged as different but not as
        // errored.
        JSONObject build = arr("GET", "/rest/deploy/version/" + v1 + "/propComparison/" + v2).getJSONObject(0);
        assertEquals("build", build.getString("name"));
        assertTrue(build.getBoolean("different"), build.toString());
        assertFalse(build.getBoolean("errored"), build.toString());
    }

    @Test
    void refusalsOfVersionRequests() throws Exception {
        String comp = unique("vererr");
        createComponent(comp);
        obj("POST", "/cli/version/createVersion?component=" + q(comp) + "&name=1.0", null);
        // A name with a leading space is refused with 400, as is a second 1.0 in the same
        // component.
        HttpResponse<String> spaces = call("POST", "/cli/version/createVersion?component=" + q(comp) + "&name=" + q(" 2.0"), null);
        assertEquals(400, spaces.statusCode(), spaces.body());
        HttpResponse<String> twice = call("POST", "/cli/version/createVersion?component=" + q(comp) + "&name=1.0", null);
        assertEquals(400, twice.statusCode(), twice.body());
        // Deleting an unknown version name gives 400, not 404, and the message quotes the name.
        HttpResponse<String> missing = call("PUT", "/cli/version/deleteVersion?component=" + q(comp) + "&version=9.9", null);
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("No version with name '9.9' found"), missing.body());
    }
}
