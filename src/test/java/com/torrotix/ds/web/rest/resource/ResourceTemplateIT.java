/*
 * Exercises resource templates, agent prototypes, template export and import, and cloud
 * connections through the server's CLI and REST endpoints. Each test makes its own uniquely named
 * objects. The agent is static, started once before all tests and stopped after them; only the
 * prototype test places anything under it. Each test instance takes the shared server handle and
 * an eight-character id. Under JUnit's default per-method lifecycle every test gets a new id, so
 * names such as "tpl-" + id don't clash between tests or runs. Every request goes through call,
 * which asserts the expected status before the body is parsed.
 */
package com.torrotix.ds.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;
import com.torrotix.ds.web.rest.config.Calls;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Resource templates (/cli/resourceTemplate, /rest/resource/resourceTemplate; agent prototypes are
 * applied under an agent started with agent.sh) and cloud connections (/rest/resource/cloud/connection;
 * the cloud client is the stand-in in stubs/, whose server is never reachable).
 */
class ResourceTemplateIT {

    private static TestAgent agent;
    private final TestServer server;
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    ResourceTemplateIT() throws Exception {
        server = TestServer.get();
    }

    @BeforeAll
    static void startAgent() throws Exception {
        agent = TestAgent.start("it-tpl");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // Null when start threw; this method still runs.
        if (agent != null) {
            agent.stop();
        }
    }

    @Test
    void templateIsCreatedFilledAndAppliedToATree() throws Exception {
        String tpl = "tpl-" + id;
        JSONObject created = new JSONObject(call(200, "PUT", "/cli/resourceTemplate/create",
            "{\"name\":\"" + tpl + "\",\"description\":\"d\"}"));
        // The template is looked up by name, while creation answered with its id, which the REST
        // list must contain.
        assertEquals(tpl, new JSONObject(call(200, "GET", "/cli/resourceTemplate?template=" + tpl, null)).getString("name"));
        assertTrue(call(200, "GET", "/rest/resource/resourceTemplate", null).contains(created.getString("id")));

        // A template's tree hangs from its root resource. A resource created with this id as
        // parentId becomes the template's first child, which the next assertion reads at index 0.
        String root = new JSONObject(call(200, "GET", "/rest/resource/resourceTemplate/" + tpl + "/root", null)).getString("id");
        call(200, "PUT", "/cli/resource/create", "{\"name\":\"web\",\"parentId\":\"" + root + "\"}");
        assertEquals("web", new JSONArray(call(200, "GET", "/cli/resourceTemplate/getChildren?template=" + tpl, null))
            .getJSONObject(0).getString("name"));

        String target = "tpl-target-" + id;
        call(200, "PUT", "/cli/resource/create", "{\"name\":\"" + target + "\"}");
        // The template is given by name and the target by path. A new "env1" is made under the
        // target and the template's tree is copied into it, so "web" ends up at /target/env1/web.
        call(200, "PUT", "/rest/resource/resource/addFromTemplate",
            "{\"resourceTemplateId\":\"" + tpl + "\",\"targetResourceId\":\"/" + target + "\",\"name\":\"env1\"}");
        assertEquals("/" + target + "/env1/web",
            new JSONObject(call(200, "GET", "/cli/resource/info?resource=/" + target + "/env1/web", null)).getString("path"));

        // A second template with the same name is refused. So is passing existingId to create,
        // even under a new name.
        assertTrue(call(400, "PUT", "/cli/resourceTemplate/create", "{\"name\":\"" + tpl + "\"}").contains("already exists"));
        assertTrue(call(400, "PUT", "/cli/resourceTemplate/create", "{\"name\":\"x" + tpl + "\",\"existingId\":\""
            + created.getString("id") + "\"}").contains("existingId is not permitted"));
    }

    @Test
    void agentPrototypesAreListedAndAppliedUnderTheTargetsAgent() throws Exception {
        String comp = "tpl-comp-" + id;
        // The component must exist before the db prototype can list it by name.
        call(200, "PUT", "/cli/component/create", "{\"name\":\"" + comp + "\",\"sourceConfigPlugin\":\"\","
            + "\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
        String tpl = "tpl-proto-" + id;
        // Two prototypes in one call: db with a name pattern and a component, and web with
        // neither.
        JSONObject created = new JSONObject(call(200, "PUT", "/cli/resourceTemplate/createWithPrototypes", "{\"name\":\""
            + tpl + "\",\"agentPrototypes\":[{\"name\":\"db\",\"agentNamePatterns\":\"db-*\",\"components\":[{\"component\":\""
            + comp + "\"}]},{\"name\":\"web\"}]}"));
        assertEquals(2, new JSONArray(call(200, "GET", "/cli/resourceTemplate/getAgentPrototypes?template=" + tpl, null)).length());
        // each prototype is listed as a JSON object
        assertTrue(new JSONArray(call(200, "GET", "/cli/resourceTemplate/getAgentPrototypes?template=" + tpl, null))
            .getJSONObject(0).getString("name").matches("db|web"));
        // Reads index 0 of the create response as db, which relies on the response keeping the
        // request's order.
        String db = created.getJSONArray("agentPrototypes").getJSONObject(0).getString("id");
        // The pattern is stored on the prototype's own resource as a role property.
        assertEquals("db-*", new JSONObject(call(200, "GET", "/rest/resource/resource/" + db, null))
            .getJSONObject("roleProperties").getString("agentNamePatterns"));

        // the prototypes are laid out under the target's agent resources only
        String target = "/tpl-apply-" + id;
        call(200, "PUT", "/cli/resource/create", "{\"name\":\"" + target.substring(1) + "\"}");
        String apply = "{\"resourceTemplateId\":\"" + tpl + "\",\"targetResourceId\":\"" + target + "\"}";
        // Applied first while the target has no agent under it, then again after one is added;
        // both calls must answer 200.
        call(200, "PUT", "/rest/resource/resource/applyTemplate", apply);
        call(200, "PUT", "/cli/resource/create", "{\"agent\":\"" + agent.name() + "\",\"parent\":\"" + target + "\"}");
        call(200, "PUT", "/rest/resource/resource/applyTemplate", apply);
        // After the second apply, the component's resource sits under the agent resource.
        String placed = target + "/" + agent.name() + "/" + comp;
        assertEquals(placed, new JSONObject(call(200, "GET", "/cli/resource/info?resource=" + placed, null)).getString("path"));
        // No resource named after a prototype is made directly under the target.
        call(404, "GET", "/cli/resource/info?resource=" + target + "/db", null);
    }

    @Test
    void prototypeRolesComeBackWhenTheTemplateIsImported() throws Exception {
        String tpl = "tpl-imp-" + id;
        JSONObject created = new JSONObject(call(200, "PUT", "/cli/resourceTemplate/createWithPrototypes", "{\"name\":\""
            + tpl + "\",\"agentPrototypes\":[{\"name\":\"db\",\"agentNamePatterns\":\"db-*\"}]}"));
        // The environment template belongs to this application template and links the resource
        // template by id.
        String appTpl = new JSONObject(call(200, "PUT", "/rest/deploy/applicationTemplate", "{\"name\":\"at-imp-" + id + "\"}"))
            .getString("id");
        call(200, "POST", "/cli/environmentTemplate/create", "{\"name\":\"T\",\"applicationTemplateId\":\"" + appTpl
            + "\",\"resourceTemplate\":\"" + created.getString("id") + "\"}");

        // imported as a new application template with a new resource template
        JSONObject exported = new JSONObject(call(200, "GET", "/rest/deploy/applicationTemplate/" + appTpl + "/export", null));
        // Both names change before the import, which runs with FAIL_IF_EXISTS, so it doesn't meet
        // the original templates' names.
        exported.put("name", "at-imp2-" + id);
        exported.getJSONArray("environmentTemplates").getJSONObject(0).getJSONObject("resourceTemplate").put("name", tpl + "-2");
        HttpResponse<String> imported = Calls.upload("/rest/deploy/applicationTemplate/import?resourceTemplateUpgradeType=FAIL_IF_EXISTS",
            "t.json", "application/json", exported.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, imported.statusCode(), imported.body());

        JSONArray prototypes = new JSONArray(call(200, "GET", "/cli/resourceTemplate/getAgentPrototypes?template=" + tpl + "-2", null));
        // Exactly one prototype comes back with the imported template, and its pattern is read
        // again from its own resource.
        assertEquals(1, prototypes.length());
        assertEquals("db-*", new JSONObject(call(200, "GET", "/rest/resource/resource/" + prototypes.getJSONObject(0).getString("id"), null))
            .getJSONObject("roleProperties").getString("agentNamePatterns"));
    }

    @Test
    void cloudConnectionIsSavedMaskedAndItsUnreachableCloudReported() throws Exception {
        // The URL carries the id, so each run's connection has its own URL.
        String url = "https://127.0.0.1:9/cloud-" + id;
        JSONObject conn = new JSONObject(call(200, "PUT", "/rest/resource/cloud/connection",
            "{\"name\":\"cc-" + id + "\",\"description\":\"d\",\"url\":\"" + url + "\",\"username\":\"u\",\"password\":\"secret\"}"));
        // The response echoes the connection with the password replaced by four asterisks.
        assertEquals("****", conn.getString("password"));
        assertTrue(call(200, "GET", "/rest/resource/cloud/connection", null).contains("cc-" + id));
        // edited without a password: the stored one stays
        assertEquals("d2", new JSONObject(call(200, "PUT", "/rest/resource/cloud/connection", "{\"existingId\":\""
            + conn.getString("id") + "\",\"name\":\"cc-" + id + "\",\"description\":\"d2\",\"url\":\"" + url
            + "\",\"username\":\"u\"}")).getString("description"));

        // the cloud server is asked through the client: here it is never reachable
        assertTrue(call(500, "GET", "/rest/resource/cloud/connection/" + conn.getString("id") + "/environmentProfile", null)
            .contains("Failed connecting"));

        // This second connection differs from the first only by name and password, yet it is
        // refused as already existing.
        assertTrue(call(400, "PUT", "/rest/resource/cloud/connection",
            "{\"name\":\"cc2-" + id + "\",\"url\":\"" + url + "\",\"username\":\"u\",\"password\":\"p\"}").contains("already exists"));
        call(204, "DELETE", "/rest/resource/cloud/connection/" + conn.getString("id"), null);
        // After the 204 delete, the list no longer names the connection.
        assertTrue(!call(200, "GET", "/rest/resource/cloud/connection", null).contains("cc-" + id));
    }

    /**
     * Fails the test when the status differs, naming method, path and body, and returns the body.
     */
    private String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
