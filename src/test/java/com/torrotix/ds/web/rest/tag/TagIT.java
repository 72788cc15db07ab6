/*
 * Checks tags on components through /rest/tag and /cli/tags. Two fresh components are created and
 * one tag is applied to both. The tag is then looked up by object, by type and name, and by tag
 * id, removed from one component, and finally renamed. A second test checks the 400 answers for an
 * unknown object type and for an ID that names no component. A random suffix keeps names apart
 * between runs.
 */
package com.torrotix.ds.web.rest.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/** Tags over HTTP: /rest/tag and /cli/tags, applied to components. */
class TagIT {

    /**
     * Asserts the status with the body as the failure message, then returns the body.
     */
    private static String body(HttpResponse<String> r, int status) {
        assertEquals(status, r.statusCode(), r.body());
        return r.body();
    }

    @Test
    void tagsAreCreatedAppliedListedAndRemoved() throws Exception {
        TestServer server = TestServer.get();
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        String tag = "red-" + suffix;
        // The returned component ids are what the tag is later applied to and removed from.
        String compA = new JSONObject(body(server.call("PUT", "/cli/component/create",
            "{\"name\":\"tagged-a-" + suffix + "\",\"defaultVersionType\":\"FULL\"}"), 200)).getString("id");
        String compB = new JSONObject(body(server.call("PUT", "/cli/component/create",
            "{\"name\":\"tagged-b-" + suffix + "\",\"defaultVersionType\":\"FULL\"}"), 200)).getString("id");

        JSONObject created = new JSONObject(body(server.call("PUT", "/rest/tag",
            new JSONObject().put("objectType", "Component").put("name", tag).put("color", "#FF0000").toString()), 200));
        assertTrue(body(server.call("GET", "/cli/tags?objectType=Component", null), 200).contains(tag));

        // Applies the tag by name to a list of ids in one call, which answers 204 with no body.
        body(server.call("PUT", "/rest/tag/Component",
            new JSONObject().put("ids", new JSONArray().put(compA).put(compB)).put("name", tag).toString()), 204);
        assertTrue(body(server.call("GET", "/rest/tag/Component/" + compA, null), 200).contains(tag));
        assertEquals(created.getString("id"), new JSONObject(body(server.call("GET",
            "/rest/tag/type/Component/name/" + tag, null), 200)).getString("id"));
        // Lists the components that carry the tag id. The count is exactly two because the tag
        // name is unique to this run.
        assertEquals(2, new JSONArray(body(server.call("GET", "/rest/deploy/component/all/tag/" + created.getString("id"), null), 200))
            .length());

        // The DELETE carries a body naming the ids to untag, so only compA loses the tag and compB
        // keeps it.
        body(server.call("DELETE", "/rest/tag/Component/" + created.getString("id"),
            new JSONObject().put("ids", new JSONArray().put(compA)).toString()), 204);
        assertFalse(body(server.call("GET", "/rest/tag/Component/" + compA, null), 200).contains(tag));
        // The unique query over both ids still reports the tag, because compB carries it after
        // compA's removal.
        assertTrue(body(server.call("POST", "/rest/tag/Component/unique",
            new JSONObject().put("ids", new JSONArray().put(compA).put(compB)).toString()), 200).contains(tag));

        // With existingId the PUT updates the existing tag, changing its name and colour, instead
        // of creating another one.
        JSONObject renamed = new JSONObject(body(server.call("PUT", "/rest/tag", new JSONObject()
            .put("existingId", created.getString("id")).put("objectType", "Component").put("name", tag + "-x")
            .put("color", "#00FF00").toString()), 200));
        assertEquals(tag + "-x", renamed.getString("name"));
    }

    @Test
    void tagsOfAnUnknownObjectTypeOrObjectAreRefused() throws Exception {
        // A random UUID matches no component. The same id goes to both calls, so the Component
        // call is refused over the missing object and the NoSuchType call over its type.
        String missingId = UUID.randomUUID().toString();
        String badType = body(TestServer.get().call("PUT", "/rest/tag/NoSuchType",
            new JSONObject().put("ids", new JSONArray().put(missingId)).put("name", "x").toString()), 400);
        assertTrue(badType.contains("Bad object type"), badType);
        String noObject = body(TestServer.get().call("PUT", "/rest/tag/Component",
            new JSONObject().put("ids", new JSONArray().put(missingId)).put("name", "x").toString()), 400);
        assertTrue(noObject.contains("No component exists with ID " + missingId), noObject);
    }
}
