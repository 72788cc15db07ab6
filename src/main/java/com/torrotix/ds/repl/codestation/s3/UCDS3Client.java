/*
 * Thin wrapper that sends every object operation to one bucket taken from the config, using the
 * low-level client for reads, deletes and listing and the transfer manager for uploads. Each
 * method makes a single blocking call and returns the SDK result unchanged, so S3 errors reach the
 * caller as SDK exceptions.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.model.UploadResult;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class UCDS3Client {

    private final AmazonS3    s3Client;
    private final String      bucket;
    private final TransferManager tm;

    public UCDS3Client(S3Config config) throws GeneralSecurityException {
        this.s3Client = config.getClient();
        this.bucket = config.getBucket();
        this.tm = config.getTransferManager();
    }

    /**
     * Blocks until the transfer manager finishes and returns the key S3 reports. If the thread is
     * interrupted, the interrupt flag is restored and the interruption is rethrown as an
     * IOException.
     */
    public String upload(final String path, File object) throws IOException {
        Upload upload = tm.upload(new PutObjectRequest(bucket, path, object));
        UploadResult result;
        try {
            result = upload.waitForUploadResult();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Upload thread was interrupted", e);
        }
        return result.getKey();
    }

    public boolean exists(final String path) {
        return s3Client.doesObjectExist(bucket, path);
    }

    public void remove(final String path) {
        s3Client.deleteObject(bucket, path);
    }

    /**
     * A null range fetches the whole object. An open-ended range such as "100-" uses the
     * one-argument setRange, meaning from byte 100 to the end. Otherwise both bounds are passed,
     * and S3 treats them as inclusive, so 0-99 returns 100 bytes.
     */
    public S3Object get(final String path, final ByteRange range) {
        GetObjectRequest req = new GetObjectRequest(bucket, path);
        if (range != null) {
            if (range.isFromToEndRange()) {
                req.setRange(range.getLeft());
            } else {
                req.setRange(range.getLeft(), range.getRight());
            }
        }
        return s3Client.getObject(req);
    }

    public ObjectMetadata getMetadata(final String path) {
        GetObjectMetadataRequest req = new GetObjectMetadataRequest(bucket, path);
        return s3Client.getObjectMetadata(req);
    }

    /**
     * Issues one list request, so the result holds a single page of keys, in the form S3 returns
     * it for the bucket: the first page for a null token, else the page the token continues to.
     */
    public ListObjectsV2Result getAllMetadata(final String continuationToken) {
        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucket).withContinuationToken(continuationToken);
        return s3Client.listObjectsV2(req);
    }

}
