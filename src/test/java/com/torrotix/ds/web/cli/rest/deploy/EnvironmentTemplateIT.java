/*
 * Exercises environment templates end to end: one is created from an application template and a
 * resource template, read, updated, given a property definition and a gate, used to create an
 * environment, exported and deleted. A second test checks the refusals: a missing template
 * reference, setting the gate of an environment that inherits from a template, and an unknown id.
 * The third test exports an application, strips its environment's template link, and re-imports it
 * as an update, expecting the environment to lose its templateId. Each test builds its own
 * templates using SUFFIX, so none depends on another's data.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static com.torrotix.ds.web.rest.config.Calls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.torrotix.ds.TestServer;

/** Environment templates over /cli/environmentTemplate and /rest/deploy/environmentTemplate. */
class EnvironmentTemplateIT {
    /**
     * A base-36 nanoTime suffix keeps template, status and application names distinct from earlier
     * runs.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    @Test
    void templateIsCreatedChangedGatedUsedAndDeleted() throws Exception {
        String appTemplate = id(ok("PUT", "/rest/deploy/applicationTemplate", "{\"name\":\"at-" + SUFFIX + "\"}"));
        String resTemplate = id(ok("PUT", "/rest/resource/resourceTemplate", "{\"name\":\"rt-" + SUFFIX + "\"}"));
        // The creation body has %s for the name and is reused for QA, PROD and Pre Prod, all
        // linked to the same two templates.
        String body = "{\"name\":\"%s\",\"applicationTemplateId\":\"" + appTemplate + "\",\"resourceTemplate\":\"" + resTemplate + "\"}";

        String template = id(ok("POST", "/cli/environmentTemplate/create", String.format(body, "QA")));
        String q = "?environmentTemplate=" + template;
        assertEquals("QA", new JSONObject(ok("GET", "/cli/environmentTemplate/info" + q, null)).getString("name"));
        // The update response already carries the new description, and the REST read below
        // confirms that it was stored.
        assertEquals("new", new JSONObject(ok("PUT", "/cli/environmentTemplate/update" + q, "{\"description\":\"new\"}")).getString("description"));
        assertEquals("new", new JSONObject(ok("GET", "/rest/deploy/environmentTemplate/" + template, null)).getString("description"));
        ok("PUT", "/cli/environmentTemplate/propSheetDef" + q, "[{\"name\":\"tp1\",\"type\":\"TEXT\",\"value\":\"dv\"}]");
        assertEquals("tp1", new JSONArray(ok("GET", "/cli/environmentTemplate/propSheetDef" + q, null)).getJSONObject(0).getString("name"));
        // At least two entries are expected after the create, update and property definition
        // changes; no exact count is asserted.
        assertTrue(new JSONArray(ok("GET", "/rest/deploy/environmentTemplate/" + template + "/changelog", null)).length() >= 2);

        // A VERSION status with a unique name serves as the gate's condition.
        String statusId = id(ok("PUT", "/rest/deploy/status", "{\"name\":\"tgate-" + SUFFIX + "\",\"type\":\"VERSION\",\"color\":\"#00ff00\"}"));
        String gate = "/cli/environmentTemplate/gate" + q + "&applicationTemplate=" + appTemplate;
        // The gate body is an OR of AND clauses; here a single clause requires the new status.
        ok("POST", gate, "{\"OR\":[{\"AND\":[\"" + statusId + "\"]}]}");
        assertTrue(ok("GET", gate, null).contains(statusId));

        // An application made from the application template gets an environment from this template.
        String app = "tapp-" + SUFFIX;
        // The application is created from the same application template that the environment
        // template references.
        String appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\",\"templateId\":\"" + appTemplate + "\"}"));
        String envId = id(ok("PUT", "/cli/environment/createEnvironmentFromTemplate",
            "{\"name\":\"QA1\",\"applicationId\":\"" + appId + "\",\"templateId\":\"" + template + "\"}"));
        // A lookup by application and environment name must find the same id that the
        // template-based creation returned.
        assertEquals(envId, id(ok("GET", "/cli/environment/info?application=" + app + "&environment=QA1", null)));

        String second = id(ok("PUT", "/rest/deploy/environmentTemplate", String.format(body, "PROD")));
        // the exported file keeps a space of the name as %20, not as a plus sign
        String spaced = id(ok("PUT", "/rest/deploy/environmentTemplate", String.format(body, "Pre Prod")));
        // If the Content-disposition header is absent the value becomes an empty string, and the
        // endsWith check fails with that value in its message.
        String disposition = call("GET", "/rest/deploy/environmentTemplate/" + spaced + "/export", null).headers()
            .firstValue("Content-disposition").orElse("");
        // The filename* form carries UTF-8 percent-encoding, so "Pre Prod" becomes
        // Pre%20Prod.json.
        assertTrue(disposition.endsWith("filename*=UTF-8''Pre%20Prod.json"), disposition);
        ok("DELETE", "/cli/environmentTemplate/delete?environmentTemplate=" + second, null);
        // a deleted template is no longer found by its id
        assertEquals(404, TestServer.get().call("GET", "/rest/deploy/environmentTemplate/" + second, null).statusCode());
    }

    @Test
    void templateRulesAreEnforced() throws Exception {
        String appTemplate = id(ok("PUT", "/rest/deploy/applicationTemplate", "{\"name\":\"at2-" + SUFFIX + "\"}"));
        String resTemplate = id(ok("PUT", "/rest/resource/resourceTemplate", "{\"name\":\"rt2-" + SUFFIX + "\"}"));
        String template = id(ok("POST", "/cli/environmentTemplate/create", "{\"name\":\"T\",\"applicationTemplateId\":\""
            + appTemplate + "\",\"resourceTemplate\":\"" + resTemplate + "\"}"));
        String app = "tapp2-" + SUFFIX;
        String appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\",\"templateId\":\"" + appTemplate + "\"}"));

        HttpResponse<String> noTemplate = call("PUT", "/cli/environment/createEnvironmentFromTemplate",
            "{\"name\":\"E\",\"applicationId\":\"" + appId + "\"}");
        // Only the message is checked here, not the status code.
        assertTrue(noTemplate.body().contains("templateName or templateId is required."), noTemplate.body());

        ok("PUT", "/cli/environment/createEnvironmentFromTemplate",
            "{\"name\":\"E\",\"applicationId\":\"" + appId + "\",\"templateId\":\"" + template + "\"}");
        // E was made from the template, so setting its own gate is refused with 400.
        HttpResponse<String> gate = call("POST", "/cli/environment/gate?application=" + app + "&environment=E", "{\"OR\":[]}");
        assertEquals(400, gate.statusCode());
        assertTrue(gate.body().contains("inherits from a template"), gate.body());

        // An application id is passed as a template id, so no template matches and the lookup
        // returns 404.
        HttpResponse<String> unknown = call("GET", "/cli/environmentTemplate/info?environmentTemplate=" + appId, null);
        assertEquals(404, unknown.statusCode());
    }

    @Test
    void anUpdateImportNamingNoTemplateUnlinksTheEnvironment() throws Exception {
        String appTemplate = id(ok("PUT", "/rest/deploy/applicationTemplate", "{\"name\":\"at3-" + SUFFIX + "\"}"));
        String resTemplate = id(ok("PUT", "/rest/resource/resourceTemplate", "{\"name\":\"rt3-" + SUFFIX + "\"}"));
        String template = id(ok("POST", "/cli/environmentTemplate/create", "{\"name\":\"T\",\"applicationTemplateId\":\""
            + appTemplate + "\",\"resourceTemplate\":\"" + resTemplate + "\"}"));
        String app = "tapp3-" + SUFFIX;
        String appId = id(ok("PUT", "/cli/application/create", "{\"name\":\"" + app + "\",\"templateId\":\"" + appTemplate + "\"}"));
        ok("PUT", "/cli/environment/createEnvironmentFromTemplate",
            "{\"name\":\"E\",\"applicationId\":\"" + appId + "\",\"templateId\":\"" + template + "\"}");

        JSONObject exported = new JSONObject(ok("GET", "/cli/application/export?application=" + app, null));
        // Removing environmentTemplate from the first exported environment makes the update import
        // name no template for it.
        exported.getJSONArray("environments").getJSONObject(0).remove("environmentTemplate");
        ok("PUT", "/cli/application/import?disposition=update", exported.toString());
        // After the import, the environment info must no longer carry a templateId.
        assertTrue(!new JSONObject(ok("GET", "/cli/environment/info?application=" + app + "&environment=E", null)).has("templateId"));
    }

    /**
     * Returns the full response so callers can check status codes and headers.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body);
    }

    /**
     * The response must be a JSON object with an id field.
     */
    private static String id(String json) throws Exception {
        return new JSONObject(json).getString("id");
    }
}
