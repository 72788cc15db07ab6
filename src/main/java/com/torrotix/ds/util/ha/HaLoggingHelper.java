/*
 * Builds streamed zip downloads of server log files for a REST response. With HA logging enabled,
 * the logs come from one subfolder per server under the HA log root, each folder named by server
 * id; otherwise they come from the local log directory. Each log prefix, deployserver.out and
 * cleanup.out, becomes one zip entry into which every file whose name starts with that prefix is
 * concatenated, in the order FilesWithPrefixInReverseOrderComparator gives. The HA choice is made
 * when the StreamingOutput is created, while the directories are looked up only when the response
 * is written.
 */
package com.torrotix.ds.util.ha;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.container.tomcat.ServerLoggingInfo;
import com.torrotix.container.tomcat.ServerLoggingInfoLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.FilesWithPrefixInReverseOrderComparator;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class HaLoggingHelper {

    private static final String CLEANUP_FILE_NAME = "cleanup.out";
    private static final String LOG_FILE_NAME = "deployserver.out";
    private final FileFactory fileFactory;

    private final ServerLoggingInfo serverLoggingInfo;

    public static class HaLoggingHelperFactory {

        private final FileFactory fileFactory;
        private final ServerLoggingInfo serverLoggingInfo;

        /**
         * Resolves both collaborators from global lookups; the package-private constructor takes
         * them directly, and both reject null with NullPointerException.
         */
        public HaLoggingHelperFactory() {
            this(FactoryLookup.getFileFactory(), ServerLoggingInfoLookup.INSTANCE.get());
        }

        HaLoggingHelperFactory(FileFactory fileFactory, ServerLoggingInfo serverLoggingInfo) {
            this.fileFactory = Objects.requireNonNull(fileFactory);
            this.serverLoggingInfo = Objects.requireNonNull(serverLoggingInfo);
        }

        /**
         * Each call creates a new helper that shares this factory's FileFactory and
         * ServerLoggingInfo.
         */
        public HaLoggingHelper createHaLoggingHelper() {
            return new HaLoggingHelper(serverLoggingInfo.getServerId(), fileFactory, serverLoggingInfo);
        }

    }

    HaLoggingHelper(ServerId serverId, FileFactory fileFactory) {
        this(serverId, fileFactory, ServerLoggingInfoLookup.INSTANCE.get());
    }

    HaLoggingHelper(ServerId serverId, FileFactory fileFactory, ServerLoggingInfo serverLoggingInfo) {
        this.fileFactory = Objects.requireNonNull(fileFactory);
        this.serverLoggingInfo = Objects.requireNonNull(serverLoggingInfo);
    }

    public boolean isHaLoggingEnabled() {

        return serverLoggingInfo.isHaLoggingEnabled();

    }



    /**
     * Returns a method reference, so nothing is read or zipped until the JAX-RS runtime calls
     * write with the response stream.
     */
    public StreamingOutput createAllServerLogsStreamingOutput() {


        if (isHaLoggingEnabled()) {
            return this::zipAllServerLogFiles;
        }
        else {
            return this::zipSingleServerLogFiles;
        }
    }

    /**
     * When HA logging is off, serverId is ignored and the local server's logs are returned.
     */
    public StreamingOutput createServerLogsStreamingOutput(ServerId serverId) {


        if (isHaLoggingEnabled()) {
            return out -> zipServerLogFiles(serverId, out);
        }
        else {
            return this::zipSingleServerLogFiles;
        }
    }

    void zipAllServerLogFiles(OutputStream output) throws IOException {
        // need to wrap in a try-with-resources block so that the OutputStream properly closes itself
        try (ZipArchiveOutputStream zipOutput = fileFactory.createZipArchiveOutputStream(output)) {
            addAllServerLogFilesToZip(zipOutput);
        }
    }

    void zipServerLogFiles(ServerId serverId, OutputStream output) throws IOException {
        try (ZipArchiveOutputStream zipOutput = fileFactory.createZipArchiveOutputStream(output)) {
            addServerLogsToZip(serverId, zipOutput);
        }
    }

    /**
     * A null local directory returns before any zip stream is created, so the response body is
     * empty rather than an empty archive.
     */
    void zipSingleServerLogFiles(OutputStream output) throws IOException {
        Path localLogDirectory = serverLoggingInfo.getLocalLogDirectory();

        if (localLogDirectory == null)  {
            return;
        }
        String logFilePath = localLogDirectory.toString();
        // need to wrap in a try-with-resources block so that the OutputStream properly closes itself
        try (ZipArchiveOutputStream zipOutput = fileFactory.createZipArchiveOutputStream(output)) {
            // The folder and the common root are the same path, so the entry names are the bare
            // prefixes, such as deployserver.out.
            addLogFilesToZip(logFilePath, LOG_FILE_NAME, logFilePath, zipOutput);
            addLogFilesToZip(logFilePath, CLEANUP_FILE_NAME, logFilePath, zipOutput);
            zipOutput.finish();
        }
    }

    /**
     * Every child of the HA root, file or folder, is turned into a server id, and
     * addServerLogsToZip skips those that are not directories. A null root or a failed listing
     * adds nothing and leaves an empty archive.
     */
    public void addAllServerLogFilesToZip(ZipArchiveOutputStream output) throws IOException {
        Path haLogRootDirectory = serverLoggingInfo.getHaLogRootDirectory();
        if (haLogRootDirectory == null) {
            return;
        }
        File[] allServerLogFolders = fileFactory.listFiles(haLogRootDirectory.toFile());
        if (allServerLogFolders != null) {
            for (File serverLogFolder : allServerLogFolders) {
                ServerId serverId = new ServerId(serverLogFolder.getName());
                addServerLogsToZip(serverId, output);
            }
        }
    }

    private void addServerLogsToZip(ServerId serverId, ZipArchiveOutputStream zipOutput) throws IOException {
        // The root is looked up again here because zipServerLogFiles calls this method directly.
        Path haLogRootDirectory = serverLoggingInfo.getHaLogRootDirectory();
        if (haLogRootDirectory == null) {
            return;
        }
        File haLogRootFolder = haLogRootDirectory.toFile();

        // serverId.toString() must match a folder name; an unknown id simply adds no entries.
        File serverLogFolder = fileFactory.createFile(haLogRootFolder, serverId.toString());
        if (serverLogFolder.isDirectory()) {
            // Using the HA root as the common root puts the server folder in front of each entry
            // name, for example srv1/deployserver.out.
            addLogFilesToZip(serverLogFolder.getAbsolutePath(), LOG_FILE_NAME, haLogRootFolder.getAbsolutePath(), zipOutput);
            addLogFilesToZip(serverLogFolder.getAbsolutePath(), CLEANUP_FILE_NAME, haLogRootFolder.getAbsolutePath(), zipOutput);
        }
    }

    private void addLogFilesToZip(String path, String prefix, String commonRootPath, ZipArchiveOutputStream zipOutput) throws IOException {
        File folder = new File(path);

        Path commonRoot = new File(commonRootPath).toPath();
        Path combinedPath = new File(folder, prefix).toPath();

        // For path /logs/ha/srv1, prefix cleanup.out and common root /logs/ha, the entry name is
        // srv1/cleanup.out.
        String entryName = commonRoot.relativize(combinedPath).toString();
        List<File> files = fileFactory.listFilesWithPrefix(path, prefix);

        // Sorting works in place because listFilesWithPrefix returns an array-backed or empty
        // list.
        Collections.sort(files, new FilesWithPrefixInReverseOrderComparator(path, prefix));

        // The entry is added even when no file matches, which produces an empty entry; otherwise
        // all matching files are appended back to back into this one entry.
        zipOutput.putArchiveEntry(new ZipArchiveEntry(entryName));
        try {
            for (File file : files) {
                fileFactory.copy(file, zipOutput);
            }
        }
        finally {
            // closeArchiveEntry runs even when a copy fails, before the exception propagates.
            zipOutput.closeArchiveEntry();
        }
    }
}
