/*
 * Uploads an artifact set's file content while it is being added, as one streamed multipart POST.
 * Each add call passes content and metadata to reader, whose output runs through in and then
 * hashIn, and hashIn is the request body. The background thread in run sends that body and is
 * started by the first add or by commit. Failures on that thread are stored in uploaderError and
 * rethrown as IOException by the next add, commit or checkForUploaderError. commit closes the
 * reader to end the body and waits for the response; abort stops the stream and waits for the
 * thread.
 */
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.FileMetadata.Type;
import com.ibm.uclab.csrepl.exceptions.Errors;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Implementation for {@link ArtifactSetBuilder} when uploading data.
 */
class ArtifactSetBuilderClientData implements ArtifactSetBuilder, Runnable {
    private static final Logger log = Logger.getLogger(ArtifactSetBuilderClientData.class);

    private final UUID artifactSetId;

    private final HttpClientWrapper client;

    private final String serviceUrl;

    private final ArtifactSetReaderImpl reader;

    private final ArtifactSetReaderInputStream in;

    private final HashInjectingInputStream hashIn;

    /**
     * Once aborted or committed is set, adds throw "Closed" and further commit or abort calls
     * return without doing anything.
     */
    private boolean aborted;

    private boolean committed;

    /**
     * Null until initStream first runs; abort relies on that to skip the join when no upload was
     * ever started.
     */
    private Thread uploader;

    /**
     * Volatile because the uploader thread writes it and caller threads read it in
     * checkForUploaderError.
     */
    private volatile Throwable uploaderError;

    /**
     * Creates an instance
     * 
     * @param setId The ID of the artifact set
     * @param client The HttpClient to use
     * @param serviceUrl The base URL of the Codestation service
     */
    ArtifactSetBuilderClientData(final UUID setId, final HttpClientWrapper client, final String serviceUrl) {
        this.artifactSetId = setId;
        this.client = client;
        this.serviceUrl = serviceUrl;
        // Order of construction matters: the reader feeds in, and in is wrapped by hashIn, which
        // run sends as the request body.
        this.reader = new ArtifactSetReaderImpl(this);
        this.in = new ArtifactSetReaderInputStream(reader);
        this.hashIn = new HashInjectingInputStream(in, CodestationDigesters.preferred());
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        if (committed || aborted) {
            throw new IOException("Closed");
        }
        else {
            // Starts the uploader before the first item so the POST can consume data as it is
            // produced.
            initStream();
        }
        FileMetadata meta;
        
        for (TypedFile f : lister.list()) {
            // Checked before each file so a failed upload stops the listing instead of feeding a
            // stream nobody reads.
            checkForUploaderError();
            final File file = f.translate(lister.base());
            // A file that disappears between listing and opening raises FileNotFoundException and
            // is skipped by the catch below.
            try {
                final InputStream data;
                final Type type;
                
                switch (f.type()) {
                case DIRECTORY:
                    type = Type.DIRECTORY;
                    data = null;
                    break;
                    
                case REGULAR:
                    type = Type.FILE;
                    data = new FileInputStream(file);
                    break;

                case SYMLINK:
                    type = Type.SYMLINK;
                    // A symlink's content is its link target encoded as UTF-8, not the target
                    // file's data.
                    data = new ByteArrayInputStream(f.linkPath().getBytes(StandardCharsets.UTF_8));
                    break;

                default:
                    throw new RuntimeException("Missing case: " + f.type());
                }

                try {
                    // Length is passed as 0 here; the content itself travels through reader.add.
                    meta = new FileMetadata(type, f.path(), 0);
                    meta.setLastModified(file .lastModified());
                    setPerms(meta, f.permissionView(UnixPermissions.class));
                    reader.add(data, meta);
                }
                finally {
                    // Directories have no stream to close; a file stream is closed even when
                    // reader.add throws.
                    if (data != null) {
                        data.close();
                    }
                }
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
        else {
            initStream();
        }

        // The copy is what gets queued, not the caller's object.
        meta = meta.copy();
        
        // Directories must have no content and symlinks must have content (the target); regular
        // files are accepted either way.
        if (meta.getType() == Type.DIRECTORY && content != null) {
            throw new IllegalArgumentException("Directory type cannot accept content");
        }
        else if (meta.getType() == Type.SYMLINK && content == null) {
            throw new NullPointerException("Symlink type must have link target as content");
        }

        checkForUploaderError();
        reader.add(content, meta);
    }

    @Override
    public void commit() throws IOException {
        if (aborted || committed) {
            return;
        }
        
        committed = true;
        // Ensures the uploader exists even when nothing was added, so an empty set is still
        // posted, and rethrows any error it has already recorded.
        initStream();
        // Closing the reader ends the multipart body, which lets the POST complete; the join then
        // waits for the response.
        reader.close();
        try {
            uploader.join();
        }
        catch (InterruptedException e) {
            // If interrupted while waiting, the interrupt flag is restored, the builder is marked
            // aborted instead of committed, and the stream is aborted.
            Thread.currentThread().interrupt();
            if (log.isDebugEnabled()) {
                log.debug("Interrupted", e);
            }
            aborted = true;
            committed = false;
            hashIn.abort();
        }
        
        // Turns any upload failure, including a non-204 response, into an IOException for the
        // caller.
        checkForUploaderError();
    }

    @Override
    public void abort() throws IOException {
        if (aborted || committed) {
            return;
        }
        
        aborted = true;
        // The stream is aborted before the reader is closed; the interrupt flag is restored below,
        // but abort still returns normally.
        hashIn.abort();
        reader.close();
        if (uploader != null) {
            try {
                uploader.join();
            }
            catch (InterruptedException swallow) {
                Thread.currentThread().interrupt();
                if (log.isDebugEnabled()) {
                    log.debug("Interrupted", swallow);
                }
            }
        }
    }

    @Override
    public boolean isMetadataOnly() {
        return false;
    }
    
    @Override
    public void run() {
        try {
            // For serviceUrl S and artifact set X, the request goes to "S/X/update".
            final String reqUrl = String.format("%s/%s/update", serviceUrl, artifactSetId);
            final HttpPost req = new HttpPost(reqUrl);
            // The boundary comes from in, so the Content-Type matches the multipart framing that
            // stream writes; -1 marks the body length as unknown.
            ContentType ct = ContentType.parse("multipart/mixed; boundary=\"" + in.getBoundary() + "\"");
            req.setHeader("X-Codestation-Digest-Algorithm", hashIn.getAlgorithm());
            req.setEntity(new InputStreamEntity(hashIn, -1, ct));

            // Add the request to the thread name so it shows up in log4j logs.
            final String name = Thread.currentThread().getName();
            Thread.currentThread().setName(name + ": POST " + reqUrl);

            if (log.isDebugEnabled()) {
                log.debug("Executing: POST " + req.getURI());
            }
            
            // execute reads the body from hashIn, so this blocks until the reader is closed by
            // commit or abort, or until the stream fails.
            final Errors.CallResult result = new Errors.CallResult("POST", reqUrl, req, client.execute(req));

            try {
                final StatusLine status = result.res.getStatusLine();
                // Only 204 counts as success; any other status becomes an exception, which the
                // catch below records.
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
                // The response entity is consumed on every path so the connection is released.
                EntityUtils.consumeQuietly(result.res.getEntity());
            }
        }
        catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception in uploader: " + e.getMessage(), e);
            }
            // Any Throwable aborts the stream, and the finally records it in uploaderError even if
            // that abort itself throws.
            try {
                hashIn.abort();
            }
            catch (Throwable swallow) {
                if (log.isDebugEnabled()) {
                    log.debug("Swallowing: " + swallow, swallow);
                }
            }
            finally {
                uploaderError = e;
            }
        }
        finally {
            if (log.isDebugEnabled()) {
                log.debug("Uploader terminating");
            }
        }
    }
    
    /**
     * Leaves uploaderError set, so every later call fails the same way.
     */
    void checkForUploaderError() throws IOException {
        Throwable ue = uploaderError;
        if (ue != null) {
            throw new IOException(ue.getMessage(), ue);
        }
    }
    
    /**
     * Starts the uploader only once; it is a daemon, so it does not keep the JVM running.
     */
    private void initStream() throws IOException {
        if (uploader == null) {
            uploader = new Thread(this);
            uploader.setDaemon(true);
            uploader.setName("Uploader[" + artifactSetId + "]");
            uploader.start();
        }

        checkForUploaderError();
    }
    
    /**
     * Null permissions leave the metadata untouched; an empty user or group becomes null, and the
     * mode is always copied.
     */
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
}
