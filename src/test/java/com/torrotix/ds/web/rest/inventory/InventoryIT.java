/*
 * Covers desired and resource inventory through REST and CLI endpoints, all on one set of objects
 * built once in setUp: an application with a QA environment, a component added to it with version
 * 1.0, a resource group as the environment's base resource, a pool resource under it tied to an
 * agent pool, and a component resource under that. Static fields hold the ids so every test uses
 * the same objects. An INVENTORY status named by STATUS is created last, and each inventory entry
 * refers to it by name. Each test removes what it adds, and the last checks only refusals.
 */
package com.torrotix.ds.web.rest.inventory;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/** Desired and resource inventory over /rest/inventory, /rest/inventory/desiredInventory and /cli/inventory. */
class InventoryIT {
    /**
     * Long.toString with radix 36 writes the nano time as a short suffix of letters and digits,
     * keeping names distinct from other runs on the same server.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static final String STATUS = "inv-" + SUFFIX;
    private static String app;
    private static String envId;
    private static String compId;
    private static String versionId;
    private static String resourceId;

    /** An application with an environment, a component with a version, and a component resource under an agent pool. */
    @BeforeAll
    static void setUp() throws Exception {
        app = "invapp-" + SUFFIX;
        String appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}"));
        envId = id(ok("PUT", "/rest/deploy/environment", "{\"applicationId\":\"" + appId + "\",\"name\":\"QA\"}"));
        String comp = "invcomp-" + SUFFIX;
        JSONObject component = new JSONObject(ok("PUT", "/cli/component/create", "{\"name\":\"" + comp + "\",\"description\":\"c\"}"));
        compId = component.getString("id");
        // compId, not the component's name, is passed as the component parameter in this and the
        // later CLI calls.
        ok("PUT", "/cli/application/addComponentToApp?application=" + app + "&component=" + compId, null);
        versionId = id(ok("POST", "/cli/version/createVersion?component=" + compId + "&name=1.0", null));
        String group = id(ok("PUT", "/rest/resource/resource", "{\"name\":\"invgrp-" + SUFFIX + "\"}"));
        String pool = id(ok("PUT", "/rest/agent/pool", "{\"name\":\"invpool-" + SUFFIX + "\"}"));
        // The pool resource sits under the group and carries the agent pool; the component
        // resource is placed under it.
        String poolResource = id(ok("PUT", "/rest/resource/resource",
            "{\"name\":\"pool\",\"parentId\":\"" + group + "\",\"agentPoolId\":\"" + pool + "\"}"));
        // The component's resource role id, read from its info, is what makes the next resource a
        // resource of this component.
        String roleId = new JSONObject(ok("GET", "/cli/component/info?component=" + compId, null)).getJSONObject("resourceRole").getString("id");
        resourceId = id(ok("PUT", "/rest/resource/resource",
            "{\"name\":\"" + comp + "\",\"parentId\":\"" + poolResource + "\",\"roleId\":\"" + roleId + "\"}"));
        // Making the group the environment's base resource puts the component resource, two levels
        // down, in the environment, which environmentInventoryByResource relies on.
        ok("PUT", "/cli/environment/addBaseResource?environment=" + envId + "&resource=" + group, null);
        ok("PUT", "/rest/deploy/status", "{\"name\":\"" + STATUS + "\",\"type\":\"INVENTORY\",\"color\":\"#00ff00\"}");
    }

    @Test
    void desiredInventoryIsAddedReadAndRemoved() throws Exception {
        // One desired entry for the environment, component and version, with the status given by
        // name; the answer carries the entry id used below.
        JSONObject entry = new JSONObject(ok("PUT", "/rest/inventory/desiredInventory", new JSONObject().put("environment", envId)
            .put("component", compId).put("version", versionId).put("status", STATUS).toString()));
        assertEquals(1, new JSONArray(ok("GET", "/rest/deploy/environment/" + envId + "/desiredInventory", null)).length());
        assertEquals(versionId, new JSONObject(ok("GET", "/rest/inventory/desiredInventory/" + entry.getString("id"), null))
            .getJSONObject("version").getString("id"));
        // The table is filtered on environmentId with the eq filter type, so only this
        // environment's one entry matches.
        assertEquals(1, new JSONArray(ok("GET", "/rest/inventory/desiredInventory/table?filterFields=environmentId&filterValue_environmentId="
            + envId + "&filterType_environmentId=eq", null)).length());
        // The compliancy summary counts the same single desired entry.
        assertEquals(1, new JSONObject(ok("GET", "/cli/environment/compliancy?environment=" + envId, null)).getInt("desiredCount"));

        ok("DELETE", "/rest/inventory/desiredInventory/" + entry.getString("id"), null);
        assertEquals(0, new JSONArray(ok("GET", "/rest/deploy/environment/" + envId + "/desiredInventory", null)).length());
    }

    @Test
    void resourceInventoryIsAddedReadAndRemoved() throws Exception {
        // A random deploymentRequest id; the same id with the same entry fields is needed again to
        // delete the entry.
        String request = UUID.randomUUID().toString();
        JSONObject entry = new JSONObject().put("resourceId", resourceId).put("componentId", compId)
            .put("versionId", versionId).put("status", STATUS);
        ok("PUT", "/rest/inventory/entries", new JSONObject().put("deploymentRequest", request)
            .put("entries", new JSONArray().put(entry)).toString());

        JSONArray cli = new JSONArray(ok("GET", "/cli/inventory/getResourceInventoryEntriesForComponent?resource=" + resourceId
            + "&component=" + compId, null));
        assertEquals(versionId, cli.getJSONObject(0).getString("versionId"));
        assertEquals(versionId, new JSONObject(ok("GET", "/rest/inventory/versionByResourceAndComponent/" + resourceId + "/" + compId, null))
            .getJSONObject("version").getString("id"));
        // The first resource in the environment inventory is the component resource.
        assertEquals(resourceId, new JSONArray(ok("GET", "/rest/inventory/environmentInventoryByResource/" + envId, null))
            .getJSONObject(0).getString("id"));
        // the resource also holds the entries that the other tests of this class deploy to it
        assertTrue(new JSONObject(ok("GET", "/rest/inventory/resourceInventory/table?resource=" + resourceId, null)).getInt("totalRecords") >= 1);

        // Unlike the PUT, deletion takes a bare array of entries, each carrying its own
        // deploymentRequest; put adds it to the same entry object.
        ok("DELETE", "/rest/inventory/entries", new JSONArray().put(entry.put("deploymentRequest", request)).toString());
        assertEquals(0, new JSONArray(ok("GET", "/cli/inventory/getResourceInventoryEntriesForComponent?resource=" + resourceId
            + "&component=" + compId, null)).length());
    }

    @Test
    void inventoryInputIsValidated() throws Exception {
        // The desired body has no status, so the first refusal is about the missing status name.
        String desired = new JSONObject().put("environment", envId).put("component", compId).put("version", versionId).toString();
        assertRefused("PUT", "/rest/inventory/desiredInventory", desired, "No status name provided");
        assertRefused("PUT", "/rest/inventory/desiredInventory", new JSONObject(desired).put("status", "none-" + SUFFIX).toString(),
            "No status exists with name");
        // A missing deploymentRequest and a missing entries array are each refused with their own
        // message.
        assertRefused("PUT", "/rest/inventory/entries", "{\"entries\":[]}", "'deploymentRequest' is a required field");
        assertRefused("PUT", "/rest/inventory/entries", "{\"deploymentRequest\":\"" + UUID.randomUUID() + "\"}",
            "missing an 'entries' JSONArray");
        assertRefused("PUT", "/rest/inventory/entries", "{\"deploymentRequest\":\"" + UUID.randomUUID() + "\",\"entries\":[{\"resourceId\":\""
            + resourceId + "\",\"componentId\":\"" + compId + "\",\"versionId\":\"" + versionId + "\",\"status\":\"none-" + SUFFIX + "\"}]}",
            "No status exists with name");
    }

    private static void assertRefused(String method, String path, String body, String message) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        // Any 4xx status passes: integer division by 100 gives 4, e.g. for 400 or 404.
        assertEquals(4, r.statusCode() / 100, r.statusCode() + ": " + r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    private static String id(String json) throws Exception {
        return new JSONObject(json).getString("id");
    }
}
