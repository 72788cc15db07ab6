/*
 * Implements the blob store on S3, keying each blob by its UUID under a two-character prefix
 * folder. Writes spool the input to a temporary file under the store directory and then upload it.
 * Reads return the object content, optionally limited to a byte range, together with its content
 * range and full length. S3 errors on reads, metadata and removal are logged at debug level and
 * become null or no-op results, which callers see as a missing blob. Operations that apply only to
 * a local store throw UnsupportedOperationException.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.BlobMetadata;
import com.ibm.uclab.csrepl.blobstore.BlobSource;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.http.range.ByteContentRange;
import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.ibm.uclab.csrepl.rest.Errors;
import com.torrotix.commons.util.UUIDUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class BlobStoreS3 implements BlobStore {
    private static final Logger log = Logger.getLogger(BlobStoreS3.class);

    private static final Errors errors = new Errors(log);

    /**
     * Length of the two-character folder plus the slash that getPath adds; getId strips it to
     * recover the UUID.
     */
    private static final int BLOB_ID_KEY_PREFIX_LENGTH = 3;

    private final UCDS3Client s3Client;
    private final File tempDir;

    public BlobStoreS3(File dir, S3Config config) throws GeneralSecurityException {
        this.s3Client = new UCDS3Client(config);
        // Temporary upload files live in a temp folder under the given directory, created up
        // front.
        this.tempDir = new File(dir, "temp").getAbsoluteFile();
        this.tempDir.mkdirs();
    }

    @Override
    public UUID addBlob(InputStream in) throws IOException {
        UUID id = UUID.randomUUID();
        // The temp file is named after the new blob id, so each upload gets its own file.
        File temp = new File(tempDir, id.toString().toLowerCase(Locale.US));

        if (temp.exists()) {
            throw new IOException("temp file already exists: " + temp.getAbsolutePath());
        }

        try {
            temp.getParentFile().mkdirs();
            FileUtils.copyInputStreamToFile(in, temp);
            s3Client.upload(getPath(id), temp);
            return id;
        } finally {
            // The temp file is removed whether the upload succeeds or throws.
            temp.delete();
        }
    }

    @Override
    public UUID addBlob(BlobInputSource in) throws IOException {
        return addBlob(in.getInputStream());
    }

    @Override
    public InputStream openBlob(UUID id) {
        OpenBlobResponse response = openBlob(id, null);
        InputStream blob = null;

        if (response != null)
            blob = response.getContent();

        return blob;
    }

    @Override
    public OpenBlobResponse openBlob(UUID id, ByteRange range) {
        // Suffix ranges, which ask for the last N bytes, are refused before any S3 call.
        if (range != null && range.isLastRange()) {
            throw errors.notImplemented("`-end` type byterange headers not implemented with S3 codestation");
        }

        OpenBlobResponse ret = null;
        try {
            S3Object obj = s3Client.get(getPath(id), range);
            if (range != null) {
                // S3 only returns requested range
                Long[] returnedRange = obj.getObjectMetadata().getContentRange();
                // The content range is built from the start and end that S3 reports, with the
                // object's full size as the entity length; reading 100..119 of a 500-byte object
                // gives bytes 100-119 of 500.
                ByteContentRange contentRange = ByteContentRange.forKnownLengthEntity(ByteRange.fromTo(returnedRange[0], returnedRange[1]), obj.getObjectMetadata().getInstanceLength());
                ret = new OpenBlobResponse(obj.getObjectContent(), contentRange, obj.getObjectMetadata().getInstanceLength());
            } else {
                ret = new OpenBlobResponse(obj.getObjectContent(), null, obj.getObjectMetadata().getInstanceLength());
            }
        } catch (AmazonS3Exception e) {
            // TODO - may want to check status code and keep throwing 500's, see 404s as
            // not found, ...
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        // Null when S3 threw.
        return ret;
    }

    @Override
    public BlobMetadata getBlobMeta(UUID id) {
        BlobMetadata ret = null;
        try {
            ObjectMetadata res = s3Client.getMetadata(getPath(id));
            // Uses S3's last-modified time in milliseconds and its content length.
            ret = new BlobMetadata(id, res.getLastModified().getTime(), res.getContentLength());
        } catch (AmazonS3Exception e) {
            // TODO - may want to check status code and keep throwing 500's, see 404s as
            // not found, ...
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        return ret;
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() {
        Set<BlobMetadata> result = new HashSet<>();
        ListObjectsV2Result listing = null;
        do {
            listing = s3Client.getAllMetadata(listing == null ? null : listing.getNextContinuationToken());
            // Each listed key is mapped back to its UUID by getId, together with its last-modified
            // time and size.
            result.addAll(listing.getObjectSummaries().stream()
                    .map(objMd -> new BlobMetadata(getId(objMd.getKey()), objMd.getLastModified().getTime(), objMd.getSize())).collect(Collectors.toSet()));
        } while (listing.isTruncated());
        return result;
    }

    @Override
    public boolean hasBlob(UUID id) {
        return s3Client.exists(getPath(id));
    }

    @Override
    public boolean startReplication(UUID id, BlobSource source) {
        // this is only meaningful for a local BlobStore
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean replicate(UUID id, BlobSource source) {
        // this is only meaningful for a local BlobStore
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeBlob(UUID id) {
        try {
            s3Client.remove(getPath(id));
        } catch (AmazonS3Exception e) {
            // TODO - may want to check status code and keep throwing 500's, see 404s as
            // not found, ...
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean pruneBlob(UUID id, long expectedLastAccessed) throws IOException {
        // this is only meaningful for a local BlobStore
        throw new UnsupportedOperationException();
    }

    @Override
    public long estimateDiskUsage(UUID id) throws IOException {
        BlobMetadata meta = getBlobMeta(id);
        if (meta == null) {
            // -1 signals that the blob's metadata could not be read.
            return -1;
        }

        return meta.getLength();
    }

    @Override
    public void start() {}

    @Override
    public void stop() {}

    private String getPath(UUID uuid) {
        String id = uuid.toString();
        // For an id such as 1a2b3c4d-..., the key is 1a/1a2b3c4d-....
        return String.format("%s/%s", id.substring(0, 2), id);
    }

    private UUID getId(String path) {
        return UUIDUtil.fromString(path.substring(BLOB_ID_KEY_PREFIX_LENGTH));
    }
}
