package com.torrotix.ds.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A second server with server.dfe.enabled=true, in a home copied from the test server's (same
 * encryption key, its database reached through Derby's network server with the Derby client from the
 * test class path), registers itself as a frontend of the test server (FrontendServerTracker,
 * /cli/frontendServer) and relays requests to the backend at its external URL (BackendProxyFilter)
 * with the user it authenticated (X-UCD-UserID, accepted because the test server is installed with
 * server.userIdAuthScheme.enabled=true).
 */
class FrontendServerIT {

    private static void setProp(List<String> lines, String key, String value) {
        lines.removeIf(l -> l.startsWith(key + "="));
        lines.add(key + "=" + value);
    }

    @Test
    void frontendRegistersAndRelaysRequestsToTheBackend() throws Exception {
        TestServer backend = TestServer.get();
        Path fe = Files.createTempDirectory("ds-frontend-home");
        for (String dir : new String[] {"bin", "lib", "conf", "opt"}) {
            copy(backend.home().resolve(dir), fe.resolve(dir));
        }
        Files.deleteIfExists(fe.resolve("bin/shutdown"));
        for (String dir : new String[] {"var/log", "var/email", "var/temp", "var/db", "var/repository/stage",
                                        "var/repository/blob", "var/plugins/command/repo", "var/plugins/command/stage",
                                        "var/plugins/source/stage", "var/plugins/status/repo"}) {
            Files.createDirectories(fe.resolve(dir));
        }
        String derbyClient = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(e -> e.contains("derbyclient")).findFirst().orElseThrow();
        Files.writeString(fe.resolve("lib/classpath.txt"), ":" + derbyClient, java.nio.file.StandardOpenOption.APPEND);

        Path props = fe.resolve("conf/server/installed.properties");
        List<String> lines = new ArrayList<>(Files.readAllLines(props));
        String backendDerbyPort = lines.stream().filter(l -> l.startsWith("database.derby.port="))
            .findFirst().orElseThrow().substring("database.derby.port=".length());
        int[] ports = TestServer.freePorts(4);
        lines.removeIf(l -> l.startsWith("server.brokerId=") || l.startsWith("server.unique.id="));
        setProp(lines, "install.server.web.port", "" + ports[0]);
        setProp(lines, "install.server.web.https.port", "" + ports[1]);
        setProp(lines, "agentcomm.uri", "wss\\://127.0.0.1\\:" + ports[2]);
        setProp(lines, "database.derby.port", "" + ports[3]);
        setProp(lines, "hibernate.connection.url", "jdbc\\:derby\\://localhost\\:" + backendDerbyPort + "/data");
        setProp(lines, "hibernate.connection.driver_class", "org.apache.derby.jdbc.ClientDriver");
        setProp(lines, "server.dfe.enabled", "true");
        Files.write(props, lines);

        String serverId = null;
        TestServer.run("start", fe.toString());
        try {
            JSONArray frontends = new JSONArray();
            for (int i = 0; i < 30 && frontends.length() == 0; i++, Thread.sleep(1000)) {
                frontends = new JSONArray(backend.call("GET", "/cli/frontendServer", null).body());
            }
            assertEquals(1, frontends.length(), frontends.toString());
            serverId = frontends.getJSONObject(0).getString("serverId");
            assertEquals(ports[1], frontends.getJSONObject(0).getInt("port"));
            assertTrue(frontends.getJSONObject(0).getLong("connectedDate") > 0, frontends.toString());
            assertTrue(Files.readString(fe.resolve("var/log/deployserver.out")).contains("Frontend server: true"));

            // The frontend has no agent network of its own: the answer is the backend's, which is
            // its own current server.
            HttpResponse<String> state = viaFrontend(ports[0], "/rest/server/connectionState",
                TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
            assertEquals(200, state.statusCode(), state.body());
            assertEquals(backend.call("GET", "/rest/server/connectionState", null).body(), state.body());
            assertTrue(new JSONArray(state.body()).getJSONObject(0).getBoolean("isCurrentServer"), state.body());

            HttpResponse<String> config = viaFrontend(ports[0], "/cli/systemConfiguration",
                TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
            assertEquals(200, config.statusCode(), config.body());
            assertEquals("http://localhost:" + backend.port(), new JSONObject(config.body()).getString("externalURL"));

            // The backend checks the permissions of the user the frontend authenticated.
            String user = "fe-user-" + java.util.UUID.randomUUID().toString().substring(0, 8);
            assertEquals(200, backend.call("POST", "/security/user", new JSONObject().put("name", user)
                .put("password", "Fe-pw-1").put("authenticationRealm", "Internal Security").toString()).statusCode());
            HttpResponse<String> refused = viaFrontend(ports[0], "/rest/server/connectionState", user, "Fe-pw-1");
            assertEquals(403, refused.statusCode());
            assertEquals("User \"" + user + "\" lacks privilege: View Network Settings", refused.body().trim());
            assertEquals(401, viaFrontend(ports[0], "/cli/systemConfiguration", user, "wrong").statusCode());
        }
        finally {
            TestServer.run("stop", fe.toString());
            if (serverId != null) {
                assertEquals(204, backend.call("DELETE", "/cli/frontendServer/" + serverId, null).statusCode());
            }
        }
        assertEquals("[]", backend.call("GET", "/cli/frontendServer", null).body().trim());
    }

    private static HttpResponse<String> viaFrontend(int port, String path, String user, String password) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .timeout(java.time.Duration.ofSeconds(90))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : files.collect(Collectors.toList())) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                }
                else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
