/*
 * Runs S3Migrator as a child Java process against an S3Proxy endpoint backed by a jclouds
 * transient blob store. The proxy is started fresh before each test and stopped after it. Each
 * blob is a file under repository/blob/data, named by a UUID inside a folder named by its first
 * two characters. The tests check three things: a migration uploads blobs keyed by those relative
 * paths; -verify true reports differences with exit code 1 and changes nothing; a later migration
 * deletes objects whose file is gone and logs them. The tests inspect the bucket through the same
 * BlobStoreContext the proxy serves.
 */
package com.torrotix.ds.util.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S3Migrator's main, run as a process of the build output, against S3Proxy (in-memory store) on loopback. */
class S3MigratorIT {
    /**
     * Bucket created in the transient store before the proxy starts.
     */
    private static final String BUCKET = "s3migrator-it";

    @TempDir
    Path dir;
    private BlobStoreContext context;
    private S3Proxy proxy;

    @BeforeEach
    void startS3() throws Exception {
        context = ContextBuilder.newBuilder("transient").credentials("it-access", "it-secret")
            .build(BlobStoreContext.class);
        context.getBlobStore().createContainerInLocation(null, BUCKET);
        // Port 0 lets the proxy pick a free port, read back with getPort when the command is
        // built; the credentials must match those passed to the migrator.
        proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "it-access", "it-secret").build();
        proxy.start();
        // Polls up to 100 times at 50 ms, about 5 seconds, for STARTED; if it never arrives the
        // loop just ends and the test goes on.
        for (int i = 0; i < 100 && !"STARTED".equals(proxy.getState()); i++) {
            Thread.sleep(50);
        }
    }

    @AfterEach
    void stopS3() throws Exception {
        proxy.stop();
        context.close();
    }

    @Test
    void uploadsBlobsVerifiesAndRemovesObjectsWhoseFileIsGone() throws Exception {
        Path data = dir.resolve("repository/blob/data");
        String a = blob(data), b = blob(data);
        // A file that is not named as a blob, placed in a blob folder; the expected object set
        // holds only a and b, so the migrator skips it.
        Files.writeString(data.resolve(a.substring(0, 2)).resolve("not-a-blob.txt"), "x");

        Run r = migrate();
        assertEquals(0, r.exit, r.out);
        assertEquals(new TreeSet<>(List.of(a, b)), objects());
        assertEquals("blob " + a, new String(context.getBlobStore().getBlob(BUCKET, a).getPayload().openStream()
            .readAllBytes(), StandardCharsets.UTF_8));

        // Deleting b's file and adding c makes disk and bucket differ both ways, which the verify
        // run must report.
        Files.delete(data.resolve(b));
        String c = blob(data);
        r = migrate("-verify", "true");
        assertEquals(1, r.exit, r.out);
        assertTrue(r.out.contains("In s3 and not on fs " + b), r.out);
        assertTrue(r.out.contains("Not found in s3 " + c), r.out);
        assertEquals(new TreeSet<>(List.of(a, b)), objects(), "verify changes nothing");

        // A normal run now uploads c and deletes b, and writes the removed key to
        // s3migratorRemoved.log in the child's working directory, dir.
        r = migrate();
        assertEquals(0, r.exit, r.out);
        assertEquals(new TreeSet<>(List.of(a, c)), objects());
        assertEquals(List.of(b), Files.readAllLines(dir.resolve("s3migratorRemoved.log")));
    }

    @Test
    void flagWithoutValueIsRefusedAndChangesNothing() throws Exception {
        blob(dir.resolve("repository/blob/data"));

        // -verify as the last argument has no value, so the run is refused with exit code 1 before
        // anything is uploaded.
        Run r = migrate("-verify");
        assertEquals(1, r.exit, r.out);
        assertTrue(r.out.contains("Missing value for flag: verify"), r.out);
        assertEquals(Set.of(), objects());
    }

    private record Run(int exit, String out) {
    }

    private Run migrate(String... extra) throws Exception {
        // The child uses the running JVM's java binary and a classpath of target/classes plus the
        // text of target/classpath.txt; reading that file throws if the build has not written it.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", Path.of("target/classes").toAbsolutePath() + ":" + Files.readString(Path.of("target/classpath.txt")).trim(),
            S3Migrator.class.getName(), "-repo", dir.resolve("repository").toString(), "-bucket", BUCKET,
            "-url", "http://127.0.0.1:" + proxy.getPort(), "-user", "it-access",
            "-password", "it-secret", "-enablePathStyleAccess", "true"));
        cmd.addAll(List.of(extra));
        // Stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // stall on a full pipe; the wait is then capped at 120 seconds.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
        return new Run(p.exitValue(), out);
    }

    private Set<String> objects() {
        Set<String> names = new TreeSet<>();
        BlobStore store = context.getBlobStore();
        // Lists recursively so keys containing '/' come back by full name; the TreeSet sorts them
        // for comparison.
        for (StorageMetadata m : store.list(BUCKET, org.jclouds.blobstore.options.ListContainerOptions.Builder.recursive())) {
            names.add(m.getName());
        }
        return names;
    }

    /**
     * Writes a blob at data/xx/uuid, where xx is the UUID's first two characters, with content
     * "blob " plus that path, and returns the path, which is also its expected object key.
     */
    private static String blob(Path data) throws Exception {
        String id = UUID.randomUUID().toString();
        String path = id.substring(0, 2) + "/" + id;
        Files.createDirectories(data.resolve(path).getParent());
        Files.writeString(data.resolve(path), "blob " + path);
        return path;
    }
}
