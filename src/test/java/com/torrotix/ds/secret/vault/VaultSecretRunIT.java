/*
 * Runs a component process through Deployments whose shell step compares the resolved Vault
 * reference with the expected value. The step prints out=matched only when the two match. The
 * store and AppRole are created through CLI REST calls with the secret id kept on the role. The
 * process is then started with runProcess, and the test waits for the request result and reads the
 * first step's output properties. Deployments.start runs before its suffix and ids are read, and
 * stop runs in finally even when the Vault block fails.
 */
package com.torrotix.ds.secret.vault;

import static com.torrotix.ds.web.rest.runtime.Deployments.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.web.rest.runtime.Deployments;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import vault.VaultStandIn;

/**
 * A component process step whose script names a Vault secret, run on an agent: the server resolves
 * ${p:secret:vault:<store>:<role>:<mount>/<path>:<key>} through VaultClient against the stand-in,
 * with the secret id stored on the AppRole.
 */
class VaultSecretRunIT {

    @Test
    void aStepSeesTheVaultSecretAtRunTime() throws Exception {
        Deployments d = new Deployments();
        try (VaultStandIn vault = new VaultStandIn().appRole("run-role-id", "run-secret-id")
                .secret("secret", "app/db", Map.of("password", "pw-run-1"))) {
            d.start();
            String store = "run-store-" + d.suffix;
            obj("POST", "/cli/secretstore/vault/create", new JSONObject().put("name", store).put("url", vault.url())
                .put("namespace", "").toString());
            obj("POST", "/cli/vault/appRole/create", new JSONObject().put("store", store).put("name", "runner")
                .put("roleId", "run-role-id").put("secretId", "run-secret-id").toString());
            String ref = "${p:secret:vault:" + store + ":runner:secret/app/db:password}";
            // test exits non-zero unless the resolved value equals pw-run-1, so the echo runs and
            // sets out only when the secret came through.
            String processId = d.createProcess("vault-" + d.suffix, false,
                "test \"" + ref + "\" = pw-run-1 && echo out=matched").getString("id");

            JSONObject body = new JSONObject().put("environmentId", d.envId).put("resourceId", d.resourceId)
                .put("componentProcessId", processId).put("properties", new JSONObject());
            String requestId = obj("PUT", "/rest/deploy/component/" + d.compId + "/runProcess", body.toString())
                .getString("requestId");
            JSONObject request = Deployments.awaitResult("/rest/deploy/componentProcessRequest/" + requestId);
            assertEquals("SUCCEEDED", request.getString("result"), request.toString());
            String trace = request.getString("traceId");
            // The process has one step, so it is the first child of the root trace.
            String step = request.getJSONObject("rootTrace").getJSONArray("children").getJSONObject(0).getString("id");
            String props = Deployments.ok("GET", "/rest/workflow/" + trace + "/" + step + "/properties", null);
            assertTrue(props.contains("{\"name\":\"out\",\"value\":\"matched\"}"), props);
        }
        finally {
            d.stop();
        }
    }
}
