/*
 * Finds codestation blob files in the product's blob data directory that no ds_cspointer row
 * references, and lists them. Unless dry run is on, it then moves them into the orphans directory
 * with the same relative layout. run() loads the tool settings, the product configuration and
 * database access, then runs its phases in a fixed order on one shared RepoInfo: a metadata scan
 * of version and blob ids, a scan of blob files, a second metadata scan, removal of candidates
 * that scan referenced, the list write and the move. The scans hand batches to a WorkController,
 * and each phase waits for its workers before the next one starts; totals collected in RepoInfo
 * are printed at the end.
 */
package com.torrotix.ds.tools.csorphanscan;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.tools.ProductConfig;
import com.torrotix.ds.tools.utils.db.DatabaseAccess;
import com.torrotix.ds.tools.utils.db.SQLDialect;
import com.torrotix.ds.tools.utils.work.WorkController;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

/**
 * The tool's main class.
 */
public class CSOrphanScanTool {

    /**
     * Any failure, including errors, prints its stack trace and exits with status 1.
     */
    public static void main(String[] args) {
        try {
            new CSOrphanScanTool().run();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Rows are ordered by version_id so pages can continue by key: PAGE_N_SQL returns only rows
     * after the last version id of the previous page.
     */
    private static final String PAGE_1_SQL = "select version_id, blob_id from ds_cspointer order by version_id";
    private static final String PAGE_N_SQL = "select version_id, blob_id from ds_cspointer where version_id > ? order by version_id";

    /**
     * Passed to the dialect's paginate for both the first-page and next-page queries.
     */
    private static final int PAGE_SIZE = 1;

    /*
     * Result set indexes (for readability)
     */
    private static final int VERSION_ID_COL = 1;
    private static final int BLOB_ID_COL = 2;

    private static final int VERSION_ID_PARAM = 1;

    /**
     * Fixed once, when the class is initialized, at five minutes before that moment, and handed to
     * RepoScanner in the blob file phase.
     */
    private static final long NEW_BLOB_EPOCH = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);

    private CSOrphanScanToolConfig toolConfig;
    private ProductConfig productConfig;
    private DatabaseAccess databaseAccess;
    /**
     * Shared by every phase and its workers; a fresh instance is created in run() once the orphan
     * list file is open.
     */
    private RepoInfo repoInfo;

    public void run() throws Exception {
        long t0 = System.nanoTime();

        System.out.println("Config={");
        System.out.printf("  cwd=[%s]%n", System.getProperty("user.dir"));
        System.out.printf("  java=[%s] vendor=[%s] version=[%s]%n",
                System.getProperty("java.home"),
                System.getProperty("java.vendor"),
                System.getProperty("java.runtime.version"));
        // The order matters: the product config needs the product home from the tool config, and
        // database access is built from the product config.
        loadToolConfig();
        loadProductConfig();
        loadDatabaseAccess();
        System.out.println("}");
        System.out.println();

        Path orphanListFile = toolConfig.getOrphanListFile();
        Path orphansDir = productConfig.getCodestationBlobOrphansDirectory();
        boolean dryRun = toolConfig.isDryRun();

        // Checked before the list file is opened or any scan starts, so an S3 installation exits
        // with status 1 without touching any files.
        if (productConfig.isCodestationProviderS3()) {
            System.out.println("S3 is currently not supported by this tool.");
            System.exit(1);
        }

        // openOrphanListFile returns null when no list is configured; try-with-resources skips
        // closing a null resource, so the phases still run.
        try (BufferedWriter orphanList = openOrphanListFile()) {
            repoInfo = new RepoInfo();

            // The metadata scan runs again after the file scan, and updateOrphanList keeps only
            // candidates that the later scan did not reference; the write and the move use that
            // reduced set.
            scanMetaDataBlobIds("Scan metadata blob phase");
            scanBlobFiles();
            rescanMetaDataBlobIds();
            updateOrphanList();
            writeOrphanList(orphanList);
            moveOrphans();
        }

        /*
         * Report statistics
         */
        long versionCount = repoInfo.getVersionCount().longValue();
        int referencedBlobIdCount = repoInfo.getReferencedBlobIds().size();
        long blobCount = repoInfo.getBlobCount().longValue();
        long blobByteCount = repoInfo.getBlobByteCount().longValue();
        long newBlobCount = repoInfo.getNewBlobCount().longValue();
        long newBlobByteCount = repoInfo.getNewBlobByteCount().longValue();
        int orphans = repoInfo.getOrphanedBlobs().size();
        long orphanByteCount = repoInfo.getOrphanedBlobs().values()
                .stream().mapToLong(OrphanInfo::getSize).sum();
        double newBlobPct = 0;
        double orphansPct = 0;
        double newBlobBytePct = 0;
        double orphanBytePct = 0;
        // Percentages stay 0 when a total is zero, which keeps 0/0 from printing NaN; for example
        // 3 orphans among 12 blobs print 25.00%.
        if (blobCount > 0) {
            newBlobPct = 100.0 * newBlobCount / blobCount;
            orphansPct = 100.0 * orphans / blobCount;
        }
        if (blobByteCount > 0) {
            newBlobBytePct = 100.0 * newBlobByteCount / blobByteCount;
            orphanBytePct = 100.0 * orphanByteCount / blobByteCount;
        }

        System.out.println();
        System.out.printf("VERSIONS    : %,d%n", versionCount);
        System.out.printf("REFS        : %,d%n", referencedBlobIdCount);
        System.out.printf("BLOBS       : %,d%n", blobCount);
        System.out.printf("BLOB-BYTES  : %,d%n", blobByteCount);
        System.out.printf("NEW         : %,d (%.2f%%)%n", newBlobCount, newBlobPct);
        System.out.printf("NEW-BYTES   : %,d (%.2f%%)%n", newBlobByteCount, newBlobBytePct);
        System.out.printf("ORPHANS     : %,d (%.2f%%)%n", orphans, orphansPct);
        System.out.printf("ORPHAN-BYTES: %,d (%.2f%%)%n", orphanByteCount, orphanBytePct);
        if (orphanListFile != null) {
            System.out.printf("REPORT      : %s%n", orphanListFile);
        }
        long t1 = System.nanoTime();
        System.out.printf("TIME        : %.2fs%n", nanoDurationToSecs(t1, t0));
        System.out.println();

        if (orphans > 0) {
            if (dryRun) {
                System.out.println("No orphaned blobs relocated (dry run).");
            } else {
                System.out.println("Orphaned blobs relocated: " + orphansDir);
            }
        } else {
            System.out.println("No orphaned blobs found.");
        }
    }

    /**
     * Example: a span of 2_500_000_000 ns gives 2.5 seconds.
     */
    private double nanoDurationToSecs(long t1, long t0) {
        return (t1 - t0)/1_000_000_000.0;
    }

    private void loadToolConfig() {
        toolConfig = new CSOrphanScanToolConfig();
        // An unset list file is printed as empty brackets.
        String listFilePath = "";
        Path listFile = toolConfig.getOrphanListFile();
        if (listFile != null) {
            listFilePath = listFile.toString();
        }
        System.out.printf("  dryrun=%s workers=%d%n",
                toolConfig.isDryRun(),
                toolConfig.getWorkerCount());
        System.out.printf("  listfile=[%s]%n", listFilePath);
        System.out.printf("  producthome=[%s]%n", toolConfig.getProductHome());
    }

    private void loadProductConfig() throws IOException {
        Path productHome = toolConfig.getProductHome();
        ProductConfig productConfig = new ProductConfig(productHome);
        // load() must come before the getters below, which throw IllegalStateException otherwise;
        // a missing conf file fails here with IOException.
        productConfig.load();
        this.productConfig = productConfig;
        System.out.printf("  productvendor=[%s] version=[%s]%n",
                productConfig.getVendor(),
                productConfig.getVersion());
        // Only the URL and user are printed; the password is not.
        System.out.printf("  jdbc=[%s] user=[%s]%n",
                productConfig.getJdbcUrl(),
                productConfig.getJdbcUser());
        System.out.printf("  blobdir=[%s]%n", productConfig.getCodestationBlobDataDirectory());
        System.out.printf("  orphandir=[%s]%n", productConfig.getCodestationBlobOrphansDirectory());
    }

    private void loadDatabaseAccess() throws SQLException {
        databaseAccess = new DatabaseAccess(productConfig);
        databaseAccess.loadDatabaseInfo();
    }

    private void scanMetaDataBlobIds(String phase) throws Exception {
        System.out.printf("%s started...%n", phase);
        long t0 = System.nanoTime();

        WorkController workController = new WorkController(toolConfig.getWorkerCount());
        Path blobDataDir = productConfig.getCodestationBlobDataDirectory();
        SQLDialect dialect = databaseAccess.getSQLDialect();
        // Both statements are prepared once per phase and reused for every page.
        String page1Sql = dialect.paginate(PAGE_1_SQL, PAGE_SIZE);
        String pageNSql = dialect.paginate(PAGE_N_SQL, PAGE_SIZE);
        // This is RepoInfo's shared adder, which rescanMetaDataBlobIds resets between the two
        // passes.
        LongAdder versionCount = repoInfo.getVersionCount();

        try (
            Connection connection = databaseAccess.getConnection();
            PreparedStatement page1 = connection.prepareStatement(page1Sql);
            PreparedStatement pageN = connection.prepareStatement(pageNSql);
        ) {
            /*
             * First iteration runs the page 1 query.
             * Subsequent iterations run the page N query, keyed on the last version id seen.
             */
            UUID lastVersionId = null;
            PreparedStatement stmt = page1;
            do {
                List<UUID> idBatch = new ArrayList<>();

                if (stmt == pageN) {
                    // lastVersionId is non-null here: pageN is only reached after a page that
                    // returned rows, because an empty page ends the loop.
                    pageN.setString(VERSION_ID_PARAM, lastVersionId.toString());
                }

                // Cleared before each query so that an empty page leaves it null and ends the
                // loop; otherwise it ends up holding the last version id of the page in query
                // order.
                lastVersionId = null;
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID versionId = UUIDUtil.fromString(rs.getString(VERSION_ID_COL));
                        UUID blobId = UUIDUtil.fromString(rs.getString(BLOB_ID_COL));
                        versionCount.increment();
                        idBatch.add(blobId);
                        lastVersionId = versionId;
                    }
                }

                if (stmt == page1) {
                    stmt = pageN;
                }

                // Each non-empty page becomes one MetaDataBlobScanner task over that page's blob
                // ids.
                if (!idBatch.isEmpty()) {
                    MetaDataBlobScanner scanner = new MetaDataBlobScanner(blobDataDir, idBatch, repoInfo);
                    workController.submit(scanner);
                }
            } while (lastVersionId != null);

            // Commits before the try-with-resources closes the statements and the connection.
            connection.commit();
        }

        /*
         * Wait for workers to complete
         */
        workController.done();
        workController.awaitCompletion();

        long t1 = System.nanoTime();
        System.out.printf("%s complete: %.2fs%n", phase, nanoDurationToSecs(t1, t0));
    }

    private void rescanMetaDataBlobIds() throws Exception {
        /*
         * Reset state for the next scan, but preserve orphan paths.
         */
        repoInfo.getVersionCount().reset();
        // Orphan candidates from the file scan stay in RepoInfo; only the version count and the
        // referenced ids restart, so afterwards they reflect the second pass.
        repoInfo.getReferencedBlobIds().clear();
        scanMetaDataBlobIds("Rescan metadata blob phase");
    }

    private void updateOrphanList() {
        Set<UUID> referencedBlobIds = repoInfo.getReferencedBlobIds();
        // The removal below deletes entries whose id the rescan referenced, editing RepoInfo's map
        // in place through its key set view.
        Map<UUID, OrphanInfo> orphanedBlobs = repoInfo.getOrphanedBlobs();

        // Remove newly referenced orphan blob ids.
        orphanedBlobs.keySet().removeIf(referencedBlobIds::contains);
    }

    private void scanBlobFiles() throws IOException, InterruptedException, ExecutionException {
        String phase = "Scan blob file phase";
        System.out.printf("%s started...%n", phase);
        long t0 = System.nanoTime();

        WorkController workController = new WorkController(toolConfig.getWorkerCount());
        Path blobDataDir = productConfig.getCodestationBlobDataDirectory();
        // RepoScanner gets the controller, the new-blob epoch and RepoInfo; addBlobIds returns
        // before done() and awaitCompletion() are called.
        RepoScanner scanner = new RepoScanner(blobDataDir, workController, NEW_BLOB_EPOCH, repoInfo);
        scanner.addBlobIds();

        /*
         * Wait for workers to complete
         */
        workController.done();
        workController.awaitCompletion();

        long t1 = System.nanoTime();
        System.out.printf("%s complete: %.2fs%n", phase, nanoDurationToSecs(t1, t0));
    }

    private BufferedWriter openOrphanListFile() throws IOException {
        Path file = toolConfig.getOrphanListFile();
        if (file == null) {
            return null;
        }
        // An existing directory at the list path is refused with status 1 before any scan runs.
        if (Files.isDirectory(file)) {
            System.err.printf("Cannot create orphan list: path is a directory: path=[%s]%n", file);
            System.exit(1);
        }
        Path dir = file.getParent();
        if (dir != null) {
            // Missing parent directories are created; Files.newBufferedWriter then creates the
            // file or truncates an existing one.
            Files.createDirectories(dir);
        }
        return Files.newBufferedWriter(file);
    }

    private void writeOrphanList(BufferedWriter orphanList) throws IOException {
        if (orphanList == null) {
            return;
        }

        String NL = System.getProperty("line.separator");
        // Sorting into natural Path order makes the list deterministic whatever the parallel
        // stream or map iteration order.
        List<Path> orphanPaths = repoInfo.getOrphanedBlobs().values().parallelStream()
                .map(OrphanInfo::getPath)
                .sorted()
                .collect(Collectors.toList());

        for (Path path : orphanPaths) {
            orphanList.write(path.toString());
            // Each path ends with the platform line separator.
            orphanList.write(NL);
        }
        orphanList.flush();
    }

    private void moveOrphans() throws IOException {
        // Dry run, the default, stops here; the list and the statistics are still produced.
        if (toolConfig.isDryRun()) {
            return;
        }

        Path blobDataDir = productConfig.getCodestationBlobDataDirectory();
        Path orphanDir = productConfig.getCodestationBlobOrphansDirectory();
        Set<Path> createdDirectories = new HashSet<>();

        for (OrphanInfo info : repoInfo.getOrphanedBlobs().values()) {
            /*
             * Compute destination path from source and orphan root dir.
             */
            Path srcOrphanFile = info.getPath();
            // Example: blobDataDir/ab/cd/f maps to orphansDir/ab/cd/f, keeping the same
            // subdirectories below each root.
            Path orphanPath = blobDataDir.relativize(srcOrphanFile);
            Path dstOrphanFile = orphanDir.resolve(orphanPath);
            // Files.move without options fails if the destination already exists, which ends the
            // loop with the earlier moves already done.
            Path dstOrphanDir = dstOrphanFile.getParent();

            /*
             * Create destination directory if not done already.
             */
            if (createdDirectories.add(dstOrphanDir)) {
                Files.createDirectories(dstOrphanDir);
            }

            /*
             * Relocate orphan to destination.
             */
            Files.move(srcOrphanFile, dstOrphanFile);
        }
    }

}
