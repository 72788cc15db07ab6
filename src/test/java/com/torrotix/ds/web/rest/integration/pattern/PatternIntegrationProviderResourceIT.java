/*
 * Runs a blueprint designer integration against a local designer server: the integration is saved
 * with that server's URL, an application blueprint is created, and an environment is provisioned
 * from it with an external environment record. Deleting that environment with its cloud instances
 * must make this server send a DELETE to the designer. The second test checks that an integration
 * without a password, and provisioning without a blueprint, are refused with 400. Names come from
 * unique() so both tests can run on a shared server.
 */
package com.torrotix.ds.web.rest.integration.pattern;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blueprintdesigner.BlueprintDesignerStandIn;

import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A blueprint designer integration (/cli/patternIntegrationProviderCLI), application
 * blueprints (/rest/deploy/application/{id}/blueprints), an environment provisioned from a
 * blueprint (/cli/environment/provisionEnvironment) linked to a designer environment
 * (ExternalEnvironmentResource), whose deletion reaches the designer stand-in on loopback.
 */
class PatternIntegrationProviderResourceIT {

    @Test
    void provisionedEnvironmentIsLinkedToTheDesignerAndDeletedThere() throws Exception {
        // The designer server is started before anything refers to its url(), and stopped in
        // finally so a failed assertion does not leave it running.
        BlueprintDesignerStandIn designer = new BlueprintDesignerStandIn(0).start();
        try {
            String integration = unique("designer");
            JSONObject saved = obj("PUT", "/cli/patternIntegrationProviderCLI/createBlueprint", new JSONObject()
                .put("name", integration).put("description", "")
                .put("properties", new JSONObject().put("landscaperUrl", designer.url()).put("useAdminCredentials", true)
                    .put("landscaperUser", "designer").put("landscaperPassword", "secret")).toString());
            assertEquals(designer.url(), saved.getJSONObject("properties").getString("landscaperUrl"));
            // The saved integration must not echo the password value "secret" back.
            assertTrue(!saved.toString().contains("secret"));

            String app = unique("app");
            String appId = createApplication(app).getString("id");
            String blueprint = unique("bp");
            // A resource template named for the blueprint and tied to the application is what the
            // application's blueprints listing returns.
            obj("PUT", "/rest/resource/resourceTemplate", new JSONObject().put("name", blueprint)
                .put("applicationId", appId).toString());
            assertEquals(blueprint, arr("GET", "/rest/deploy/application/" + appId + "/blueprints", null)
                .getJSONObject(0).getString("name"));

            String group = unique("grp");
            // The group gives provisioning a base resource, named by its path "/" + group.
            obj("PUT", "/cli/resource/create", new JSONObject().put("name", group).toString());
            // externalEnvironment carries the designer's own ids: id ext-1 and name cloud-env
            // later form the DELETE path, and blueprintURL points at the local designer server.
            JSONObject env = obj("PUT", "/cli/environment/provisionEnvironment", new JSONObject().put("name", "CLOUD")
                .put("application", app).put("blueprint", blueprint).put("baseResource", "/" + group)
                .put("externalEnvironment", new JSONObject().put("id", "ext-1").put("name", "cloud-env")
                    .put("blueprintId", "bp-9").put("blueprintName", "web").put("blueprintVersion", "1")
                    .put("blueprintURL", designer.url() + "rest/blueprint/bp-9")).toString());
            String envId = env.getString("id");

            JSONObject linked = obj("GET", "/rest/deploy/environment/" + envId, null).getJSONArray("extEnvironment")
                .getJSONObject(0);
            assertEquals("ext-1", linked.getString("id"));
            assertEquals("web", linked.getString("blueprintName"));
            // The linked record names the integration saved at the start of the test.
            assertEquals(integration, linked.getString("integrationProviderName"));

            // With deleteCloudInstances=true the server calls the designer; its recorded request
            // lines must include the DELETE for cloud-env/ext-1 under
            // /landscaper/rest/environment.
            ok("DELETE", "/rest/deploy/environment/" + envId + "?deleteCloudInstances=true", null);
            assertTrue(designer.requests().contains("DELETE /landscaper/rest/environment/cloud-env/ext-1"),
                designer.requests().toString());

            ok("DELETE", "/cli/patternIntegrationProviderCLI/deleteBlueprint?patternIntegration=" + q(integration), null);
            // A second delete of the same integration gives 404, showing that the first one
            // removed it.
            assertEquals(404, raw("DELETE", "/cli/patternIntegrationProviderCLI/deleteBlueprint?patternIntegration="
                + q(integration), null).statusCode());
        }
        finally {
            designer.stop();
        }
    }

    @Test
    void incompleteIntegrationsAndBlueprintlessProvisioningAreRefused() throws Exception {
        // useAdminCredentials with a user but no password is refused with 400, and the answer
        // starts with a format hint.
        HttpResponse<String> noPassword = raw("PUT", "/cli/patternIntegrationProviderCLI/createBlueprint",
            new JSONObject().put("name", unique("designer")).put("properties", new JSONObject()
                .put("landscaperUrl", "http://127.0.0.1:9/").put("useAdminCredentials", true)
                .put("landscaperUser", "u")).toString());
        assertEquals(400, noPassword.statusCode());
        assertTrue(noPassword.body().startsWith("Use appropriate format:"), noPassword.body());

        String app = unique("app");
        createApplication(app);
        HttpResponse<String> noBlueprint = raw("PUT", "/cli/environment/provisionEnvironment",
            new JSONObject().put("name", "X").put("application", app).toString());
        assertEquals(400, noBlueprint.statusCode());
        // The trimmed body must be exactly the message.
        assertEquals("Blueprint is required.", noBlueprint.body().trim());
    }
}
