/*
 * Tests against a shared running TestServer that add files to component versions through the
 * /cli-internal/version endpoints. The three-call route opens a transaction with addVersionFiles
 * and a JSON list of entries. It then sends each file to stageVersionFile in a binary frame and
 * ends with commitAddVersionFiles. The multipart route does all of this in one addVersionFilesFull
 * request. Each test makes its own component with version 1.0 and compares downloaded artifacts
 * byte for byte. The failure test checks which faults answer 400 and which end the transaction.
 */
package com.torrotix.ds.web.cli.internal.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Files added to a version through /cli-internal/version: the three-call route and the multipart route. */
class VersionFilesIT {

    /**
     * Shared server from TestServer.get, used for plain JSON calls and to build request URLs.
     */
    private final TestServer server;

    VersionFilesIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void stagedFilesAreCommittedToTheVersion() throws Exception {
        // cv holds component name, version name and version id, in that order.
        String[] cv = componentAndVersion();
        byte[] a = "hello world\n".getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[3000];
        // Seeded with 1 so the 3000 bytes are the same on every run.
        new java.util.Random(1).nextBytes(b);
        // The DIRECTORY entry has no content, so only the two REGULAR entries are staged before
        // the commit.
        JSONArray entries = new JSONArray()
            .put(new JSONObject().put("path", "dir").put("type", "DIRECTORY"))
            .put(entry("a.txt", a)).put(entry("dir/b.bin", b));
        // The body of the addVersionFiles response is the transaction id that stage and commit
        // take.
        String tx = start(cv, entries);
        assertEquals(204, stage(tx, "a.txt", a, sha256(a)).statusCode());
        assertEquals(204, stage(tx, "dir/b.bin", b, sha256(b)).statusCode());
        assertEquals(204, post("/cli-internal/version/commitAddVersionFiles?txId=" + tx, null, null).statusCode());

        assertArrayEquals(b, download(cv[2], "dir/b.bin"));
        assertArrayEquals(a, download(cv[2], "a.txt"));
    }

    @Test
    void versionGivenByIdAloneTakesStagedFiles() throws Exception {
        String[] cv = componentAndVersion();
        byte[] a = "by id\n".getBytes(StandardCharsets.UTF_8);
        // The version is given by id alone, with no component; the response body is still the
        // transaction id.
        HttpResponse<String> r = post("/cli-internal/version/addVersionFiles?version=" + cv[2],
            new JSONArray().put(entry("a.txt", a)).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals(204, stage(r.body(), "a.txt", a, sha256(a)).statusCode());
        assertEquals(204, post("/cli-internal/version/commitAddVersionFiles?txId=" + r.body(), null, null).statusCode());
        assertArrayEquals(a, download(cv[2], "a.txt"));
    }

    @Test
    void multipartUploadIsCommittedToTheVersion() throws Exception {
        String[] cv = componentAndVersion();
        byte[] c = "full content\n".getBytes(StandardCharsets.UTF_8);
        String boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Component and version go by name. Each entryMetadata part carries one JSON entry. The
        // content part is named entryContent- plus the hex SHA-256 of its bytes, matching that
        // entry's contentHash.
        part(body, boundary, "component", cv[0].getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "version", cv[1].getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "entryMetadata", entry("x/c.txt", c).toString().getBytes(StandardCharsets.UTF_8));
        // The directory entry comes after the file inside it, and the server still accepts the
        // upload.
        part(body, boundary, "entryMetadata", "{\"path\":\"x\",\"type\":\"DIRECTORY\"}".getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "entryContent-" + sha256(c), c);
        // The closing boundary ends with "--" to mark the last part.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(204, post("/cli-internal/version/addVersionFilesFull", body.toByteArray(),
            "multipart/form-data; boundary=" + boundary).statusCode());
        assertArrayEquals(c, download(cv[2], "x/c.txt"));
    }

    @Test
    void badStagedFilesDiscardTheTransaction() throws Exception {
        String[] cv = componentAndVersion();
        byte[] a = "abc".getBytes(StandardCharsets.UTF_8);
        String tx = start(cv, new JSONArray().put(entry("a.txt", a)));
        // A path outside the changeset answers 400, and the next stage of a listed path finds no
        // transaction, so that refusal discarded it.
        assertRefused(stage(tx, "other.txt", a, sha256(a)), "No changeset entry for path");
        assertRefused(stage(tx, "a.txt", a, sha256(a)), "No such transaction");

        tx = start(cv, new JSONArray().put(entry("a.txt", a)));
        // The content matches the entry, but the hash sent with it is of other bytes.
        assertRefused(stage(tx, "a.txt", a, sha256("abd".getBytes(StandardCharsets.UTF_8))), "Remote hash did not match local hash");
        // Here the sent hash fits the bytes, but the entry declared the hash of xyz.
        tx = start(cv, new JSONArray().put(entry("a.txt", "xyz".getBytes(StandardCharsets.UTF_8))));
        assertRefused(stage(tx, "a.txt", a, sha256(a)), "File hash did not match changeset entry hash");

        // a commit whose file was never staged fails, keeps nothing and ends the transaction
        tx = start(cv, new JSONArray().put(entry("a.txt", a)));
        // Committing a never-staged file answers 500; a second commit with the same id is refused,
        // and the 404 download shows nothing was kept.
        assertEquals(500, post("/cli-internal/version/commitAddVersionFiles?txId=" + tx, null, null).statusCode());
        assertRefused(post("/cli-internal/version/commitAddVersionFiles?txId=" + tx, null, null), "No such transaction");
        assertEquals(404, server.call("GET", "/rest/deploy/version/" + cv[2] + "/downloadArtifact/a.txt", null).statusCode());
    }

    private String[] componentAndVersion() throws Exception {
        String comp = "vf-comp-" + UUID.randomUUID();
        // A random UUID makes the component name unique, so tests do not collide on the shared
        // server.
        HttpResponse<String> c = server.call("PUT", "/cli/component/create", "{\"name\":\"" + comp
            + "\",\"sourceConfigPlugin\":\"\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
        assertEquals(200, c.statusCode(), c.body());
        HttpResponse<String> v = server.call("POST", "/cli/version/createVersion?component=" + comp + "&name=1.0", null);
        assertEquals(200, v.statusCode(), v.body());
        // The version id is read from the JSON that createVersion returns.
        return new String[] {comp, "1.0", new JSONObject(v.body()).getString("id")};
    }

    private String start(String[] cv, JSONArray entries) throws Exception {
        // The component name is URL-encoded; the version name 1.0 needs no encoding.
        HttpResponse<String> r = post("/cli-internal/version/addVersionFiles?component="
            + URLEncoder.encode(cv[0], StandardCharsets.UTF_8) + "&version=" + cv[1],
            entries.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /** The stream stageVersionFile reads: path (UTF), length, bytes, hash (UTF). */
    private HttpResponse<String> stage(String tx, String path, byte[] content, String hashHex) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF(path);
        // writeUTF writes a two-byte length before the text, and writeLong 8 bytes. For "a.txt"
        // with 12 bytes of content and the 73-character hash string, the frame is 2+5+8+12+2+73 =
        // 102 bytes.
        out.writeLong(content.length);
        out.write(content);
        out.writeUTF("SHA-256{" + hashHex + "}");
        return post("/cli-internal/version/stageVersionFile?txId=" + tx, buf.toByteArray(), "application/octet-stream");
    }

    /**
     * length is the byte count; contentHash uses the same SHA-256{hex} form that stage sends.
     */
    private static JSONObject entry(String path, byte[] content) throws Exception {
        return new JSONObject().put("path", path).put("type", "REGULAR")
            .put("contentHash", "SHA-256{" + sha256(content) + "}").put("length", content.length);
    }

    /**
     * Each part is a boundary line, a Content-Disposition header naming the field, a blank line,
     * the raw value and CRLF; parts carry no Content-Type.
     */
    private static void part(ByteArrayOutputStream body, String boundary, String name, byte[] value) throws Exception {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        body.write(value);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private static String sha256(byte[] content) throws Exception {
        // HexFormat.of gives lowercase hex, 64 characters for a SHA-256 digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    /**
     * A refusal is status 400 with the expected message somewhere in the body.
     */
    private static void assertRefused(HttpResponse<String> response, String message) {
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains(message), response.body());
    }

    private byte[] download(String versionId, String path) throws Exception {
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(request("/rest/deploy/version/" + versionId
            + "/downloadArtifact/" + path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // Downloads must answer 200; the raw bytes are returned for exact comparison.
        assertEquals(200, r.statusCode());
        return r.body();
    }

    private HttpResponse<String> post(String path, byte[] body, String type) throws Exception {
        // A null body sends a POST with no body, as the commit calls do; a null type leaves
        // Content-Type out.
        HttpRequest.Builder b = request(path).POST(body == null ? HttpRequest.BodyPublishers.noBody()
                                                                 : HttpRequest.BodyPublishers.ofByteArray(body));
        if (type != null) {
            b.header("Content-Type", type);
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path) {
        // Each request built here carries Basic authentication with the TestServer admin
        // credentials, encoded as UTF-8 and then Base64.
        return HttpRequest.newBuilder(URI.create(server.url(path))).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)));
    }
}
