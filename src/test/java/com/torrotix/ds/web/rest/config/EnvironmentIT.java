/*
 * Drives the environments of a fresh application through the CLI and REST endpoints of a running
 * test server. It asserts on the JSON or plain text each call returns. The first test is one
 * ordered scenario: create QA and PROD, change them, version a property, attach a component
 * property and a resource group, compare, set gates and finally delete both. Each of its steps
 * relies on ids returned by earlier ones. The second test checks refusals and that a repeated
 * create by name returns the same environment. Calls.ok serves calls that should succeed, and the
 * local call helper serves checks on status codes.
 */
package com.torrotix.ds.web.rest.config;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/** Environments over /rest/deploy/environment, /rest/deploy/environmentPropSheet and /cli/environment. */
class EnvironmentIT {
    /**
     * The nano clock in base 36 gives one suffix per class load, keeping names apart between runs;
     * the two tests add different prefixes to it.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    @Test
    void environmentIsCreatedReadChangedComparedGatedAndDeleted() throws Exception {
        String app = "envapp-" + SUFFIX;
        String appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}"));
        // A template for CLI paths on QA whose %s slot takes the action, so format(env, "info")
        // gives /cli/environment/info?application=<app>&environment=QA.
        String env = "/cli/environment/%s?application=" + app + "&environment=QA";

        // This CLI create answers the new id as plain text, hence trim rather than JSON parsing.
        String qaId = ok("PUT", "/cli/environment/createEnvironment?application=" + app + "&name=QA&description=first", null).trim();
        // The REST create takes the application id, not its name, in the JSON body.
        String prodId = id(ok("PUT", "/rest/deploy/environment",
            new JSONObject().put("applicationId", appId).put("name", "PROD").put("description", "second").toString()));
        assertEquals(2, new JSONArray(ok("GET", "/cli/application/environmentsInApplication?application=" + app, null)).length());
        assertEquals(qaId, id(ok("GET", String.format(env, "info"), null)));
        assertEquals("PROD", new JSONObject(ok("GET", "/rest/deploy/environment/" + prodId, null)).getString("name"));

        // The CLI update takes a JSON body and returns the changed environment.
        assertEquals("changed", new JSONObject(ok("PUT", String.format(env, "update"), "{\"description\":\"changed\"}")).getString("description"));
        // existingId turns the same REST PUT into an update of PROD, renamed PROD2, so prodId
        // stays valid for the later steps.
        assertEquals("PROD2", new JSONObject(ok("PUT", "/rest/deploy/environment",
            new JSONObject().put("existingId", prodId).put("applicationId", appId).put("name", "PROD2").toString())).getString("name"));

        // A second value is a new version of the versioned property sheet.
        for (String value : new String[] {"v1", "v2"}) {
            // Writing p1 twice, first v1 and then v2, must leave v2 as the value read back below.
            ok("PUT", "/cli/environment/propValue", new JSONObject().put("application", app).put("environment", "QA")
                .put("name", "p1").put("value", value).toString());
        }
        assertEquals("v2", ok("GET", String.format(env, "getProperty") + "&name=p1", null).trim());
        String compId = id(ok("PUT", "/cli/component/create", "{\"name\":\"envcomp-" + SUFFIX + "\",\"description\":\"c\"}"));
        ok("PUT", "/cli/application/addComponentToApp?application=" + app + "&component=" + compId, null);
        // cp1 is defined on the component with default d, which lets QA hold its own value, mine,
        // for it.
        ok("PUT", "/cli/component/addEnvProp", "{\"component\":\"" + compId + "\",\"name\":\"cp1\",\"type\":\"TEXT\",\"value\":\"d\"}");
        ok("PUT", "/cli/environment/componentProperties", new JSONObject().put("application", app).put("environment", "QA")
            .put("component", compId).put("name", "cp1").put("value", "mine").toString());
        // The -1 segment asks for the current sheet, whose path joins the QA id, properties and
        // the component id.
        assertTrue(new JSONObject(ok("GET", "/rest/deploy/environmentPropSheet/" + qaId + "/" + compId + "/-1", null))
            .getString("path").contains(qaId + "/properties/" + compId));
        assertEquals("mine", new JSONObject(ok("GET", "/rest/deploy/environmentPropSheet/" + qaId + "/" + compId + "/-1/properties", null))
            .getJSONArray("properties").getJSONObject(0).getString("value"));

        // The new resource's id is the group that is added to QA as a base resource and then
        // removed.
        String group = id(ok("PUT", "/rest/resource/resource", "{\"name\":\"envgrp-" + SUFFIX + "\"}"));
        ok("PUT", String.format(env, "addBaseResource") + "&resource=" + group, null);
        assertEquals(group, new JSONArray(ok("GET", String.format(env, "getBaseResources"), null)).getJSONObject(0).getString("id"));
        ok("PUT", String.format(env, "removeBaseResource") + "&resource=" + group, null);
        // After the removal, the REST view of QA's resources must be empty as well.
        assertEquals(0, new JSONArray(ok("GET", "/rest/deploy/environment/" + qaId + "/resources", null)).length());

        // Nothing was deployed to either environment, so comparing QA with PROD yields an empty
        // list and compliancy counts no desired versions.
        assertEquals(0, new JSONArray(ok("GET", "/rest/deploy/environment/" + qaId + "/compareVersions/" + prodId, null)).length());
        assertEquals(0, new JSONObject(ok("GET", String.format(env, "compliancy"), null)).getInt("desiredCount"));

        String status = "gate-" + SUFFIX;
        String statusId = id(ok("PUT", "/rest/deploy/status", "{\"name\":\"" + status + "\",\"type\":\"VERSION\",\"color\":\"#00ff00\"}"));
        // The gate body is an OR of AND lists of status ids, here one list holding the new VERSION
        // status.
        ok("POST", String.format(env, "gate"), "{\"OR\":[{\"AND\":[\"" + statusId + "\"]}]}");
        assertTrue(ok("GET", String.format(env, "gate"), null).contains(statusId));
        ok("DELETE", String.format(env, "gate"), null);
        // After the gate is deleted, reading it gives an empty JSON object.
        assertEquals("{}", ok("GET", String.format(env, "gate"), null).trim());
        // The conditions endpoint takes status names in nested arrays, yet the gate read back must
        // contain the status id.
        ok("PUT", "/rest/deploy/environment/" + prodId + "/conditions", "[[\"" + status + "\"]]");
        assertTrue(ok("GET", "/rest/deploy/environment/" + prodId + "/gate", null).contains(statusId));

        ok("DELETE", String.format(env, "deleteEnvironment"), null);
        // After the CLI delete, info on QA answers 404.
        assertEquals(404, call("GET", String.format(env, "info"), null).statusCode());
        ok("DELETE", "/rest/deploy/environment/" + prodId, null);
        // After the REST delete, PROD is still readable by id, marked as deleted.
        assertTrue(new JSONObject(ok("GET", "/rest/deploy/environment/" + prodId, null)).getBoolean("deleted"));
    }

    @Test
    void createRefusesMixedInputAndReusesAnExistingName() throws Exception {
        String app = "envapp2-" + SUFFIX;
        ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}");
        String create = "/cli/environment/createEnvironment?application=" + app + "&name=DEV";

        // Query parameters together with a JSON body are refused as mixed input.
        HttpResponse<String> mixed = call("PUT", create, "{\"name\":\"DEV\"}");
        assertEquals(400, mixed.statusCode());
        assertTrue(mixed.body().contains("Cannot provide legacy query parameters"), mixed.body());

        // Creating DEV twice by query parameters returns the same id both times.
        String first = ok("PUT", create, null).trim();
        assertEquals(first, ok("PUT", create, null).trim());

        HttpResponse<String> missing = call("GET", "/cli/environment/info?application=" + app + "&environment=NONE", null);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("No environment for given name/id"), missing.body());

        // propValue without a body is refused with 400.
        HttpResponse<String> noBody = call("PUT", "/cli/environment/propValue?application=" + app + "&environment=DEV", null);
        assertEquals(400, noBody.statusCode());
    }

    /**
     * Returns the raw response, so a test can check status codes that are not successes.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body);
    }

    /**
     * Reads the id field of a JSON object response.
     */
    private static String id(String json) throws Exception {
        return new JSONObject(json).getString("id");
    }
}
