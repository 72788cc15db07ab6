/*
 * Runs one package upload inside an HTTP request. The body is copied to a temp file while its
 * SHA-256 digest is computed, then the file is fingerprinted for format, version, OS and CPU. A
 * name is derived, a database record is created, and the file is stored in Codestation under the
 * record's ID. The request transaction is ended in the constructor and restored in close, and each
 * database step uses its own short transaction, so a committed record stands apart from the
 * request. If storing the file fails, the record is deleted again. Callers must call upload once,
 * then getResponse, then close.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.ds.subsys.deploy.java.JavaPackageName;
import com.torrotix.jpackfp.JavaPackageFingerprint;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.PackageFormat;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;

import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Hex;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Facilitates uploads of Java packages in the context of an HTTP request.
 */
class JavaPackageUploader implements Closeable {

    /**
     * Number of hex characters of the digest kept as the name suffix: 16 of the 64 hex digits of a
     * SHA-256 digest, which is 64 bits.
     */
    private static final int HASH_LEN = 16;

    /**
     * This limit is checked before the hyphen and hash are appended, so a stored name can reach
     * 100 + 1 + 16 = 117 characters.
     */
    private static final int NAME_INPUT_MAX_LEN = 100;

    private static final String PKG_TMP_PREFIX = "jpkg-upload-";

    private static final String PKG_TMP_EXTENSION = ".tmp";

    /**
     * Sentinel compared by identity in upload. Passing this exact stream skips all file, database
     * and Codestation work and yields a fixed OK response.
     */
    final static InputStream TEST_STREAM = new InputStream() {

        @Override
        public int read() {
            return 0;
        }
    };

    private final JavaPackageFactory javaPackageFactory;
    private final CodestationService codestationService;
    private final JavaPackageFingerprinter fingerprinter;
    private final TxManagerReference txman;
    private final FilesWrapper filesWrapper;
    private final JavaPackageResponseFactory responseFactory;

    /**
     * Per-upload state that upload fills in step by step. Each field is valid only after the step
     * that sets it has run.
     */
    private String packageName;
    private InputStream in;
    private JavaPackageFingerprint fingerprint;
    private JavaPackage pkg;
    private Path tempPkgFile;
    private String hash;
    private String fileName;
    private Response response;

    JavaPackageUploader(
            JavaPackageFactory javaPackageFactory,
            CodestationService codestationService,
            JavaPackageFingerprinter fingerprinter,
            TxManagerReference txman,
            FilesWrapper filesWrapper,
            JavaPackageResponseFactory responseFactory,
            String packageName,
            InputStream in) {
        this.javaPackageFactory = Objects.requireNonNull(javaPackageFactory);
        this.codestationService = Objects.requireNonNull(codestationService);
        this.fingerprinter = Objects.requireNonNull(fingerprinter);
        this.txman = Objects.requireNonNull(txman);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.responseFactory = Objects.requireNonNull(responseFactory);
        this.packageName = packageName; // can be null
        this.in = Objects.requireNonNull(in);

        // Not all required operations participate within the HTTP session's transaction.
        // They must achieve ACID properties independently of the session.
        endRequestTransaction();
    }

    public void upload()
    throws IOException, JSONException {
        // Blocks a second upload on the same instance, since response is set only at the end of a
        // run.
        if (response != null) {
            throw new IllegalStateException();
        }

        if (in == TEST_STREAM) {
            createTestResponse();
            return;
        }

        // Order matters here. Both the hash from staging and the fingerprint are needed to build
        // the name, and the name must exist before the record and the file name are created.
        createTempPackageFile();
        stageUploadToPackageFile();
        fingerprintPackageFile();

        preparePackageName();
        preparePackageFileName();

        // The record is committed before the file is stored because the Codestation artifact set
        // is keyed by the new package's ID.
        createPackageRecord();
        addPackageFileToCodestation();
        reloadPackageAfterSizeOnDiskPopulated();
        createSuccessResponse();
    }

    public Response getResponse() {
        if (response == null) {
            throw new IllegalStateException();
        }
        return response;
    }

    @Override
    public void close()
    throws IOException {
        try {
            // tempPkgFile is null when upload never ran, used the test stream, or failed before
            // creating the file.
            if (tempPkgFile != null) {
                filesWrapper.deleteIfExists(tempPkgFile);
            }
        }
        finally {
            // Runs in finally so the request transaction is restored even when deleting the temp
            // file throws.
            restoreRequestTransaction();
        }
    }

    private void createTestResponse() {
        response = responseFactory.createOkResponse("{'TEST':'TEST'}");
    }

    private void endRequestTransaction() {
        txman.forceEnd();
    }

    private void restoreRequestTransaction() {
        txman.forceBegin();
    }

    private void createTempPackageFile()
    throws IOException {
        tempPkgFile = filesWrapper.createTempFile(PKG_TMP_PREFIX, PKG_TMP_EXTENSION);
    }

    private void stageUploadToPackageFile()
    throws IOException {
        MessageDigest digester = IO.sha256Digester();
        try (OutputStream out = filesWrapper.newOutputStream(tempPkgFile);
        DigestOutputStream digestOut = IO.digest(out, digester)) {
            // Copying through the digest stream hashes exactly the bytes written to disk, in a
            // single pass over the input.
            IO.copy(in, digestOut);
        }
        byte[] digest = digester.digest();
        // The digest is hex-encoded in lowercase and then truncated: a 32-byte digest gives 64 hex
        // characters, of which the first 16 are kept.
        hash = new String(Hex.encodeHex(digest, true)).substring(0, HASH_LEN);
    }

    private void fingerprintPackageFile()
    throws IOException {
        fingerprint = fingerprinter.fingerprint(tempPkgFile);
        // An unrecognized file is rejected before any name or record is made. Close still removes
        // the temp file.
        if (!fingerprint.isKnown()) {
            throw responseFactory.createBadRequestException("cannot recognize package", null);
        }
    }

    private void preparePackageName() {
        if (packageName != null) {
            // A name from the caller loses a trailing format extension. For example, if the format
            // lists zip, the name jdk.ZIP becomes jdk.
            packageName = removeExtension(packageName, fingerprint.getPackageFormat());
        }
        else {
            // Without a name from the caller, one is built from the fingerprint as
            // java-<version>-<os>-<cpu>.
            packageName = String.format("java-%s-%s-%s",
                    fingerprint.getVersion().getJavaVersionNumber(),
                    fingerprint.getOs(),
                    fingerprint.getCpu());
        }

        // Validation happens before the hash suffix is added, so the length limit applies only to
        // the base part.
        if (!isSafeName(packageName)) {
            throw responseFactory.createBadRequestException("invalid package name", null);
        }

        // The content-hash suffix makes names differ for different files with the same base name.
        // Identical content under the same base name produces the same full name, which can hit
        // the uniqueness check in createPackageRecord.
        packageName = packageName + '-' + hash;
    }

    private void preparePackageFileName() {
        // The Codestation file name is the suffixed package name plus the format's extension. For
        // example, base jdk with hash h and extension zip gives jdk-h.zip.
        fileName = String.format("%s.%s", packageName, fingerprint.getPackageFormat().getExtension());
    }

    private void createPackageRecord() {
        txman.begin();
        try {
            pkg = javaPackageFactory.create(new JavaPackageName(packageName), fingerprint);
            txman.commit();
        }
        catch (PersistenceException e) {
            // The constraint violation may sit several causes deep, hence the walk down the cause
            // chain. Any other persistence failure propagates unchanged.
            if (isConstraintViolation(e)) {
                throw responseFactory.createBadRequestException("package name not unique", e);
            }
            throw e;
        }
        finally {
            txman.end();
        }
    }

    private void reloadPackageAfterSizeOnDiskPopulated() {
        txman.begin();
        try {
            // The package is fetched again in a fresh transaction so the response reflects state
            // recorded after the file was stored, such as sizeOnDisk. The call to get expects the
            // record to still exist.
            pkg = javaPackageFactory.byId(pkg.getId()).get();
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Compensating delete in its own transaction, used when the file could not be stored after the
     * record was committed.
     */
    private void deletePackageRecordOnFailure(Throwable t) {
        txman.begin();
        try {
            javaPackageFactory.delete(pkg);
            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    private void addPackageFileToCodestation()
    throws IOException {
        // The artifact set takes the package's ID, which ties the stored file to the record.
        ArtifactSetBuilder builder = codestationService.createBuilder(pkg.getId());
        try {
            // The size is read from the temp file so the metadata matches the bytes streamed next.
            FileMetadata meta = new FileMetadata(FileMetadata.Type.FILE, fileName, Files.size(tempPkgFile));
            try (InputStream in = filesWrapper.newInputStream(tempPkgFile)) {
                builder.addItem(meta, in);
            }
            builder.commit();
        }
        catch (Throwable t) {
            // Cannot use try-with-resources for this because deletePackageRecordOnFailure
            // might throw. We want that exception added as suppressed to this one if any occur.
            try {
                // Any failure, checked or unchecked, removes the record so no package is left
                // without its file. If that cleanup also fails, its exception is attached as
                // suppressed rather than replacing the original.
                deletePackageRecordOnFailure(t);
            }
            catch (Throwable e) {
                t.addSuppressed(e);
            }
            throw t;
        }
        finally {
            builder.abort();
        }
    }

    private void createSuccessResponse() {
        response = responseFactory.createOkResponse(pkg);
    }

    private boolean isSafeName(String name) {
        // A name passes only if it meets the JavaPackageName rules and is within the length limit.
        if (!JavaPackageName.isValid(name)) {
            return false;
        }
        return name.length() <= NAME_INPUT_MAX_LEN;
    }

    private boolean isConstraintViolation(PersistenceException e) {
        // Walks the whole cause chain starting with e itself, and returns false once it runs out
        // of causes.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConstraintViolationException) {
                return true;
            }
        }
        return false;
    }

    private String removeExtension(String packageName, PackageFormat fmt) {
        // Matching ignores case and uses a fixed locale, but the result keeps the original casing.
        // The first listed extension that matches wins, and a name with no match is returned
        // unchanged.
        String lower = packageName.toLowerCase(Locale.US);
        for (String ext: fmt.getExtensions()) {
            String dotExt = '.' + ext;
            if (lower.endsWith(dotExt)) {
                return packageName.substring(0, packageName.length() - dotExt.length());
            }
        }
        return packageName;
    }
}
