/*
 * Round-trip tests of the codestation client's Upload and Download against a shared TestServer.
 * Each test gets its own component and version from newVersion, builds the same small temporary
 * tree with tree(), and talks to the server through a started CodestationClient logged in as the
 * admin. Checks run both through the client operations and through direct REST calls, so each test
 * can compare what the client did with what the server then reports.
 */
package com.ibm.uclab.csrepl.client.ops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.ds.TestServer;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The codestation client's Upload and Download against the server's /codestation/v1/{setId}/update, meta/update and zip. */
class UploadIT {

    /**
     * One server instance comes from TestServer.get(). Tests stay independent by creating their
     * own components and versions rather than by getting separate servers.
     */
    private final TestServer server;

    UploadIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void uploadedTreeComesBackThroughDownload() throws Exception {
        Path src = tree();
        String versionId = newVersion();
        try (CodestationClient client = client()) {
            // The version id is parsed as a UUID, so newVersion must return the id string in UUID
            // form.
            new Upload(client, src.toFile(), UUID.fromString(versionId)).run();
            Path target = Files.createTempDirectory("cs-download");
            new Download(client, target.toFile(), UUID.fromString(versionId)).run();
            // Compares the 5000 random bytes byte for byte, so any change or truncation in
            // transfer fails here.
            assertArrayEquals(Files.readAllBytes(src.resolve("sub/r.bin")), Files.readAllBytes(target.resolve("sub/r.bin")));
            assertEquals("one", Files.readString(target.resolve("one.txt")));
            // The link must come back as a symbolic link with the same relative target "one.txt",
            // not as a copy of the file and not with an absolute target.
            assertEquals(Paths.get("one.txt"), Files.readSymbolicLink(target.resolve("link")));
        }
        // the server serves the same bytes
        HttpResponse<String> one = server.call("GET", "/rest/deploy/version/" + versionId + "/downloadArtifact/one.txt", null);
        assertEquals("one", one.body());
    }

    @Test
    void metadataOnlyUploadRecordsTheTreeWithoutContent() throws Exception {
        String versionId = newVersion();
        try (CodestationClient client = client()) {
            Upload upload = new Upload(client, tree().toFile(), UUID.fromString(versionId));
            // Switches the upload to metadata only, so only the tree's paths and sizes should
            // reach the server.
            upload.setMetadataOnly(true);
            upload.run();
        }
        // The fileTree listing of "sub" holds a single entry, r.bin, so index 0 is that file.
        JSONArray sub = new JSONArray(server.call("GET", "/rest/deploy/version/" + versionId + "/fileTree/sub", null).body());
        JSONObject r = sub.getJSONObject(0);
        assertEquals("sub/r.bin", r.getString("path"));
        // 5000 is the size of the random file written by tree(); the length is recorded even
        // though no content was sent.
        assertEquals(5000, r.getLong("length"));
        assertTrue(r.getBoolean("metaOnly"));
    }

    @Test
    void refusedUploadsFailTheClient() throws Exception {
        Path src = tree();
        try (CodestationClient client = client()) {
            // no version has this id: the server refuses the update and the client reports it
            IOException e = assertThrows(IOException.class, () -> new Upload(client, src.toFile(), UUID.randomUUID()).run());
            // The server answers an unknown version id as an authorization failure, and the client
            // turns that into an IOException whose message begins this way.
            assertTrue(e.getMessage().startsWith("Not authorized"), e.getMessage());
        }
        String versionId = newVersion();
        // A metadata entry that has only a path is rejected with 400, even when the version
        // exists.
        assertEquals(400, server.call("POST", "/codestation/v1/" + versionId + "/meta/update", "[{\"path\":\"x\"}]").statusCode());
        assertEquals(400, server.call("POST", "/codestation/v1/not-a-uuid/meta/update", "[]").statusCode());
        // A zip request for an unknown version gets 403, the same authorization answer as the
        // refused upload above, not 404.
        assertEquals(403, server.call("GET", "/codestation/v1/" + UUID.randomUUID() + "/zip", null).statusCode());
    }

    /**
     * Builds the same layout on every call: one.txt with "one", sub/r.bin with 5000 bytes from a
     * Random seeded with 7, and link pointing at one.txt. The file system must allow symbolic
     * links.
     */
    private Path tree() throws IOException {
        Path src = Files.createTempDirectory("cs-upload");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("one.txt"), "one", StandardCharsets.UTF_8);
        byte[] r = new byte[5000];
        new Random(7).nextBytes(r);
        Files.write(src.resolve("sub/r.bin"), r);
        Files.createSymbolicLink(src.resolve("link"), Paths.get("one.txt"));
        return src;
    }

    private String newVersion() throws Exception {
        // A random suffix keeps component names unique across tests and repeated runs on the same
        // server.
        String comp = "up-comp-" + UUID.randomUUID();
        // The create response is not checked. If it fails, the createVersion assertion below
        // reports it.
        server.call("PUT", "/cli/component/create", "{\"name\":\"" + comp
            + "\",\"sourceConfigPlugin\":\"\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
        HttpResponse<String> v = server.call("POST", "/cli/version/createVersion?component=" + comp + "&name=1.0", null);
        // The response body is the failure message, so a refused creation shows the server's
        // reason.
        assertEquals(200, v.statusCode(), v.body());
        return new JSONObject(v.body()).getString("id");
    }

    /**
     * The client is started before it is returned. Callers close it with try-with-resources.
     */
    private CodestationClient client() {
        HttpClientBuilder2 b = new HttpClientBuilder2();
        b.setUsername(TestServer.ADMIN);
        b.setPassword(TestServer.ADMIN_PASSWORD);
        // Preemptive authentication sends the admin credentials with the first request instead of
        // waiting for a challenge.
        b.setPreemptiveAuthentication(true);
        CodestationClient client = new CodestationClient(server.url("/"), new HttpClientWrapper(b.buildClientPackage()));
        client.start();
        return client;
    }
}
