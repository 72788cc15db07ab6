/*
 * Tests the blob store under /codestation/v1/bm directly with java.net.http, bypassing the
 * codestation client. Requests are built by request(), which adds Basic authentication for the
 * admin account; post() and get() add the method. send() returns each body as raw bytes, so binary
 * content and error text can both be checked. One test stores and reads blobs whole, in byte
 * ranges and with appended digests; the other checks the status code and message of each refusal.
 */
package com.ibm.uclab.csrepl.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The blob API under /codestation/v1/bm: status, addBlob, blob and localBlob, whole, ranged and with digests. */
class BmResourceIT {

    /**
     * Every request path is appended to this prefix, so "blob/<id>" becomes
     * /codestation/v1/bm/blob/<id>.
     */
    private static final String BM = "/codestation/v1/bm/";
    private final TestServer server;

    BmResourceIT() throws Exception {
        server = TestServer.get();
    }

    @Test
    void blobsAreStoredAndReadWholeAndInRanges() throws Exception {
        assertEquals("OK", server.call("GET", BM + "status", null).body());
        byte[] blob = new byte[5000];
        new Random(5).nextBytes(blob);
        // Storing a blob answers 201. The new id comes in X-Codestation-Blob-ID, and Location
        // points to the blob's read URL.
        HttpResponse<byte[]> added = send(post(blob).build());
        assertEquals(201, added.statusCode());
        String id = added.headers().firstValue("X-Codestation-Blob-ID").orElseThrow();
        assertTrue(added.headers().firstValue("Location").orElseThrow().endsWith(BM + "blob/" + id));

        assertArrayEquals(blob, send(get("blob/" + id).build()).body());
        // blob and localBlob must return identical content for the same id.
        assertArrayEquals(blob, send(get("localBlob/" + id).build()).body());

        // Range ends are inclusive: bytes=100-199 is 100 bytes, matching copyOfRange(100, 200),
        // whose end is exclusive.
        HttpResponse<byte[]> part = send(get("blob/" + id).header("Range", "bytes=100-199").build());
        assertEquals(206, part.statusCode());
        assertEquals("bytes 100-199/5000", part.headers().firstValue("Content-Range").orElseThrow());
        assertArrayEquals(Arrays.copyOfRange(blob, 100, 200), part.body());
        // A suffix range asks for the last 10 bytes: 5000 - 10 = 4990, through byte 4999.
        HttpResponse<byte[]> tail = send(get("localBlob/" + id).header("Range", "bytes=-10").build());
        assertEquals("bytes 4990-4999/5000", tail.headers().firstValue("Content-Range").orElseThrow());
        assertArrayEquals(Arrays.copyOfRange(blob, 4990, 5000), tail.body());

        // with a digest algorithm the content is followed by its digest, both ways
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(blob);
        HttpResponse<byte[]> hashed = send(get("blob/" + id).header("X-Codestation-Digest-Algorithm", "SHA-256").build());
        // With SHA-256 the body is the 5000 content bytes followed by their 32-byte digest, 5032
        // bytes in all.
        assertArrayEquals(concat(blob, digest), hashed.body());
        // On upload the same layout is sent. The server checks the trailing digest and stores only
        // the content, which the read below confirms.
        HttpResponse<byte[]> checked = send(post(concat(blob, digest)).header("X-Codestation-Digest-Algorithm", "SHA-256").build());
        assertEquals(201, checked.statusCode());
        assertArrayEquals(blob, send(get("blob/" + checked.headers().firstValue("X-Codestation-Blob-ID").orElseThrow()).build()).body());
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        // A 100-byte blob of zeros gives valid offsets 0 to 99, the bounds for the range cases
        // below.
        String id = send(post(new byte[100]).build()).headers().firstValue("X-Codestation-Blob-ID").orElseThrow();
        // The range starts at 200, past the last byte (99), so it cannot be satisfied and the
        // server answers 416.
        assertRefused(416, "Range not satisfiable", get("blob/" + id).header("Range", "bytes=200-300"));
        assertRefused(400, "Multiple byte ranges not supported", get("blob/" + id).header("Range", "bytes=0-1,5-6"));
        assertRefused(400, "Invalid Range header", get("blob/" + id).header("Range", "lines=1-2"));
        // A well-formed but unknown id gives 404. A malformed id is rejected earlier with 400.
        assertRefused(404, "Blob not found", get("blob/" + UUID.randomUUID()));
        assertRefused(404, "Blob not found", get("localBlob/" + UUID.randomUUID()));
        assertRefused(400, "Invalid UUID", get("blob/not-a-uuid"));
        // With the digest header the last 32 of the 64 zero bytes are read as the SHA-256 of the
        // first 32. The SHA-256 of 32 zero bytes is not all zeros, so the check fails.
        assertRefused(400, "digest mismatch", post(new byte[64]).header("X-Codestation-Digest-Algorithm", "SHA-256"));
    }

    /**
     * Checks the status code and that the body contains the message. The body is passed as the
     * failure text, so a mismatch shows what the server said.
     */
    private void assertRefused(int status, String message, HttpRequest.Builder request) throws Exception {
        HttpResponse<byte[]> r = send(request.build());
        String body = new String(r.body(), StandardCharsets.UTF_8);
        assertEquals(status, r.statusCode(), body);
        assertTrue(body.contains(message), body);
    }

    /**
     * Copies a into an array of the combined length, then writes b from index a.length onward.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Every stored blob goes to addBlob as an octet-stream POST.
     */
    private HttpRequest.Builder post(byte[] body) {
        return request("addBlob").header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body));
    }

    private HttpRequest.Builder get(String path) {
        return request(path).GET();
    }

    /**
     * Adds the Authorization header to each request: "Basic " plus the Base64 of admin:password in
     * UTF-8.
     */
    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(server.url(BM + path))).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds a new HttpClient per call, so no connection or state is shared between requests.
     */
    private static HttpResponse<byte[]> send(HttpRequest request) throws Exception {
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
