/*
 * Builds an artifact set from metadata alone. Each added item is read in full to get its SHA-256
 * hex hash and byte length, and the resulting FileMetadata is kept in memory in metas. commit
 * serializes that list as a JSON array and posts it in a single request, wrapping the body in
 * HashInjectingInputStream with the preferred digester. abort just discards the list. dig and buf
 * are created on first use and shared by every getHash call without any locking.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.FileMetadata.Type;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;

/**
 * Implementation for {@link ArtifactSetBuilder} when uploading metadata only.
 */
class ArtifactSetBuilderClientMeta implements ArtifactSetBuilder {
    private static final Logger log = Logger.getLogger(ArtifactSetBuilderClientMeta.class);

    private final UUID artifactSetId;

    private final HttpClientWrapper client;

    private final String serviceUrl;

    /**
     * SHA-256 digester reused across items; getHash resets it before each use.
     */
    private MessageDigest dig;

    /**
     * Read buffer of 4096 bytes, allocated on the first hash.
     */
    private byte[] buf;

    /**
     * Set to null by commit or abort; after that the closed flags keep adds from reaching it.
     */
    private List<FileMetadata> metas;

    private boolean aborted;

    private boolean committed;

    /**
     * Creates an instance
     * 
     * @param setId The ID of the artifact set
     * @param client The HttpClient to use
     * @param serviceUrl The base URL of the Codestation service
     */
    ArtifactSetBuilderClientMeta(final UUID setId, final HttpClientWrapper client, final String serviceUrl) {
        this.artifactSetId = setId;
        this.client = client;
        this.serviceUrl = serviceUrl;
        this.metas = new ArrayList<>();
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        if (committed || aborted) {
            throw new IOException("Closed");
        }

        FileMetadata meta;
        
        for (TypedFile f : lister.list()) {
            final File file = f.translate(lister.base());
            // A file that vanishes before it can be opened is skipped by the FileNotFoundException
            // catch.
            try {
                final Type type;
                final HashResult hr;
                
                // Directories go through getHash(null) and get a null hash and length 0; files and
                // symlink targets are read in full and closed.
                switch (f.type()) {
                case DIRECTORY:
                    type = Type.DIRECTORY;
                    hr = getHash(null, true);
                    break;

                case REGULAR:
                    type = Type.FILE;
                    hr = getHash(new FileInputStream(file), true);
                    break;
                    
                case SYMLINK:
                    type = Type.SYMLINK;
                    hr = getHash(new ByteArrayInputStream(f.linkPath().getBytes(StandardCharsets.UTF_8)), true);
                    break;

                default:
                    throw new RuntimeException("Missing case: " + f.type());
                }
                
                // The length is the number of bytes hashed, so a symlink target "a/b" gives 3.
                meta = new FileMetadata(type, f.path(), hr.length);
                meta.setHash(hr.hash);
                meta.setLastModified(file .lastModified());
                setPerms(meta, f.permissionView(UnixPermissions.class));
                metas.add(meta);
            }
            catch (FileNotFoundException e) {
                // Continue
            }
        }
    }

    @Override
    public void addItem(FileMetadata meta, InputStream content) throws IOException {
        if (committed || aborted) {
            throw new IOException("Closed");
        }
        
        if (meta.getType() == Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException("Directory type cannot accept content");
        }
        else if (meta.getType() == Type.SYMLINK && content == null) {
            throw new NullPointerException("Symlink type must have link target as content");
        }
        
        // Without content, a copy of the caller's metadata is stored with whatever hash and length
        // it already holds. With content, the stream is hashed but not closed, because the caller
        // owns it.
        if (content == null) {
            meta = meta.copy();
        }
        else {
            HashResult hr = getHash(content, false);
            meta = meta.withLength(hr.length);
            meta.setHash(hr.hash);
        }
        
        metas.add(meta);
    }

    @Override
    public void commit() throws IOException {
        if (aborted || committed) {
            return;
        }
        
        // committed is set before the request is made, so after a failed POST a second commit
        // returns without sending anything.
        committed = true;
        
        List<FileMetadata> metas = this.metas;
        // The list is detached from the field, leaving only the local reference used to build the
        // request.
        this.metas = null;
        
        // For serviceUrl S and artifact set X, the request goes to "S/X/meta/update".
        final String reqUrl = String.format("%s/%s/meta/update", serviceUrl, artifactSetId);
        final HttpPost req = new HttpPost(reqUrl);
        
        final JSONArray jarray = new JSONArray();
        for (FileMetadata m : metas) {
            jarray.put(m.toJSON());
        }
        
        final byte[] content = jarray.toString().getBytes(StandardCharsets.UTF_8);

        // A separate preferred digester guards the request body; it is unrelated to the SHA-256
        // dig used for item hashes.
        final MessageDigest dig = CodestationDigesters.preferred();
        ContentType ct = ContentType.create("application/json", StandardCharsets.UTF_8);
        InputStream in = new HashInjectingInputStream(new ByteArrayInputStream(content), dig);
        req.setHeader("X-Codestation-Digest-Algorithm", dig.getAlgorithm());
        // -1 marks the body length as unknown to HttpClient.
        req.setEntity(new InputStreamEntity(in, -1, ct));

        if (log.isDebugEnabled()) {
            log.debug("Executing: POST " + req.getURI());
        }
        
        final Errors.CallResult result = new Errors.CallResult("POST", reqUrl, req, client.execute(req));
      
        try {
            final StatusLine status = result.res.getStatusLine();
            // Only 204 is success; any other status throws out of commit.
            switch (status.getStatusCode()) {
            case HttpStatus.SC_NO_CONTENT:
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Request succeeded: %s: %03d %s",reqUrl, status.getStatusCode(), status.getReasonPhrase()));
                }
                break;
                
            default:
                throw CodestationClient.errors.defaultArtifactSetErrorSwitch(artifactSetId, result);
            }
        }
        finally {
            // Consumed on every path so the connection is released.
            EntityUtils.consumeQuietly(result.res.getEntity());
        }
    }

    @Override
    public void abort() throws IOException {
        if (aborted || committed) {
            return;
        }
        
        aborted = true;
        metas = null;
    }

    @Override
    public boolean isMetadataOnly() {
        return true;
    }
    
    private void setPerms(FileMetadata meta, UnixPermissions perms) {
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

        if (user != null && user.length() == 0) {
            user = null;
        }
        if (group != null && group.length() == 0) {
            group = null;
        }

        meta.setUnixUser(user);
        meta.setUnixGroup(group);
        meta.setUnixMode(mode);
    }
    
    /**
     * Gets the SHA-256 hash and length of the given data.
     * 
     * @param in The data to hash, or null for no hash and zero length
     * @param close True to close the input on completion
     * 
     * @return The hash value and length
     * @throws IOException On IO error
     */
    private HashResult getHash(InputStream in, boolean close) throws IOException {
        if (in == null) {
            return new HashResult(null, 0);
        }
        try {
            if (dig == null) {
                dig = IO.sha256Digester();
            }
            if (buf == null) {
                buf = new byte[4096];
            }
            // The reset is needed because dig is shared, and it also clears partial state left by
            // an earlier call that threw mid-read.
            dig.reset();
            long len = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                dig.update(buf, 0, n);
                len += n;
            }
            byte[] h = dig.digest();
            return new HashResult(Hex.encodeHexString(h), len);
        }
        finally {
            // addFromLister passes true for the streams it opens; addItem passes false so the
            // caller's stream stays open.
            if (close) {
                in.close();
            }
        }
    }
    
    /**
     * hash is lowercase hex from Hex.encodeHexString, or null when there was no content.
     */
    static class HashResult {
        String hash;
        long length;
        
        HashResult(final String hash, final long length) {
            this.hash = hash;
            this.length = length;
        }
    }
}
