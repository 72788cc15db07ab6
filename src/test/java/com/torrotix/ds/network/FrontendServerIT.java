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
 * /cli/frontendServer) and relays requests to the backend at its external URL (BackendProxyFilter).
 * The shared test server does not accept user-id authentication from frontends
 * (server.userIdAuthScheme.enabled is unset), so the frontend reports that refusal.
 */
class FrontendServerIT {

    private static void setProp(List<String> lines, String key, String value) {
        lines.removeIf(l -> l.startsWith(key + "="));
        lines.add(key + "=" + value);
    }

    @Test
    void frontendRegistersAndReportsTheBackendsRefusal() throws Exception {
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
        int[] ports = new int[4];
        for (int i = 0; i < 4; i++) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        }
        lines.removeIf(l -> l.startsWith("server.brokerId=") || l.startsWith("server.unique.id="));
        setProp(lines, "install.server.web.port", "" + ports[0]);
        setProp(lines, "install.server.web.https.port", "" + ports[1]);
        setProp(lines, "agentcomm.uri", "wss\\://127.0.0.1\\:" + ports[2]);
        setProp(lines, "database.derby.port", "" + ports[3]);
        setProp(lines, "hibernate.connection.url", "jdbc\\:derby\\://localhost\\:" + backendDerbyPort + "/data");
        setProp(lines, "hibernate.connection.driver_class", "org.apache.derby.jdbc.ClientDriver");
        setProp(lines, "server.dfe.enabled", "true");
        Files.write(props, lines);

        String externalURL = new JSONObject(backend.call("GET", "/cli/systemConfiguration", null).body()).getString("externalURL");
        backend.call("PUT", "/cli/systemConfiguration",
            new JSONObject().put("externalURL", "http://localhost:" + backend.port()).toString());
        String serverId = null;
        TestServer.run("start", fe.toString());
        try {
            JSONArray frontends = new JSONArray(backend.call("GET", "/cli/frontendServer", null).body());
            assertEquals(1, frontends.length(), frontends.toString());
            serverId = frontends.getJSONObject(0).getString("serverId");
            assertEquals(ports[1], frontends.getJSONObject(0).getInt("port"));
            assertTrue(Files.readString(fe.resolve("var/log/deployserver.out")).contains("Frontend server: true"));

            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + ports[0] + "/cli/systemConfiguration"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(503, r.statusCode());
            assertTrue(r.body().startsWith("Failure authenticating with backend server."), r.body());
        }
        finally {
            TestServer.run("stop", fe.toString());
            backend.call("PUT", "/cli/systemConfiguration", new JSONObject().put("externalURL", externalURL).toString());
            if (serverId != null) {
                assertEquals(204, backend.call("DELETE", "/cli/frontendServer/" + serverId, null).statusCode());
            }
        }
        assertEquals("[]", backend.call("GET", "/cli/frontendServer", null).body().trim());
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
