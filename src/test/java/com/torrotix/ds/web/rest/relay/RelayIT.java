/*
 * Integration tests for relays on the TestServer, driven by a RelayStandIn that connects to the
 * server's agent port. The first test takes one relay through its whole life: listing,
 * certificate, connection test, log upload, restart, an agent proxied through it, an update, then
 * going OFFLINE and being deleted. The second test opens its own TLS websocket with the relay's
 * keys and deletes the record before sending the init frame. The third checks the refusals for ids
 * no relay has. Changes made by the server are waited for by awaitRelay and awaitBody, which poll
 * every 500 ms for up to 120 s, and call asserts the exact HTTP status.
 */
package com.torrotix.ds.web.rest.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.ds.TestServer;
import com.torrotix.stubs.relay.RelayStandIn;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Relays (/rest/relay, /cli/relay) against the relay stand-in (stubs/), which connects to the
 * server's agent port the way the relay program does and proxies an agent started with agent.sh.
 */
class RelayIT {

    @Test
    void relayConnectsIsListedTestedProxiesAnAgentAndIsChangedAndDeleted() throws Exception {
        TestServer server = TestServer.get();
        // Eight characters of a random UUID keep relay names apart between runs.
        String name = "it-relay-" + UUID.randomUUID().toString().substring(0, 8);
        Path home = Files.createTempDirectory("it-relay-home");
        RelayStandIn relay = new RelayStandIn(URI.create("wss://127.0.0.1:" + server.agentPort()), name, home);
        String endpointId = relay.relayId().getId();
        String id;
        // Stays null until the agent is installed, so the finally block stops an agent only if one
        // was set up.
        Path agentHome = null;
        try {
            relay.start();
            // The relay is found by endpoint id, and its record id is then used for every
            // /rest/relay/{id} call.
            JSONObject listed = awaitRelay(endpointId, r -> "ONLINE".equals(r.optString("status")));
            id = listed.getString("id");
            assertEquals(name, listed.getString("name"));
            assertEquals("7.0.0.0", listed.getString("version"));
            assertEquals("Web", listed.getString("communicationVersion"));
            assertTrue(listed.getLong("lastContact") > 0);
            assertTrue(call(200, "GET", "/cli/relay", null).contains("\"endpointId\":\"" + endpointId + "\""));
            // At least one, since other relays may be online at the same time.
            assertTrue(new JSONObject(call(200, "GET", "/cli/relay/statuses", null)).getInt("ONLINE") >= 1);
            JSONObject one = new JSONObject(call(200, "GET", "/rest/relay/" + id, null));
            assertEquals(endpointId, one.getString("endpointId"));
            assertTrue(one.has("extendedSecurity"));
            // The certificate subject must be "CN=ucd-" followed by the endpoint id.
            assertTrue(new JSONObject(call(200, "GET", "/rest/relay/" + id + "/certificate", null))
                .getString("subject").equals("CN=ucd-" + endpointId));

            // connectivity test: the relay downloads the test file and posts its result
            String log = new JSONObject(call(200, "PUT", "/rest/relay/" + id + "/connectionTest", null)).getString("log");
            // All three channel checks must report [OK], and the whole log is shown on failure.
            assertTrue(log.contains("push channel... [OK]") && log.contains("connTest.txt ... [OK]")
                && log.contains("response channel... [OK]"), log);

            // log upload: the relay sends its jms-relay.log
            call(200, "POST", "/rest/relay/" + id + "/logs", null);
            // Polls until the log view lists the uploaded file, because the upload POST returns
            // before the file arrives.
            awaitBody("/rest/logView/relay/" + id, b -> b.contains("jms-relay.log"));
            assertTrue(call(200, "GET", "/rest/logView/relay/" + id + "/jms-relay.log", null).contains("received RelayServerInitMessage"));

            // restart: the relay reconnects as a new invocation
            long contact = listed.getLong("lastContact");
            call(200, "PUT", "/rest/relay/restart?relayId=" + id, null);
            awaitRelay(endpointId, r -> r.optLong("lastContact") > contact && "ONLINE".equals(r.optString("status")));

            // an agent that goes through the relay is counted on it
            agentHome = Files.createTempDirectory("it-relay-agent");
            String agent = name + "-agent";
            TestServer.Scripts.run("agent.sh", "install", agentHome.toString(),
                "--server-uri", "wss://127.0.0.1:" + server.agentPort(), "--name", agent);
            Files.write(agentHome.resolve("conf/agent/installed.properties"),
                ("\nagentcomm.proxy.uri=http://127.0.0.1:" + relay.proxyPort() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
            TestServer.Scripts.run("agent.sh", "start", agentHome.toString());
            awaitBody("/cli/agentCLI/info?agent=" + agent, b -> b.contains("\"status\":\"ONLINE\""));
            // Exactly one active agent is expected, so this relay must carry only the agent
            // started here.
            JSONObject counted = awaitRelay(endpointId, r -> r.optInt("activeAgents") == 1);
            assertEquals(1, counted.getInt("totalAgents"));
            JSONArray agents = new JSONArray(call(200, "GET", "/rest/agent", null));
            boolean reported = false;
            // reported takes its value from the last agent with this name, and stays false if no
            // such agent is listed.
            for (int i = 0; i < agents.length(); i++) {
                JSONObject a = agents.getJSONObject(i);
                if (agent.equals(a.getString("name"))) {
                    reported = endpointId.equals(a.getString("relayId"))
                        && name.equals(a.getJSONObject("relay").getString("name"));
                }
            }
            assertTrue(reported, agents.toString());

            // change
            JSONObject changed = new JSONObject(call(200, "PUT", "/rest/relay/" + id,
                new JSONObject().put("description", "rack 4").put("hostname", "relay-host").toString()));
            assertEquals("rack 4", changed.getString("description"));
            JSONObject read = new JSONObject(call(200, "GET", "/rest/relay/" + id, null));
            assertEquals("rack 4", read.getString("description"));
            assertEquals("relay-host", read.getString("hostname"));
        }
        finally {
            // The agent is stopped and the relay closed even when an assertion fails, and closing
            // the relay is what lets it go OFFLINE below.
            if (agentHome != null) {
                TestServer.Scripts.run("agent.sh", "stop", agentHome.toString());
            }
            relay.close();
        }

        // the closed relay goes OFFLINE, then is deleted
        awaitRelay(endpointId, r -> "OFFLINE".equals(r.optString("status")));
        // The DELETE response maps the record id to a per-id status, 200 here.
        assertEquals(200, new JSONObject(call(200, "DELETE", "/rest/relay/" + id, null)).getInt(id));
        // Once deleted, the record answers 404, and call asserts that status.
        call(404, "GET", "/rest/relay/" + id, null);
        assertTrue(!call(200, "GET", "/cli/relay", null).contains(endpointId));
    }

    @Test
    void relayWhoseRecordIsGoneWhenItsInitArrivesIsRecordedOnline() throws Exception {
        // the TLS handshake records the relay; that record is deleted before the relay's init frame
        TestServer server = TestServer.get();
        String name = "it-relay-" + UUID.randomUUID().toString().substring(0, 8);
        Path home = Files.createTempDirectory("it-relay-home");
        RelayId relayId;
        try (RelayStandIn keys = new RelayStandIn(URI.create("wss://127.0.0.1:" + server.agentPort()), name, home)) {
            relayId = keys.relayId();
        }
        // The client presents the key pair stored for the relay id, and
        // InsecureTrustManagerFactory accepts any server certificate, so the handshake needs no
        // trust setup.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new CertificateStore(home.resolve("conf/relay.keystore").toFile(), "changeit", "ucd")
            .getCertificateKeyPair(relayId.getId()).getKeyManagerFactory().getKeyManagers(),
            InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        // The listener overrides nothing, so anything the server sends is given no handling by the
        // test.
        WebSocket ws = HttpClient.newBuilder().sslContext(tls).build().newWebSocketBuilder()
            .buildAsync(URI.create("wss://127.0.0.1:" + server.agentPort() + ApiPath.RELAY_WEBSOCKET_PATH),
                new WebSocket.Listener() { }).join();
        try {
            // The predicate accepts any record, so this waits only until the handshake has created
            // it, then deletes it before the init is sent.
            String id = awaitRelay(relayId.getId(), r -> true).getString("id");
            call(200, "DELETE", "/rest/relay/" + id, null);
            RelayInitMessage init = new RelayInitMessage();
            init.setId(relayId);
            init.setName(name);
            init.setVersion("7.0.0.0");
            init.setInvocationId(UUID.randomUUID());
            init.setHardwareFingerprint("");
            init.setIp("127.0.0.1");
            init.setRemoteIp("127.0.0.1");
            init.setHardwareAddress("");
            init.setRelayHome(home.toString());
            init.setChannelId("it");
            init.setFeatures(new RelayFeatures(RelayFeatures.COMM_2017));
            // Sent as one complete text frame (last = true), serialized by ProtocolSerializer.
            ws.sendText(new ProtocolSerializer().serialize(init), true).join();
            // Both ONLINE and the sent name are required, which shows the record was made again
            // from the init message.
            awaitRelay(relayId.getId(), r -> "ONLINE".equals(r.optString("status")) && name.equals(r.optString("name")));
        }
        finally {
            // abort drops the websocket without a closing handshake.
            ws.abort();
        }
    }

    @Test
    void unknownRelaysAreRefused() throws Exception {
        // A fresh random UUID that matches no relay.
        String unknown = UUID.randomUUID().toString();
        assertTrue(call(404, "GET", "/rest/relay/" + unknown, null).contains("No relay found with id"));
        call(404, "PUT", "/rest/relay/" + unknown, "{\"description\":\"x\"}");
        assertEquals(404, new JSONObject(call(404, "DELETE", "/rest/relay/" + unknown, null)).getInt(unknown));
        // The bulk delete answers 200 overall and reports 404 for the unknown id in the first
        // entry of its array.
        assertEquals(404, new JSONArray(call(200, "DELETE", "/rest/relay", "{\"relayIds\":[\"" + unknown + "\"]}"))
            .getJSONObject(0).getInt(unknown));
        // A body with no relayIds is refused with 400.
        call(400, "DELETE", "/rest/relay", "{}");
        // A restart of an unknown relay answers 400 and lists the id under notFound.
        JSONObject restart = new JSONObject(call(400, "PUT", "/rest/relay/restart?relayId=" + unknown, null));
        assertEquals(unknown, restart.getJSONArray("notFound").getString(0));
        call(404, "PUT", "/rest/relay/" + unknown + "/connectionTest", null);
    }

    /**
     * Lists /rest/relay every 500 ms for up to 120 s and returns the first entry with this
     * endpoint id that satisfies done. last keeps the newest matching entry for the failure
     * message, and stays null if the relay was never listed.
     */
    private static JSONObject awaitRelay(String endpointId, Predicate<JSONObject> done) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        JSONObject last = null;
        while (System.currentTimeMillis() < end) {
            JSONArray list = new JSONArray(call(200, "GET", "/rest/relay", null));
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                if (endpointId.equals(r.optString("endpointId"))) {
                    last = r;
                    if (done.test(r)) {
                        return r;
                    }
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("relay " + endpointId + " not as awaited; last: " + last);
    }

    /**
     * Any status other than 200 counts as not done, so the polling also waits through 404 while
     * the resource is not there yet.
     */
    private static void awaitBody(String path, Predicate<String> done) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        String last = null;
        while (System.currentTimeMillis() < end) {
            HttpResponse<String> r = TestServer.get().call("GET", path, null);
            last = r.statusCode() + " " + r.body();
            if (r.statusCode() == 200 && done.test(r.body())) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError(path + " not as awaited; last: " + last);
    }

    /**
     * Asserts the exact status and puts method, path and body in the failure message. It returns
     * the body even for an expected error status, so callers can parse it.
     */
    private static String call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.get().call(method, path, body);
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r.body();
    }
}
