/*
 * Integration checks of the log viewing endpoints against the shared test server and one agent
 * started for the whole class. The server's output log is read as text, and all server logs are
 * downloaded as a zip whose entry names are checked. The agent is asked to send its logs, which
 * are then listed and read by byte range. Unknown agents and relays must give 404. The static
 * agent is set in startAgent and stopped in stopAgent, and the agent test depends on it having
 * started.
 */
package com.torrotix.ds.web.rest.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestAgent;
import com.torrotix.ds.TestServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server and agent logs through /rest/logView, the agent started with agent.sh. */
class LogViewIT {

    private static TestAgent agent;
    private static TestServer server;

    @BeforeAll
    static void startAgent() throws Exception {
        server = TestServer.get();
        agent = TestAgent.start("it-logs");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // If starting the agent failed, agent stays null and there is nothing to stop.
        if (agent != null) {
            agent.stop();
        }
    }

    @Test
    void serverLogIsShownAndAllServerLogsZipped() throws Exception {
        assertTrue(call(200, "GET", "/rest/logView/serverOut", null).contains("UDeployServer"));

        // Sent with its own client and Basic header because server.call returns the body as a
        // String, and the zip must be read as raw bytes.
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(server.url("/rest/logView/allServerLogs"))).header("Authorization", auth()).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Collects every entry name; getNextEntry returns null after the last one.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        assertTrue(names.contains("deployserver.out"), names.toString());
    }

    @Test
    void agentSendsItsLogsWhichAreListedAndRead() throws Exception {
        // The request only asks the agent to send its logs, so the list is polled once a second
        // for up to 60 seconds until agent.out appears; if it never does, the checks below fail.
        call(200, "POST", "/rest/agent/" + agent.name() + "/sendLogFilesRequest", null);
        long end = System.currentTimeMillis() + 60_000;
        String list = "[]";
        while (System.currentTimeMillis() < end && !list.contains("agent.out")) {
            Thread.sleep(1000);
            list = call(200, "GET", "/rest/logView/agent/" + agent.name(), null);
        }
        JSONArray files = new JSONArray(list);
        assertEquals("agent.out", files.getJSONObject(0).getString("name"));
        assertTrue(files.getJSONObject(0).getLong("size") > 100);

        String head = call(200, "GET", "/rest/logView/agent/" + agent.name() + "/agent.out?numBytes=100", null);
        // numBytes caps the read at 100 bytes, counted in UTF-8 rather than in characters.
        assertEquals(100, head.getBytes(StandardCharsets.UTF_8).length);
        String tail = call(200, "GET", "/rest/logView/agent/" + agent.name() + "/agent.out?startByte=50&numBytes=50", null);
        // Bytes 50 to 99 must match the second half of the head; substring counts characters, so
        // this holds while the first 100 bytes are single-byte characters.
        assertEquals(head.substring(50), tail);
    }

    @Test
    void refusals() throws Exception {
        // Random UUIDs name no agent or relay, so each lookup answers 404.
        call(404, "GET", "/rest/logView/agent/no-such-agent-" + UUID.randomUUID(), null);
        call(404, "GET", "/rest/logView/relay/" + UUID.randomUUID(), null);
        call(404, "GET", "/rest/logView/relay/" + UUID.randomUUID() + "/relay.out", null);
    }

    private static String auth() {
        return "Basic " + Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD)
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fails with the method, path and body in the message when the status differs; otherwise
     * returns the body.
     */
    private static String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = server.call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
