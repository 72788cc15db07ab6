/*
 * Tests HTTP_SELECT property definitions, whose allowed values the server loads from a remote JSON
 * document. Before each test, a JDK HttpServer on loopback and a free port serves three regions on
 * any path, but only to the expected basic credentials. A uniquely named property sheet definition
 * is also created before each test, and the remote server is stopped afterwards. The tests add
 * definitions to that sheet definition and read values through resolveHttpValues. They check the
 * value and label mapping, password masking, label filtering, Range paging and the error for
 * refused credentials.
 */
package com.torrotix.air.property.prop_def.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.ds.TestServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * HTTP-backed property definitions: the server fetches the allowed values from a URL (here a JDK
 * HttpServer on loopback that wants basic authentication as u / pw).
 */
class HttpPropValuesIT {

    /**
     * Holds three items under "items". Definitions map id to value and name to label, so two
     * labels start with A: America and Asia.
     */
    private static final String REGIONS = "{\"items\":[{\"id\":\"eu\",\"name\":\"Europe\"},{\"id\":\"us\",\"name\":\"America\"},{\"id\":\"as\",\"name\":\"Asia\"}]}";

    private final TestServer server;
    private HttpServer remote;
    private String defPath;

    HttpPropValuesIT() throws Exception {
        server = TestServer.get();
    }

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the operating system pick a free port, which remoteUrl reads back.
        remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String auth = "Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes(StandardCharsets.UTF_8));
        remote.createContext("/", ex -> {
            byte[] body = REGIONS.getBytes(StandardCharsets.UTF_8);
            // A wrong Authorization header, or none, gets 401 with no body (length -1). The
            // regions are sent only on an exact match.
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(401, -1);
            }
            else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            // Closing the exchange ends the response in both branches.
            ex.close();
        });
        remote.start();
        // The random name keeps each test's sheet definition apart. json() fails the test unless
        // the create returned 200.
        defPath = "/property/propSheetDef/"
            + json(server.call("PUT", "/property/propSheetDef", "{\"name\":\"http-" + UUID.randomUUID() + "\"}")).getString("id");
    }

    @AfterEach
    void stop() {
        remote.stop(0);
    }

    /**
     * Builds the URL from the bound port. The single "/" context answers every path with the same
     * document.
     */
    private String remoteUrl(String path) {
        return "http://127.0.0.1:" + remote.getAddress().getPort() + path;
    }

    /**
     * Creates a definition that reads the items array, taking id as value and name as label, and
     * returns the stored definition after checking for 200.
     */
    private JSONObject createHttpSelect(String name, String url, String user, String password) throws Exception {
        return json(server.call("PUT", defPath + "/propDefs", new JSONObject().put("name", name).put("type", "HTTP_SELECT")
            .put("httpUrl", url).put("httpFormat", "JSON").put("httpBasePath", "items").put("httpValuePath", "id")
            .put("httpLabelPath", "name").put("httpUsername", user).put("httpPassword", password).toString()));
    }

    @Test
    void allowedValuesComeFromTheUrl() throws Exception {
        JSONObject def = createHttpSelect("region", remoteUrl("/regions"), "u", "pw");
        // The password comes back masked, not as it was given.
        assertEquals("****", def.getString("httpPassword"));

        JSONArray values = new JSONArray(server.call("GET", defPath + "/resolveHttpValues/region", null).body());
        // All three items arrive in document order, with eu first.
        assertEquals(3, values.length());
        assertEquals("eu", values.getJSONObject(0).getString("value"));
        assertEquals("Europe", values.getJSONObject(0).getString("label"));
        // Appending a value to the path resolves that single item; here us gives America.
        assertEquals("America", json(server.call("GET", defPath + "/resolveHttpValues/region/us", null)).getString("label"));
    }

    @Test
    void storedPasswordFilterRangeAndRefusedCredentials() throws Exception {
        createHttpSelect("region", remoteUrl("/stored"), "u", "pw");
        // the masked password of a test request stands for the one stored on the definition
        String test = defPath + "/resolveHttpValues?propDefName=region&httpFormat=JSON&httpBasePath=items"
            + "&httpValuePath=id&httpLabelPath=name&httpUsername=u&httpPassword=****&httpUrl=" + remoteUrl("/stored-test");
        // Success shows that the server sent the stored pw, because the remote answers 401 to any
        // other password, including the literal ****.
        assertEquals(3, new JSONArray(server.call("GET", test, null).body()).length());

        // label glob first, then the Range header picks items of what is left
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.url(defPath + "/resolveHttpValues/region?label=A*")))
            .header("Range", "items=1-1")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
            .build(), HttpResponse.BodyHandlers.ofString());
        // Filtering on A* leaves America and Asia, two items. items=1-1 picks index 1, which is
        // Asia, and the header reports 1-1/2.
        assertEquals("1-1/2", page.headers().firstValue("Content-Range").orElse(null));
        JSONArray items = new JSONArray(page.body());
        assertEquals(1, items.length());
        assertEquals("as", items.getJSONObject(0).getString("value"));
        // a range without its end runs to the last item
        HttpResponse<String> rest = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.url(defPath + "/resolveHttpValues/region?label=A*")))
            .header("Range", "items=1-")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
            .build(), HttpResponse.BodyHandlers.ofString());
        // With two items left after the filter, the open range 1- ends at index 1, so the header
        // is again 1-1/2.
        assertEquals("1-1/2", rest.headers().firstValue("Content-Range").orElse(null), rest.body());
        assertEquals("as", new JSONArray(rest.body()).getJSONObject(0).getString("value"));
        // a name the definition does not have
        assertEquals(404, server.call("GET", defPath + "/resolveHttpValues/nosuch", null).statusCode());

        // The remote answers 401 to the wrong password, and the server reports this as 400 with
        // its generic retrieval message.
        createHttpSelect("wrong", remoteUrl("/wrong"), "u", "not-pw");
        HttpResponse<String> refused = server.call("GET", defPath + "/resolveHttpValues/wrong", null);
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("An error occurred while retrieving property data"), refused.body());
    }

    /**
     * Any status but 200 fails the test with the body as the message; otherwise the body is parsed
     * as a JSON object.
     */
    private static JSONObject json(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }
}
