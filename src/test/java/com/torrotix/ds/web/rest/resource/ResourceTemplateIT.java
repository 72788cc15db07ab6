package com.torrotix.ds.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Resource templates (/cli/resourceTemplate, /rest/resource/resourceTemplate) and cloud
 * connections (/rest/resource/cloud/connection; the cloud client is the stand-in in stubs/, whose
 * server is never reachable).
 */
class ResourceTemplateIT {

    private final TestServer server;
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    ResourceTemplateIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void templateIsCreatedFilledAndAppliedToATree() throws Exception {
        String tpl = "tpl-" + id;
        JSONObject created = new JSONObject(call(200, "PUT", "/cli/resourceTemplate/create",
            "{\"name\":\"" + tpl + "\",\"description\":\"d\"}"));
        assertEquals(tpl, new JSONObject(call(200, "GET", "/cli/resourceTemplate?template=" + tpl, null)).getString("name"));
        assertTrue(call(200, "GET", "/rest/resource/resourceTemplate", null).contains(created.getString("id")));

        String root = new JSONObject(call(200, "GET", "/rest/resource/resourceTemplate/" + tpl + "/root", null)).getString("id");
        call(200, "PUT", "/cli/resource/create", "{\"name\":\"web\",\"parentId\":\"" + root + "\"}");
        assertEquals("web", new JSONArray(call(200, "GET", "/cli/resourceTemplate/getChildren?template=" + tpl, null))
            .getJSONObject(0).getString("name"));

        String target = "tpl-target-" + id;
        call(200, "PUT", "/cli/resource/create", "{\"name\":\"" + target + "\"}");
        call(200, "PUT", "/rest/resource/resource/addFromTemplate",
            "{\"resourceTemplateId\":\"" + tpl + "\",\"targetResourceId\":\"/" + target + "\",\"name\":\"env1\"}");
        assertEquals("/" + target + "/env1/web",
            new JSONObject(call(200, "GET", "/cli/resource/info?resource=/" + target + "/env1/web", null)).getString("path"));

        assertTrue(call(400, "PUT", "/cli/resourceTemplate/create", "{\"name\":\"" + tpl + "\"}").contains("already exists"));
        assertTrue(call(400, "PUT", "/cli/resourceTemplate/create", "{\"name\":\"x" + tpl + "\",\"existingId\":\""
            + created.getString("id") + "\"}").contains("existingId is not permitted"));
    }

    @Test
    void cloudConnectionIsSavedMaskedAndItsUnreachableCloudReported() throws Exception {
        String url = "https://127.0.0.1:9/cloud-" + id;
        JSONObject conn = new JSONObject(call(200, "PUT", "/rest/resource/cloud/connection",
            "{\"name\":\"cc-" + id + "\",\"description\":\"d\",\"url\":\"" + url + "\",\"username\":\"u\",\"password\":\"secret\"}"));
        assertEquals("****", conn.getString("password"));
        assertTrue(call(200, "GET", "/rest/resource/cloud/connection", null).contains("cc-" + id));

        // the cloud server is asked through the client: here it is never reachable
        assertTrue(call(500, "GET", "/rest/resource/cloud/connection/" + conn.getString("id") + "/environmentProfile", null)
            .contains("Failed connecting"));

        assertTrue(call(400, "PUT", "/rest/resource/cloud/connection",
            "{\"name\":\"cc2-" + id + "\",\"url\":\"" + url + "\",\"username\":\"u\",\"password\":\"p\"}").contains("already exists"));
        call(204, "DELETE", "/rest/resource/cloud/connection/" + conn.getString("id"), null);
        assertTrue(!call(200, "GET", "/rest/resource/cloud/connection", null).contains("cc-" + id));
    }

    private String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
