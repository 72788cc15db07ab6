/*
 * Copies codestation blob files from a local repository's blob/data tree into an S3 bucket, and
 * deletes bucket objects whose local files have gone; in verify mode it only reports such
 * differences. main parses alternating flag/value arguments into a map, and the constructor checks
 * the repository and builds the S3 client through the inner factory. migrate first settles
 * deletions using two append-only log files, then submits one task per first-level directory to
 * the executor. Uploads append their blob path to the add log and deletions append to the removed
 * log; both appends are synchronized because tasks run concurrently.
 */
package com.torrotix.ds.util.s3;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.repl.codestation.s3.S3Config;
import com.torrotix.ds.repl.codestation.s3.UCDS3Client;
import com.torrotix.ds.util.file.FileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class S3Migrator {

    private static final Logger log = Logger.getLogger(S3Migrator.class);

    static final String S3MIGRATOR_REMOVED_LOG = "s3migratorRemoved.log";
    static final String S3MIGRATOR_ADD_LOG = "s3migratorAdd.log";
    /**
     * Accepts a two-hex-digit directory, a '/' or '\' separator, then a UUID whose first two hex
     * digits repeat the directory name. For example '3f/3f0a1b2c-0000-1111-2222-333344445555'
     * matches and '3f/4a0a1b2c-…' does not; both separators are allowed because relative paths use
     * the platform separator.
     */
    static final String BLOB_PATH_REGEX = "^([0-9a-fA-F][0-9a-fA-F])[/\\\\]\\1[0-9a-fA-F]{6,6}-[0-9a-fA-F]{4,4}-[0-9a-fA-F]{4,4}-[0-9a-fA-F]{4,4}-[0-9a-fA-F]{12,12}$";
    static final Pattern BLOB_PATH_PATTERN = Pattern.compile(BLOB_PATH_REGEX);

    /**
     * Non-static so it reads the outer instance's connection fields; create must run only after
     * the constructor has assigned them.
     */
    class S3Factory {
        /**
         * Null or empty values are left out, so options not given on the command line are absent
         * from the properties rather than blank.
         */
        private void setProp(Properties props, String key, String value){
            if( value != null && !value.isEmpty() ) {
                props.setProperty(key, value);
            }
        }
        public UCDS3Client create() throws GeneralSecurityException {   
            Properties props = new Properties();
            setProp(props, "codestation.s3.bucket", bucketName);
            setProp(props, "codestation.s3.region", region);
            setProp(props, "codestation.s3.url", url);
            setProp(props, "codestation.s3.signerOverride", s3SignerOverride);
            // Always set, since String.valueOf yields 'true' or 'false' here.
            setProp(props, "codestation.s3.enablePathStyleAccess", String.valueOf(enablePathStyleAccess));
            setProp(props, "codestation.s3.user", user);
            setProp(props, "codestation.s3.password", pass);
            return new UCDS3Client(S3Config.fromProperties(props));
        }
    }

    /**
     * Flag names without the leading '-'; validateCommandArgs rejects any name found in neither
     * set.
     */
    static Set<String> requiredFlags = new HashSet<String>();
    static Set<String> optionalFlags = new HashSet<String>();
    private FileFactory ff;
    private UCDS3Client s3;
    private final String user;
    private final String pass;
    private final String url;
    private final String region;
    private final String s3SignerOverride;
    private final File dataDir;
    private final String bucketName;
    private final boolean enablePathStyleAccess;
    private final boolean verify;

    static { //Create options
        Collections.addAll(optionalFlags, new String[] {"url", "region", "user", "password", "s3signerOverride", "enablePathStyleAccess", "verify"});
        Collections.addAll(requiredFlags, new String[] {"repo", "bucket"});
    }

    private static void printUsage() {
        StringBuffer message = new StringBuffer();
        message.append("Usage: java -jar s3migrator.jar -repo <repositoryLocation> -bucket <bucketName>");
        message.append(" [-url <s3url>] [-region <s3region>] [-user <s3user>] [-password <password>]");
        message.append("[-s3signerOverride <signer>] [-enablePathStyleAccess <true|false(default false)>]");
        message.append(" [-verify <true|false(default false)>]");
        System.err.println(message.toString());
    }

    /**
     * Every optional flag gets a key, null except enablePathStyleAccess and verify, which default
     * to 'false'; required flags get no key, so the missing-option check can detect them.
     */
    static Map<String, String> defaults() {
        Map<String, String> result = new HashMap<String, String>();
        for ( String opt : optionalFlags ) {
            String val = null;
            if( opt.equals("enablePathStyleAccess") ) {
                val = "false";
            }
            if( opt.equals("verify") ) {
                val = "false";
            }
            result.put(opt, val);
        }
        return result;
    }

    /**
     * Reads arguments as strict '-flag value' pairs: a value with no flag before it, an unknown
     * flag, or a flag followed by another '-' token all print usage and throw, so a value may not
     * begin with '-'. A repeated flag keeps its last value. For example '-repo /r -bucket b
     * -verify true' yields repo=/r, bucket=b and verify=true, plus the other optional defaults.
     */
    static Map<String, String> validateCommandArgs(String[] args)
            throws IllegalCommandLineException {
        Map<String, String> result = defaults();
        String flag = null;
        for (String arg: args) {
            if (flag == null && !arg.startsWith("-")) {
                printUsage();
                throw new IllegalCommandLineException("Invalid command line arguments.");
            } else if (flag == null) {
                flag = arg.substring(1);
                if (!requiredFlags.contains(flag) && !optionalFlags.contains(flag)) {
                    printUsage();
                    throw new IllegalCommandLineException("Unknown flag: " + flag);
                }
            } else if (arg.startsWith("-")) {
                printUsage();
                throw new IllegalCommandLineException("Unexpected flag: " + arg);
            } else {
                result.put(flag, arg);
                flag = null;
            }
        }
        if (flag != null) {
            printUsage();
            throw new IllegalCommandLineException("Missing value for flag: " + flag);
        }
        // Counts the required keys present in the map; defaults() adds none, so the count falls
        // short unless both -repo and -bucket were given.
        if (result.keySet().stream().filter(requiredFlags::contains).count() != requiredFlags.size()) {
            printUsage();
            throw new IllegalCommandLineException("Missing required command line options");
        }
        return result;
    }

    static boolean isValidBlobPath(String path) {
        return BLOB_PATH_PATTERN.matcher(path).matches();
    }

    public static void main(String[] args) throws Exception {
        new S3Migrator(validateCommandArgs(args)).migrate();
    }

    private boolean missingSome = false;

    public S3Migrator(Map<String, String> parsedArgs) throws Exception {
        // Default wiring: a work-stealing pool, a real FileFactory and, through the null argument,
        // the inner S3Factory.
        this(parsedArgs, Executors.newWorkStealingPool(), new FileFactory(), null);
    }

    S3Migrator(Map<String, String> parsedArgs, Executor e, FileFactory fileFactory, S3Factory s3Factory) throws Exception {
        this.e = e;
        Objects.requireNonNull(e);
        this.ff = fileFactory;
        Objects.requireNonNull(fileFactory);
        if(s3Factory == null) {
            s3Factory = new S3Factory();
        }
        user = parsedArgs.get("user");
        pass = parsedArgs.get("password");
        url = parsedArgs.get("url");
        region = parsedArgs.get("region");
        s3SignerOverride = parsedArgs.get("s3signerOverride");
        File repo = ff.createFile(parsedArgs.get("repo"));
        bucketName = parsedArgs.get("bucket");
        // parseBoolean treats null, or any text other than 'true' in any case, as false.
        enablePathStyleAccess = Boolean.parseBoolean(parsedArgs.get("enablePathStyleAccess"));
        verify = Boolean.parseBoolean(parsedArgs.get("verify"));
        // The repository must be a directory with a blob/data subdirectory, or construction fails
        // before any S3 client is made.
        if( ! repo.isDirectory() ) {
            throw new Exception(
                    "repo must be set to a valid codestation repository directory. i.e. /opt/ucd/server/appdata/var/repository"
            );
        }
        dataDir = ff.createFile(repo, "blob/data");
        if( ! dataDir.isDirectory() ) {
            throw new Exception(
                    "repo must be set to a valid codestation repository directory. i.e. /opt/ucd/server/appdata/var/repository"
            );
        }
        // Created only here because the factory reads the connection fields assigned above.
        s3 = s3Factory.create();
        added = ff.createFile(S3MIGRATOR_ADD_LOG);
        removed = ff.createFile(S3MIGRATOR_REMOVED_LOG);
    }

    /**
     * Deletions are settled in full before any upload is submitted, so they see only the add log
     * written by earlier runs. Only an ExecutorService is shut down and awaited; with a plain
     * Executor the tasks are submitted and migrate returns without waiting. The verify failure is
     * thrown after the wait, so every missing path has been printed first.
     */
    public void migrate() throws IOException, InterruptedException {
        removeCleanedupBlobs();
        for(File subDir : ff.listFiles(dataDir)) {
            // One task per first-level directory; each task walks only the files directly inside
            // it.
            e.execute(() -> migrateFirstLevelDir(subDir));
        }
        if( e instanceof ExecutorService) {
            ((ExecutorService)e).shutdown();
            ((ExecutorService)e).awaitTermination( 1000, TimeUnit.DAYS);
        }
        if( verify && missingSome ) {
            throw new RuntimeException("Some files located in repo not found in s3");
        }
    }

    private void migrateFirstLevelDir(File dir) {
        for(File file : ff.listFiles(dir) ) {
            migrateFile(file);
        }
    }
    /**
     * Uploads a file only when its path relative to dataDir is a valid blob path and the object is
     * not yet in the bucket, so a rerun skips blobs copied earlier. An IOException from the
     * existence check, the upload or the log append is logged and that file is skipped, leaving
     * other files and tasks unaffected.
     */
    private void migrateFile(File file) {
        try {
            String uploadLocation = ff.relativePath(dataDir, file);
            if( isValidBlobPath(uploadLocation) ) {
                boolean exists = s3.exists(uploadLocation);
                if(!exists) {
                    if( verify ) {
                        missingSome = true;
                        //Yes... this is supposed to be a System.out.println
                        System.out.println("Not found in s3 " + uploadLocation);
                    }
                    else {
                        s3.upload(uploadLocation, file);
                        // Logged only after a successful upload, so the add log lists only paths
                        // that reached the bucket.
                        logAdded(uploadLocation);
                    }
                }
            }
            else {
                //Skip files that don't look like they belong to a blob
                log.info("Skipping invalid blob path:" + uploadLocation);
            }
        }
        catch( IOException e1 ) {
            log.error("Error uploading file " + file.getAbsolutePath(),e1);
        }
    }

    Executor e;
    private File added;
    private File removed;

    /**
     * Loads the set of blob ids already deleted, then walks every path in the add log; lines that
     * are not valid blob paths are dropped by getBlobId. A missing log file means an empty removed
     * set or nothing to walk.
     */
    private void removeCleanedupBlobs() throws IOException {
        Set<UUID> removedIds = loadUUIDsFromFile(removed);
        if( added.isFile() ) {
            try ( InputStream is = ff.createFileInputStream(added);
                    InputStreamReader isr = ff.createInputStreamReader(is, StandardCharsets.UTF_8);
                    BufferedReader reader = ff.createBufferedReader(isr); ) {
                reader.lines()
                    .map(this::getBlobId)
                    .filter(Objects::nonNull)
                    .forEach(blobId -> removeIfNecessary(blobId, removedIds));
            }
        }
    }

    /**
     * An object is removed only if no earlier run removed it and its local file under dataDir no
     * longer exists; in verify mode the path is printed and missingSome is set instead. A failed
     * removal is logged and not recorded, so a later run tries it again.
     */
    private void removeIfNecessary(UUID blobId, Set<UUID> removedIds) {
        if( ! removedIds.contains(blobId) ) {
            String path = getPath(blobId);
            File local = ff.createFile(dataDir, path);
            if( ! local.exists() ) {
                try {
                    if(verify) {
                        missingSome = true;
                        //Yes... this is supposed to be a System.out.println
                        System.out.println("In s3 and not on fs " + path);
                    }
                    else {
                        s3.remove(path);
                        logRemoved(path);
                    }
                }
                catch(IOException e1) {
                    log.error("Error removing object: " + path, e1);
                }
            }
        }
    }

    private Set<UUID> loadUUIDsFromFile(File f) throws IOException {
        if( f.isFile() ) {
            try ( InputStream is = ff.createFileInputStream(f);
                    InputStreamReader isr = ff.createInputStreamReader(is, StandardCharsets.UTF_8);
                    BufferedReader reader = ff.createBufferedReader(isr); ) {
                return reader.lines()
                    .map(this::getBlobId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            }
        }
        return Collections.emptySet();
    }

    /**
     * Returns null for paths that fail the blob pattern, which both stream callers filter out.
     */
    private UUID getBlobId(String path) {
        if( isValidBlobPath(path) ) {
            // skip the two-character directory prefix and its separator
            return UUIDUtil.fromString(path.substring("aa/".length()));
        }
        else {
            log.info("Skipping unexpected path: " + path);
            return null;
        }
    }

    private String getPath(UUID blobId) {
        String id = blobId.toString();
        // Inverse of getBlobId, always with '/' as separator: a UUID starting '3f0a…' maps to
        // '3f/3f0a…', which satisfies BLOB_PATH_PATTERN.
        return String.format("%s/%s", id.substring(0, 2), id);
    }

    /**
     * Synchronized because concurrent upload tasks append to the same file; the file is reopened
     * in append mode for each line.
     */
    private synchronized void logAdded(String path) throws IOException {
        try (OutputStream os = ff.createFileOutputStream(added, true);
                PrintWriter writer = ff.createPrintWriter(os, StandardCharsets.UTF_8); ) {
            writer.println(path);
        }
    }

    private synchronized void logRemoved(String path) throws IOException {
        try (OutputStream os = ff.createFileOutputStream(removed, true);
                PrintWriter writer = ff.createPrintWriter(os, StandardCharsets.UTF_8); ) {
            writer.println(path);
        }
    }
}
