/*
 * Checks server-level endpoints: the connection state list of the single running server, the
 * latency diagnostic, an empty frontend list, and import tasks of the server keystore. An import
 * runs in two steps: prepareImportTask records the format and passwords and returns an INCOMPLETE
 * task, then completeImport posts the keystore file to that task, which ends as SUCCESS or
 * FAILURE. keytool, run as an external process, produces a fresh PKCS12 key pair for the success
 * path and a secret-key store for the refused path. The imported entry is deleted again at the end
 * of the success path.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Servers: the server list and identity, database latency diagnostics, frontends, and import tasks of
 * the server keystore (a PKCS12 key pair made with keytool is imported and deleted again).
 */
class ServerKeystoreIT {

    /**
     * Returns the full response so tests can assert the status and plain-text bodies.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return TestServer.get().call(method, path, body);
    }

    /** Uploads the keystore file to the import task as the admin. */
    private static HttpResponse<String> completeImport(String id, Path ks) throws Exception {
        // The body is read from ks when sending, so the file must already exist.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(TestServer.get().url("/cli/serverKeystore/completeImportTask?task=" + id)))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofFile(ks)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void serverListLatencyAndFrontends() throws Exception {
        JSONArray servers = new JSONArray(call("GET", "/rest/server/connectionState", null).body());
        // Exactly one server is expected, and it must be the current one.
        assertEquals(1, servers.length(), servers.toString());
        JSONObject self = servers.getJSONObject(0);
        assertTrue(self.getBoolean("isCurrentServer"));
        assertEquals("ONLINE", self.getString("state"));
        // The reported port must equal the test server's agent port.
        assertEquals(TestServer.get().agentPort(), self.getInt("port"));
        assertTrue(self.getString("serverId").startsWith("server-"), self.toString());

        JSONObject latency = new JSONObject(call("GET", "/cli/diagnostics/latency", null).body());
        assertEquals(50, latency.getInt("numQueries"));
        assertEquals(0, latency.getInt("numFailedQueries"));
        // No frontend servers are configured, so the list is an empty JSON array.
        assertEquals("[]", call("GET", "/cli/frontendServer", null).body().trim());
    }

    @Test
    void keyPairIsImportedThroughAnImportTask() throws Exception {
        Path dir = Files.createTempDirectory("ks-it");
        Path ks = dir.resolve("import.p12");
        // Creates an RSA 2048 key pair with subject CN=it-import; the store and key passwords
        // match those given to prepareImportTask below.
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "it-import", "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=it-import", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", ks.toString(), "-storepass", "itpass1", "-keypass", "itpass1")
            .redirectErrorStream(true).start();
        // Output is drained before waitFor so a full pipe can't block keytool; exit code 0 means
        // the store was written.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        JSONObject task = new JSONObject(call("POST", "/cli/serverKeystore/prepareImportTask",
            "{\"format\":\"PKCS12\",\"keystorePassword\":\"itpass1\",\"keystoreEntryPassword\":\"itpass1\"}").body());
        // The task stays INCOMPLETE until a file is uploaded to it.
        assertEquals("INCOMPLETE", task.getString("status"));
        String id = task.getString("id");

        HttpResponse<String> r = completeImport(id, ks);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject imported = null;
        JSONArray entries = new JSONObject(r.body()).getJSONArray("entries");
        // Finds the imported entry by subject; if several match, the last one wins.
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("subject").equals("CN=it-import")) {
                imported = entries.getJSONObject(i);
            }
        }
        // The imported key pair must be present and not active, which is what allows deleting it
        // at the end.
        assertTrue(imported != null && !imported.getBoolean("active"), entries.toString());
        assertEquals("SUCCESS", new JSONObject(call("GET", "/cli/serverKeystore/getImportTask?task=" + id, null).body())
            .getString("status"));

        // a finished task cannot be cancelled, and the active key pair cannot be deleted
        r = call("POST", "/cli/serverKeystore/cancelImportTask?task=" + id, null);
        // Cancelling a task that already succeeded returns 400 with this exact body.
        assertEquals(400, r.statusCode());
        assertEquals("Import task already completed", r.body());
        // the same user prepares a second task, and cancels it
        String second = new JSONObject(call("POST", "/cli/serverKeystore/prepareImportTask",
            "{\"format\":\"PKCS12\",\"keystorePassword\":\"itpass1\",\"keystoreEntryPassword\":\"itpass1\"}").body())
            .getString("id");
        assertEquals("CANCELED", new JSONObject(call("POST", "/cli/serverKeystore/cancelImportTask?task=" + second, null)
            .body()).getString("status"));
        JSONObject info = new JSONObject(call("GET", "/cli/serverKeystore", null).body());
        JSONObject active = null;
        // Picks the entry marked active, the last one if several are.
        for (int i = 0; i < info.getJSONArray("entries").length(); i++) {
            if (info.getJSONArray("entries").getJSONObject(i).getBoolean("active")) {
                active = info.getJSONArray("entries").getJSONObject(i);
            }
        }
        r = call("DELETE", "/cli/serverKeystore/deleteEntry?alias=" + active.getString("alias")
            + "&certificateFingerprint=" + active.getString("certificateFingerprint"), null);
        // Deleting the active alias is refused with 400.
        assertEquals(400, r.statusCode());
        assertEquals("Cannot delete the active alias", r.body());

        r = call("DELETE", "/cli/serverKeystore/deleteEntry?alias=" + imported.getString("alias")
            + "&certificateFingerprint=" + imported.getString("certificateFingerprint"), null);
        // The inactive imported entry is deleted with 204, and its alias then disappears from the
        // listing.
        assertEquals(204, r.statusCode(), r.body());
        assertTrue(!call("GET", "/cli/serverKeystore", null).body().contains(imported.getString("alias")));
    }

    @Test
    void keystoreHoldingASecretKeyIsRefused() throws Exception {
        Path ks = Files.createTempDirectory("ks-it").resolve("secret.p12");
        // genseckey writes an AES secret key rather than a key pair, so the store has no
        // certificate entry.
        Process p = new ProcessBuilder("keytool", "-genseckey", "-alias", "it-secret", "-keyalg", "AES", "-keysize", "128",
            "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "itpass1", "-keypass", "itpass1")
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        String id = new JSONObject(call("POST", "/cli/serverKeystore/prepareImportTask",
            "{\"format\":\"PKCS12\",\"keystorePassword\":\"itpass1\",\"keystoreEntryPassword\":\"itpass1\"}").body())
            .getString("id");
        HttpResponse<String> r = completeImport(id, ks);
        // The upload is refused with 400, and the task is left in FAILURE.
        assertEquals(400, r.statusCode(), r.body());
        assertEquals("FAILURE", new JSONObject(call("GET", "/cli/serverKeystore/getImportTask?task=" + id, null).body())
            .getString("status"));
    }
}
