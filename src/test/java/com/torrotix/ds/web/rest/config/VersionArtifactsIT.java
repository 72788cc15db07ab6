/*
 * Uploads files as a new version of a component and reads them back over the REST deploy
 * endpoints: as a zip, as single files, as folder listings and as line diffs between two versions.
 * JUnit builds a new instance for each test method, so the constructor gives each test its own
 * component and the version names 1.0, 2.0 and 3.0 never meet across tests. version() creates the
 * version through the CLI and then posts a hand-built multipart body of metadata and content parts
 * to the internal upload endpoint. get() and request() send their own requests with admin basic
 * auth where a byte body is needed.
 */
package com.torrotix.ds.web.rest.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A version's artifacts through /rest/deploy/version: zip, one file, file trees and file compare. */
class VersionArtifactsIT {

    private final TestServer server;
    /**
     * The random suffix keeps the name distinct on a shared server; the name is also what the zip
     * file name assertion expects.
     */
    private final String component = "va-comp-" + UUID.randomUUID();

    VersionArtifactsIT() throws Exception {
        server = TestServer.get();
        // The component must exist before version() can create versions of it by name.
        server.call("PUT", "/cli/component/create", "{\"name\":\"" + component
            + "\",\"sourceConfigPlugin\":\"\",\"importAutomatically\":false,\"useVfs\":true,\"defaultVersionType\":\"FULL\"}");
    }

    @Test
    void artifactsComeBackAsUploaded() throws Exception {
        byte[] bin = new byte[4000];
        // The fixed seed 3 gives the same 4000 bytes on every run, a binary payload used to check
        // that bytes come back unchanged.
        new Random(3).nextBytes(bin);
        // TreeMap sorts the paths, so the upload sends a.txt before lib/x.bin, and the key sets
        // compare in a fixed order.
        Map<String, byte[]> files = new TreeMap<>(Map.of("a.txt", bytes("hello\n"), "lib/x.bin", bin));
        String id = version("1.0", files);

        HttpResponse<byte[]> zip = get("/rest/deploy/version/" + id + "/downloadArtifacts");
        assertEquals(200, zip.statusCode());
        // The download name is built as component, version name and "_artifacts.zip"; orElse("")
        // turns a missing header into a failed assertion instead of an exception.
        assertTrue(zip.headers().firstValue("Content-disposition").orElse("").contains(component + "_1.0_artifacts.zip"));
        Map<String, byte[]> unzipped = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Directory entries are skipped, so only file paths are compared with the uploaded
            // keys, whether or not the zip holds a lib/ entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    unzipped.put(e.getName(), in.readAllBytes());
                }
            }
        }
        assertEquals(files.keySet(), unzipped.keySet());
        assertArrayEquals(bin, unzipped.get("lib/x.bin"));
        // A single download takes the file's path after downloadArtifact/, subfolder included.
        assertArrayEquals(bin, get("/rest/deploy/version/" + id + "/downloadArtifact/lib/x.bin").body());

        JSONArray root = new JSONArray(server.call("GET", "/rest/deploy/version/" + id + "/fileTree/", null).body());
        // The root holds the file a.txt and the folder lib implied by lib/x.bin; no order is
        // assumed, so lib is picked by its name.
        assertEquals(2, root.length());
        JSONObject lib = root.getJSONObject(0).getString("name").equals("lib") ? root.getJSONObject(0) : root.getJSONObject(1);
        assertEquals("folder", lib.getString("type"));
        // A folder listing gives paths from the version root (lib/x.bin, not x.bin) and the length
        // in bytes, 4000 here.
        JSONArray under = new JSONArray(server.call("GET", "/rest/deploy/version/" + id + "/fileTree/lib", null).body());
        assertEquals("lib/x.bin", under.getJSONObject(0).getString("path"));
        assertEquals(4000, under.getJSONObject(0).getLong("length"));
    }

    @Test
    void compareShowsChangedLinesAndRefusesWhatItCannotCompare() throws Exception {
        String v1 = version("1.0", Map.of("a.txt", bytes("hello world\n"), "b.bin", new byte[] {1, 0, 2}));
        String v2 = version("2.0", Map.of("a.txt", bytes("hello there\nsecond\n"), "b.bin", new byte[] {1, 0, 3}));
        // The compare path is the first version id, fileCompare, the second version id, then the
        // file's path.
        JSONObject diff = new JSONObject(server.call("GET", "/rest/deploy/version/" + v1 + "/fileCompare/" + v2 + "/a.txt", null).body());
        // In data, the first entry pairs the old line "hello world" with the new "hello there" as
        // a CHANGE; the added line "second" is the next entry, where only its change text is
        // checked.
        JSONObject first = diff.getJSONArray("data").getJSONObject(0);
        assertEquals("CHANGE", first.getString("type"));
        assertEquals("hello world", first.getString("original"));
        assertEquals("hello there", first.getString("change"));
        assertEquals("second", diff.getJSONArray("data").getJSONObject(1).getString("change"));

        // b.bin, which holds a zero byte in both versions, must be refused with 400 instead of
        // diffed; a path in neither version, or a missing single download, gives 404.
        assertStatus(400, "could not be read as a text file", "/rest/deploy/version/" + v1 + "/fileCompare/" + v2 + "/b.bin");
        assertStatus(404, "File not found", "/rest/deploy/version/" + v1 + "/fileCompare/" + v2 + "/nope.txt");
        assertStatus(404, "File not found", "/rest/deploy/version/" + v1 + "/downloadArtifact/nope.txt");
        // Version 3.0 declares d/ as a directory with the file d/f in it, so asking to download d
        // as a file gives 400.
        assertStatus(400, "Not a regular file", "/rest/deploy/version/" + version("3.0", Map.of("d/", new byte[0], "d/f", bytes("f")))
            + "/downloadArtifact/d");
    }

    /** A new version of the component holding the files (a name ending in / is a directory), added through the multipart upload. */
    private String version(String name, Map<String, byte[]> files) throws Exception {
        // The version record comes first; the upload refers to it by component and version name,
        // and the id from this answer is what the method returns.
        HttpResponse<String> v = server.call("POST", "/cli/version/createVersion?component=" + component + "&name=" + name, null);
        assertEquals(200, v.statusCode(), v.body());
        // A random boundary is unlikely to occur inside the random binary contents.
        String boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, boundary, "component", bytes(component));
        part(body, boundary, "version", bytes(name));
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            // A key ending in a slash becomes a DIRECTORY metadata part with the slash dropped,
            // e.g. "d/" gives path "d", and it gets no content part.
            if (f.getKey().endsWith("/")) {
                part(body, boundary, "entryMetadata", bytes(new JSONObject().put("type", "DIRECTORY")
                    .put("path", f.getKey().substring(0, f.getKey().length() - 1)).toString()));
                continue;
            }
            // The SHA-256 digest in lowercase hex names the content part entryContent-<hex> and
            // appears in the metadata as SHA-256{<hex>}, which ties each content part to its
            // entry; length is the byte count.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(f.getValue()));
            part(body, boundary, "entryMetadata", bytes(new JSONObject().put("path", f.getKey())
                .put("contentHash", "SHA-256{" + hash + "}").put("length", f.getValue().length).toString()));
            part(body, boundary, "entryContent-" + hash, f.getValue());
        }
        // The closing delimiter ends with two hyphens; part() has already closed each part with
        // CRLF.
        body.write(bytes("--" + boundary + "--\r\n"));
        // Sent through its own client because the body is raw bytes; request() adds the auth
        // header, and the upload answers 204 with no body.
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(request("/cli-internal/version/addVersionFilesFull")
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(204, r.statusCode());
        return new JSONObject(v.body()).getString("id");
    }

    private static void part(ByteArrayOutputStream body, String boundary, String name, byte[] value) throws Exception {
        // Each part is a delimiter line, a Content-Disposition header with the field name, an
        // empty line, the raw bytes and a CRLF; no per-part Content-Type is sent.
        body.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"));
        body.write(value);
        body.write(bytes("\r\n"));
    }

    private void assertStatus(int status, String message, String path) throws Exception {
        HttpResponse<String> r = server.call("GET", path, null);
        // The body goes into the failure message so a wrong status shows the server's reason.
        assertEquals(status, r.statusCode(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    /**
     * All text here, including multipart headers and file contents, is encoded as UTF-8.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private HttpResponse<byte[]> get(String path) throws Exception {
        // The body is kept as bytes so binary downloads compare exactly; callers check the status
        // themselves.
        return HttpClient.newHttpClient().send(request(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private HttpRequest.Builder request(String path) {
        // Basic auth is the Base64 of "user:password" built from the admin credentials in
        // TestServer.
        return HttpRequest.newBuilder(URI.create(server.url(path))).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString(bytes(TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD)));
    }
}
