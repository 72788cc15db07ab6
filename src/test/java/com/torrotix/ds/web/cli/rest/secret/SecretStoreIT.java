/*
 * Integration tests for Vault secret stores and their AppRoles over /cli calls, all sent through
 * the one TestServer taken from TestServer.get(). The first test keeps a VaultStandIn open for its
 * whole body with try-with-resources, then walks a store and a role through create, masked update,
 * listing, info and delete. The second test registers a store with a plain URL and no
 * VaultStandIn, checks that duplicates are refused, and asks which secret ids a process run would
 * prompt for. The json helper asserts a 200 status before parsing, so every call passed through it
 * also fails on an unexpected status. Random UUIDs in the names keep runs apart.
 */
package com.torrotix.ds.web.cli.rest.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import vault.VaultStandIn;

/**
 * Vault secret stores and their AppRoles over /cli, and the secret ids a run will ask for. The
 * store points at the Vault stand-in (stubs/vault/VaultStandIn); resolving a ${p:secret:vault:...}
 * property against it happens in a process step on an agent (see VaultPropertyResolverIT).
 */
class SecretStoreIT {

    /**
     * A single server handle per test instance, taken once in the constructor.
     */
    private final TestServer server;

    SecretStoreIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void storeAndAppRolesAreKeptAndSecretIdsMasked() throws Exception {
        try (VaultStandIn vault = new VaultStandIn()) {
            String store = "vault-" + UUID.randomUUID();
            // The store records vault.url() and an empty namespace, and the response echoes the
            // type and the url.
            JSONObject created = json(server.call("POST", "/cli/secretstore/vault/create",
                new JSONObject().put("name", store).put("url", vault.url()).put("namespace", "").toString()));
            assertEquals("vault", created.getString("type"));
            assertEquals(vault.url(), created.getString("url"));

            JSONObject role = json(server.call("POST", "/cli/vault/appRole/create", new JSONObject().put("store", store)
                .put("name", "deployer").put("roleId", "role-1").put("secretId", "secret-1").toString()));
            // The stored secret id is never returned; responses show "****" in its place.
            assertEquals("****", role.getString("secretId"));
            // echoing the mask back keeps the stored secret id
            JSONObject updated = json(server.call("POST", "/cli/vault/appRole/update?store=" + store + "&vaultAppRole=deployer",
                "{\"roleId\":\"role-2\",\"secretId\":\"****\"}"));
            assertEquals("role-2", updated.getString("roleId"));
            assertEquals("****", updated.getString("secretId"));
            // The list holds exactly one role, so the update changed the existing role and did not
            // add a second one.
            JSONArray roles = new JSONArray(server.call("GET", "/cli/vault/appRole/appRolesInStore?store=" + store, null).body());
            assertEquals(1, roles.length());

            assertEquals(vault.url(), json(server.call("GET", "/cli/secretstore/info?store=" + store, null)).getString("url"));
            // The role is deleted before its store; both deletes answer 204 with no content.
            assertEquals(204, server.call("DELETE", "/cli/vault/appRole?store=" + store + "&vaultAppRole=deployer", null).statusCode());
            assertEquals(204, server.call("DELETE", "/cli/secretstore/deleteSecretStore?store=" + store, null).statusCode());
            // After the delete, info on the store returns 404.
            assertEquals(404, server.call("GET", "/cli/secretstore/info?store=" + store, null).statusCode());
        }
    }

    @Test
    void aRoleWithoutSecretIdIsPromptedForAndDuplicatesAreRefused() throws Exception {
        String store = "vault-" + UUID.randomUUID();
        json(server.call("POST", "/cli/secretstore/vault/create", "{\"name\":\"" + store + "\",\"url\":\"http://127.0.0.1:1\"}"));
        // The role "asks" has no secretId and "knows" has one; this difference drives the
        // unfilledSecrets result at the end.
        json(server.call("POST", "/cli/vault/appRole/create", "{\"store\":\"" + store + "\",\"name\":\"asks\",\"roleId\":\"r1\"}"));
        json(server.call("POST", "/cli/vault/appRole/create", "{\"store\":\"" + store + "\",\"name\":\"knows\",\"roleId\":\"r2\",\"secretId\":\"s2\"}"));

        // A duplicate store name is refused with 409, while a duplicate role name is refused with
        // 400 and an "already exists" text.
        HttpResponse<String> dupStore = server.call("POST", "/cli/secretstore/vault/create", "{\"name\":\"" + store + "\",\"url\":\"http://x\"}");
        assertEquals(409, dupStore.statusCode(), dupStore.body());
        HttpResponse<String> dupRole = server.call("POST", "/cli/vault/appRole/create", "{\"store\":\"" + store + "\",\"name\":\"asks\",\"roleId\":\"r\"}");
        assertEquals(400, dupRole.statusCode(), dupRole.body());
        assertTrue(dupRole.body().contains("already exists"), dupRole.body());
        // Asking for a role that does not exist in the store gives 404.
        assertEquals(404, server.call("GET", "/cli/vault/appRole/info?store=" + store + "&vaultAppRole=none", null).statusCode());

        // an application property naming a secret of each role; only the one without a secret id is asked for
        String app = "vault-app-" + UUID.randomUUID();
        String appId = json(server.call("PUT", "/cli/application/create", "{\"name\":\"" + app + "\"}")).getString("id");
        // The property value holds two references of the form store:role:path:key, one for each
        // role.
        json(server.call("PUT", "/cli/application/propValue",
            "{\"application\":\"" + app + "\",\"name\":\"db\",\"value\":\"${p:secret:vault:" + store + ":asks:secret/app/db:password} ${p:secret:vault:"
                + store + ":knows:secret/app/db:user}\"}"));
        assertEquals(200, server.call("PUT", "/cli/environment/createEnvironment?application=" + app + "&name=env", null).statusCode());
        // The process graph only goes from the root straight to FINISH; the secret check reads the
        // application's properties, not the process steps.
        String processId = json(server.call("PUT", "/cli/applicationProcess/create", new JSONObject().put("application", appId)
            .put("name", "deploy").put("inventoryManagementType", "AUTOMATIC").put("offlineAgentHandling", "PRE_EXECUTION_CHECK")
            .put("rootActivity", new JSONObject("{\"type\":\"graph\",\"name\":\"root\",\"edges\":[{\"to\":\"FINISH\",\"type\":\"ALWAYS\",\"value\":\"\"}],"
                + "\"children\":[{\"type\":\"finish\",\"name\":\"FINISH\"}]}")).toString())).getString("id");

        // The application name is URL-encoded, and the environment is named by its name, "env".
        JSONArray secrets = json(server.call("GET", "/rest/deploy/applicationProcess/" + processId + "/unfilledSecrets?environment=env&application="
            + URLEncoder.encode(app, StandardCharsets.UTF_8), null)).getJSONArray("secrets");
        // Only the role without a stored secret id is listed, as a "SecretId" entry whose provider
        // is "asks".
        assertEquals(1, secrets.length(), secrets.toString());
        assertEquals("SecretId", secrets.getJSONObject(0).getString("name"));
        assertEquals("asks", secrets.getJSONObject(0).getJSONObject("provider").getString("name"));
    }

    /**
     * Fails with the response body as the message when the status is not 200, then parses the body
     * as a JSON object.
     */
    private static JSONObject json(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }
}
