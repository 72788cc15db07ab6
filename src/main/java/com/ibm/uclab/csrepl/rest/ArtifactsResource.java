/*
 * The artifact set endpoints of the codestation service, under <codestation root>/{setId}:
 * POST update takes the multipart/mixed body of an uploading client builder (a metadata part with
 * the item's FileMetadata JSON, followed by a content part when the item has content) and commits
 * it as the set's next content; POST meta/update takes a JSON array of FileMetadata and commits it
 * as metadata-only content; GET zip streams the set as a zip. Request bodies carrying
 * X-Codestation-Digest-Algorithm end with that digest and are checked; a zip answer ends with the
 * digest when the request names an accepted algorithm. Every call is checked against the
 * artifacts security, and failures become HTTP errors through Errors.mapException.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurity;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityLookup;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Each endpoint's {setId} segment is parsed by UUIDParam, so a value that is not a UUID answers
 * 400 before any method body runs.
 */
@Path("{setId}")
public class ArtifactsResource {
    private static final Logger log = Logger.getLogger(ArtifactsResource.class);
    private static final Errors errors = new Errors(log);

    /**
     * 64 * 1024 = 65536 bytes, the buffer size readParts hands to MultipartStream.
     */
    private static final int MULTIPART_BUFFER = 64 * 1024;

    /**
     * Null when lookupCS found no service; getCS turns that into 501 on each call that needs it.
     */
    private final CodestationService cs;
    /**
     * May be null, in which case assertCanUpdate and getZip skip all access checks.
     */
    private final ArtifactsResourceSecurity security;

    public ArtifactsResource() {
        this(lookupCS(), ArtifactsResourceSecurityLookup.get());
    }

    /**
     * Swallowing the lookup failure lets the resource be built anyway. The security checks still
     * run before getCS, so an unauthorized caller gets the security answer even when the service
     * is missing.
     */
    private static CodestationService lookupCS() {
        try {
            return CodestationServiceLookup.get();
        }
        catch (IllegalStateException e) {
            // not configured: every endpoint answers 501
            return null;
        }
    }

    public ArtifactsResource(CodestationService cs, ArtifactsResourceSecurity security) {
        this.cs = cs;
        this.security = security;
    }

    @POST
    @Path("update")
    @Consumes("multipart/mixed")
    public Response update(
            @PathParam("setId") UUIDParam setId,
            @HeaderParam("Content-Type") String contentType,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
            InputStream body) throws Exception {
        UUID id = setId.getUUID();
        // Done outside the try, so a security failure is mapped here once and is not passed
        // through mapException a second time below.
        assertCanUpdate(id);
        String boundary = getBoundary(contentType);
        try {
            InputStream in = checked(body, digest);
            ArtifactSetBuilder builder = getCS().createBuilder(id);
            try {
                readParts(in, boundary, builder);
                // The multipart parser stops at the closing boundary. Only reading to the very end
                // makes HashCheckingInputStream compare its digest, so the drain must come before
                // commit, or a corrupted body could be committed.
                drain(in);
                builder.commit();
            }
            finally {
                // Runs whether or not commit was reached, so a failure in parsing, draining or
                // committing still ends the builder.
                builder.abort();
            }
            return Response.noContent().build();
        }
        catch (Exception e) {
            // Every failure in the try passes through here, including CorruptStreamException from
            // a malformed part or a digest mismatch.
            throw errors.mapException(e);
        }
    }

    @POST
    @Path("meta/update")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateMeta(
            @PathParam("setId") UUIDParam setId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest,
            InputStream body) throws Exception {
        UUID id = setId.getUUID();
        assertCanUpdate(id);
        try {
            InputStream in = checked(body, digest);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Buffering the whole body reads it to its end, which runs the digest check before any
            // JSON is parsed.
            in.transferTo(buf);
            JSONArray array;
            try {
                array = new JSONArray(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw errors.badRequest("Invalid metadata: " + e.getMessage(), e);
            }
            // Every item is added with null content. An empty array commits a set with no items.
            ArtifactSetBuilder builder = getCS().createMetadataOnlyBuilder(id);
            try {
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not a JSON object throws JSONException from
                    // getJSONObject, outside the inner catch, so it reaches mapException rather
                    // than the 400 above.
                    builder.addItem(parseMeta(array.getJSONObject(i)), null);
                }
                builder.commit();
            }
            finally {
                builder.abort();
            }
            return Response.noContent().build();
        }
        catch (Exception e) {
            throw errors.mapException(e);
        }
    }

    @GET
    @Path("zip")
    @Produces("application/zip")
    public Response getZip(
            @PathParam("setId") UUIDParam setId,
            @HeaderParam("X-Codestation-Digest-Algorithm") DigestParam digest) {
        final UUID id = setId.getUUID();
        try {
            if (security != null) {
                security.assertCanReadArtifacts(id);
            }
        }
        catch (CodestationSecurityException e) {
            throw errors.mapException(e);
        }
        // Looked up before the response is built, so a missing service answers 501 instead of
        // failing after streaming has begun.
        final CodestationService service = getCS();
        // An algorithm codestation does not accept gives a null digester here. Unlike the uploads,
        // which answer 400, the zip is then served without a trailer or digest header.
        final MessageDigest dig = (digest == null) ? null : digest.getDigest();
        // Runs later, while the container writes the body; by then the status is sent, so a
        // failure can only be logged and rethrown.
        StreamingOutput entity = out -> {
            OutputStream target = out;
            DigestOutputStream dout = null;
            if (dig != null) {
                // The digest sees every zip byte written through dout, while the trailer written
                // straight to out is left out of it.
                dout = new DigestOutputStream(new NonClosingOutputStream(out), dig);
                target = dout;
            }
            ZipArchiveOutputStream zip = new ZipArchiveOutputStream(target);
            try {
                service.addToZip(id, zip, null);
            }
            catch (IOException e) {
                log.error("Writing zip failed: asid=" + id + ": " + e.getMessage(), e);
                throw e;
            }
            // finish writes the zip's central directory without closing; flush makes sure every
            // zip byte has passed the DigestOutputStream before digest() is taken.
            zip.finish();
            zip.flush();
            if (dout != null) {
                // The trailer is exactly the digest length, for example 32 bytes for SHA-256, so a
                // receiver can strip it as HashCheckingInputStream does.
                out.write(dig.digest());
            }
            out.flush();
        };
        Response.ResponseBuilder resb = Response.ok(entity, "application/zip");
        if (dig != null) {
            // Echoes the digester's own algorithm name, and only when a trailer will follow.
            resb.header("X-Codestation-Digest-Algorithm", dig.getAlgorithm());
        }
        return resb.build();
    }

    /**
     * pending holds a metadata part until the next part shows whether content follows. For parts
     * metadata A, content, metadata B, end, A is added with content and B without. A part with no
     * type header or an unknown type is skipped, and content directly after content fails because
     * pending was cleared.
     */
    private void readParts(InputStream in, String boundary, ArtifactSetBuilder builder) throws IOException {
        MultipartStream ms = new MultipartStream(in, boundary.getBytes(StandardCharsets.US_ASCII), MULTIPART_BUFFER, null);
        FileMetadata pending = null;
        boolean more;
        try {
            // False when no first boundary is found; then no part is read and nothing is added.
            more = ms.skipPreamble();
            while (more) {
                String part = getPartType(ms.readHeaders());
                if ("metadata".equals(part)) {
                    if (pending != null) {
                        builder.addItem(pending, null);
                    }
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    ms.readBodyData(json);
                    pending = parseMeta(new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8)));
                }
                else if ("content".equals(part)) {
                    if (pending == null) {
                        throw new CorruptStreamException("Content part without metadata");
                    }
                    addWithContent(ms, pending, builder);
                    pending = null;
                }
                else {
                    ms.discardBodyData();
                }
                // False after the closing boundary, which ends the loop.
                more = ms.readBoundary();
            }
        }
        catch (MultipartStream.MalformedStreamException e) {
            throw new CorruptStreamException("Malformed upload: " + e.getMessage(), e);
        }
        catch (JSONException e) {
            throw new CorruptStreamException("Invalid metadata part: " + e.getMessage(), e);
        }
        // A final metadata part with no content after it.
        if (pending != null) {
            builder.addItem(pending, null);
        }
    }

    /**
     * Spools the content part to a scratch file first, since the builder reads content at its own
     * pace and the multipart stream pushes it.
     */
    private void addWithContent(MultipartStream ms, FileMetadata meta, ArtifactSetBuilder builder) throws IOException {
        // The file is deleted in the finally even when addItem fails, and only after both streams
        // on it are closed.
        File temp = File.createTempFile("cs-upload-", ".part");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                ms.readBodyData(out);
            }
            try (InputStream content = new FileInputStream(temp)) {
                builder.addItem(meta, content);
            }
        }
        finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    private FileMetadata parseMeta(JSONObject json) {
        try {
            return FileMetadata.fromJSON(json);
        }
        catch (JSONException | IllegalArgumentException e) {
            // Both malformed fields and values FileMetadata rejects answer 400.
            throw errors.badRequest("Invalid metadata: " + e.getMessage(), e);
        }
    }

    /**
     * Header lines are split on CRLF. The name is matched case-insensitively, so
     * "X-Codestation-Part: content" gives "content", but the value keeps its case. The first
     * matching line wins, and null means there is no such header.
     */
    private static String getPartType(String headers) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && "x-codestation-part".equals(line.substring(0, colon).trim().toLowerCase(Locale.US))) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private String getBoundary(String contentType) {
        if (contentType != null) {
            ParameterParser parser = new ParameterParser();
            parser.setLowerCaseNames(true);
            // Splitting on ';' or ',' with lowercased names makes "multipart/mixed; Boundary=abc"
            // give "abc". A missing or empty value falls through to 400.
            String b = parser.parse(contentType, new char[] {';', ','}).get("boundary");
            if (b != null && !b.isEmpty()) {
                return b;
            }
        }
        throw errors.badRequest("Missing multipart boundary");
    }

    /**
     * The body with its digest trailer checked and removed, or the body itself when the request
     * names no digest; an algorithm codestation does not accept answers 400.
     */
    private InputStream checked(InputStream body, DigestParam digest) {
        if (digest == null) {
            // Without the header, the body is used unchecked and no trailer is expected.
            return body;
        }
        MessageDigest dig = digest.getDigest();
        if (dig == null) {
            throw errors.badRequest("Unsupported digest algorithm: " + digest);
        }
        return new HashCheckingInputStream(body, dig);
    }

    /** Reads to the end, which makes a checking stream verify its digest. */
    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        // Any bytes after the closing boundary are read only to reach the end.
        while (in.read(buf) != -1) {
            // epilogue bytes are ignored
        }
    }

    private void assertCanUpdate(UUID id) {
        try {
            if (security != null) {
                security.assertCanUpdateArtifacts(id);
            }
        }
        catch (CodestationSecurityException e) {
            throw errors.mapException(e);
        }
    }

    private CodestationService getCS() {
        if (cs == null) {
            throw errors.notImplemented("Codestation service unavailable");
        }
        return cs;
    }

    /** Lets the zip stream finish without closing the response stream under the digest. */
    private static final class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        /**
         * FilterOutputStream's own array write sends one byte at a time; this passes the whole
         * slice in one call.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
