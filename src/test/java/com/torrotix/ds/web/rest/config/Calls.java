/*
 * Provides the HTTP calls and data fixtures that the config integration tests share, all run as
 * the admin user against the shared test server. raw passes a request to the server object; ok,
 * obj and arr add a 2xx check and JSON parsing on top of it. The fixture builders create
 * applications, environments, users, components and processes through the server's own CLI and
 * security routes, so a failing setup step fails the test with the method, path, status and body.
 * upload and bytes build their requests by hand on one shared client, because they send a
 * multipart body or read a byte body. The names that tests and fixtures create mostly come from
 * unique.
 */
package com.torrotix.ds.web.rest.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/** Calls against the shared test server as admin, and the fixtures the application tests share. */
public final class Calls {
    /**
     * Shared by every call to unique, so two names made in the same millisecond still differ.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * One client reused by upload and bytes; the other calls go through TestServer instead.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private Calls() {
    }

    /** A name no other test of the run uses. */
    public static String unique(String base) {
        // The millisecond clock in base 36 is followed directly by the counter, so unique("tmpl")
        // gives tmpl-, then the clock digits, then 1, 2 and so on; the result holds only letters,
        // digits and hyphens, which lets userWhoRunsProcesses put such a name in a path without
        // encoding.
        return base + "-" + Long.toString(System.currentTimeMillis(), 36) + COUNTER.incrementAndGet();
    }

    public static String q(String s) {
        // Encodes a value for a query string: a space becomes + and a slash becomes %2F, as with
        // the resource path "/group" in environmentWithResource.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static HttpResponse<String> raw(String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body);
    }

    /** The body of a call that must answer 2xx. */
    public static String ok(String method, String path, String body) throws Exception {
        HttpResponse<String> r = raw(method, path, body);
        // Integer division accepts the whole 2xx range: 204 / 100 is 2 and passes, while 302 / 100
        // is 3 and fails with the method, path, status and body in the message.
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + " -> " + r.statusCode() + ": " + r.body());
        return r.body();
    }

    public static JSONObject obj(String method, String path, String body) throws Exception {
        // Needs a JSON object in the body, so a route that answers 204 with an empty body has to
        // be called through ok instead.
        return new JSONObject(ok(method, path, body));
    }

    public static JSONArray arr(String method, String path, String body) throws Exception {
        // Like obj, but the 2xx body must hold a JSON array.
        return new JSONArray(ok(method, path, body));
    }

    /** POSTs one file part named "file" as multipart/form-data. */
    public static HttpResponse<String> upload(String path, String fileName, String contentType, byte[] content)
    throws Exception {
        // The boundary takes nanoTime so that it changes from one upload to the next.
        String boundary = "----i14" + System.nanoTime();
        // The part headers end with a blank line; the CRLF that opens the tail belongs to the
        // closing delimiter, not to the file content.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The three pieces are copied end to end, each at an offset equal to the total length of
        // the pieces before it.
        byte[] all = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(content, 0, all, head.length, content.length);
        System.arraycopy(tail, 0, all, head.length + content.length, tail.length);
        // Admin basic credentials are encoded here because this request does not pass through
        // TestServer.call.
        String auth = Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder(URI.create(TestServer.get().url(path)))
            .header("Authorization", "Basic " + auth)
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(all)).build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    public static byte[] bytes(String path) throws Exception {
        String auth = Base64.getEncoder().encodeToString(
            (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder(URI.create(TestServer.get().url(path)))
            .header("Authorization", "Basic " + auth).GET().build();
        HttpResponse<byte[]> r = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Unlike ok, only a 200 is accepted, not any 2xx status.
        assertTrue(r.statusCode() == 200, path + " -> " + r.statusCode());
        return r.body();
    }

    public static JSONObject createApplication(String name) throws Exception {
        // Returns the parsed creation response, from which callers read the new application's id.
        return obj("PUT", "/cli/application/create", new JSONObject().put("name", name).put("description", "d").toString());
    }

    /** An application with one environment that has a base resource (so processes may run on it). */
    public static String environmentWithResource(String app, String env) throws Exception {
        // The base resource is addressed by its path, the unique group name after a leading slash.
        String group = unique("grp");
        obj("PUT", "/cli/resource/create", new JSONObject().put("name", group).toString());
        String envId = ok("PUT", "/cli/environment/createEnvironment?application=" + q(app) + "&name=" + q(env), null);
        ok("PUT", "/cli/environment/addBaseResource?application=" + q(app) + "&environment=" + q(env)
            + "&resource=" + q("/" + group), null);
        // The create route's body is returned as the environment id, with surrounding whitespace
        // trimmed.
        return envId.trim();
    }

    /** An internal user on the System Team who may run processes, but not in maintenance mode. */
    public static void userWhoRunsProcesses(String user, String password) throws Exception {
        String role = unique("runrole");
        // The user is created in the Internal Security realm, so it signs in with the password
        // given here.
        ok("POST", "/security/user", new JSONObject().put("name", user).put("password", password)
            .put("authenticationRealm", "Internal Security").toString());
        ok("POST", "/security/role", new JSONObject().put("name", role).put("description", "").toString());
        // Each pair is an action name and the resource type it applies to; the role gets these
        // four and nothing else.
        for (String[] a : new String[][] {{"View Applications", "Application"}, {"View Environments", "Environment"},
            {"Execute on Environments", "Environment"}, {"View Resources", "Resource"}}) {
            ok("POST", "/security/role/" + role + "/actionMappings",
                new JSONObject().put("action", a[0]).put("resourceType", a[1]).toString());
        }
        // The new role is granted to the user on System Team, which ties the four permissions to
        // that team's objects.
        ok("PUT", "/cli/teamsecurity/users?user=" + q(user) + "&team=" + q("System Team") + "&role=" + q(role), null);
    }

    /** A component in the application with the given version names. */
    public static String componentWithVersions(String app, String... versions) throws Exception {
        String comp = unique("comp");
        // The flags travel as the strings "false" and "true", not as JSON booleans.
        obj("PUT", "/cli/component/create", new JSONObject().put("name", comp).put("description", "")
            .put("sourceConfigPlugin", "").put("importAutomatically", "false").put("useVfs", "true")
            .put("defaultVersionType", "FULL").toString());
        ok("PUT", "/cli/application/addComponentToApp?component=" + q(comp) + "&application=" + q(app), null);
        for (String v : versions) {
            // One version is created per name, in argument order; with no names the component has
            // no versions.
            obj("POST", "/cli/version/createVersion?component=" + q(comp) + "&name=" + q(v), null);
        }
        // Returns the component's name rather than its id, since the CLI routes that callers use
        // take names.
        return comp;
    }

    /** Creates an application process whose graph is the given children between start and finish. */
    public static JSONObject createProcess(String app, String name, JSONObject... steps) throws Exception {
        JSONArray children = new JSONArray().put(new JSONObject().put("type", "finish").put("name", "fin"));
        JSONArray edges = new JSONArray();
        String prev = null;
        for (JSONObject step : steps) {
            children.put(step);
            // Edges chain the steps in the order given: for steps a and b they are (none)→a, a→b
            // and b→fin, and with no steps only (none)→fin remains.
            edges.put(edge(prev, step.getString("name")));
            // Edges refer to steps by name, so step names must be distinct and must not be fin,
            // the finish node's name.
            prev = step.getString("name");
        }
        edges.put(edge(prev, "fin"));
        JSONObject root = new JSONObject().put("type", "graph").put("name", "root").put("children", children)
            .put("edges", edges).put("offsets", new JSONArray());
        return obj("PUT", "/cli/applicationProcess/create", new JSONObject().put("application", app).put("name", name)
            .put("inventoryManagementType", "AUTOMATIC").put("offlineAgentHandling", "PRE_EXECUTION_CHECK")
            .put("rootActivity", root).toString());
    }

    private static JSONObject edge(String from, String to) throws Exception {
        JSONObject e = new JSONObject().put("to", to).put("type", "ALWAYS").put("value", "");
        // Only the first edge of a chain has no from key; every later one names the step before
        // it.
        return from == null ? e : e.put("from", from);
    }

    /** A manual task: the process waits on it until someone responds (or the request is cancelled). */
    public static JSONObject manualTask(String name) throws Exception {
        // Empty role restriction and property definitions leave only the deploying-user rule on
        // the task.
        return new JSONObject().put("type", "applicationManualTask").put("name", name)
            .put("deployingUserOnly", true).put("roleRestrictionData", new JSONObject()).put("propDefs", new JSONArray());
    }

    /** Polls until the check holds (or fails after the timeout). */
    public static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs before any sleep, so a condition that already holds returns at once; the
        // deadline is tested only after a failing check, so 10000 ms gives about 20 half-second
        // polls.
        while (!check.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(500);
        }
    }

    public interface Check {
        /**
         * May throw, so a lambda can make HTTP calls and parse responses inside the check.
         */
        boolean holds() throws Exception;
    }
}
