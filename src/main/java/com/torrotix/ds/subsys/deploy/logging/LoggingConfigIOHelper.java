/*
 * Writes the server's logging configuration file and deletes log files whose names match a
 * pattern. Both operations start from the ServerLoggingInfo returned by the lookup, which supplies
 * the config file path and the local and HA log directories. Deletion is delegated to a single-use
 * LogDeleter that collects the local directory plus every subdirectory of the HA root, removes
 * matching regular files in each, and keeps going after failures. All failures are gathered into
 * one IOException, thrown only after every directory has been tried.
 */
package com.torrotix.ds.subsys.deploy.logging;

import com.torrotix.commons.util.nio.FilesExtras;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.container.tomcat.ServerLoggingInfo;
import com.torrotix.container.tomcat.ServerLoggingInfoLookup;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LoggingConfigIOHelper {

    private static final Logger log = Logger.getLogger(LoggingConfigIOHelper.class);

    private final ServerLoggingInfoLookup lookup;

    private final FilesWrapper files;

    private final FilesExtras filesExtras;

    public LoggingConfigIOHelper() {
        this(ServerLoggingInfoLookup.INSTANCE, FilesWrapper.INSTANCE, FilesExtras.INSTANCE);
    }

    /**
     * Package-private so other collaborators can be injected; the public constructor passes the
     * shared singleton instances.
     */
    LoggingConfigIOHelper(ServerLoggingInfoLookup lookup,
                                      FilesWrapper files,
                                      FilesExtras filesExtras) {
        this.lookup = lookup;
        // Calling getClass() dereferences each argument, so a null one fails with
        // NullPointerException here rather than on first use.
        lookup.getClass();
        this.files = files;
        files.getClass();
        this.filesExtras = filesExtras;
        filesExtras.getClass();
    }

    public void writeConfigFile(byte[] content) throws IOException {
        // The path is looked up on every call, so a change in server logging info takes effect on
        // the next write.
        Path path = lookup.get().getLogConfigFile();
        if (path == null) {
            // The server started without a config file of its own (Container sets the path only
            // when the file is readable), so the file is created at the layout's location and
            // recorded for later reconfigurations.
            path = ServerLayoutService.getInstance().getLoggingConfigFile();
            lookup.get().setLogConfigFile(path);
        }
        // parent could be null if path is at the root.
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        writeBytes(path, content);
    }

    /**
     * Errors from individual files or directories do not stop the run; the first failure is thrown
     * at the end, with any later ones attached as suppressed exceptions.
     */
    public void deleteLogFiles(Pattern pattern) throws IOException {
        ServerLoggingInfo info = lookup.get();
        // A null HA root makes LogDeleter skip the HA scan, so only the local directory is cleaned
        // when HA logging is inactive.
        Path haLogRootDirectory = null;
        if (info.isHaLoggingActive()) {
            haLogRootDirectory = info.getHaLogRootDirectory();
        }
        LogDeleter deleter = new LogDeleter(info.getLocalLogDirectory(),
                                            haLogRootDirectory,
                                            pattern,
                                            files,
                                            filesExtras);
        deleter.delete();
    }

    private void writeBytes(Path path, byte[] bytes) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Will write log config file: path=[%s]", path));
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // TRUNCATE_EXISTING matters when the new content is shorter: rewriting a 100-byte file
        // with 40 bytes would otherwise leave 60 stale bytes after the new ones.
        try (FileChannel ch = FileChannel.open(path,
                                               StandardOpenOption.WRITE,
                                               StandardOpenOption.CREATE,
                                               StandardOpenOption.TRUNCATE_EXISTING)) {
            // FileChannel.write may write fewer bytes than remain in the buffer, so the loop
            // continues until the buffer is drained.
            while (bb.hasRemaining()) {
                ch.write(bb);
            }
            // Forces both content and metadata to storage before the channel closes, so the file
            // is durable when the method returns.
            ch.force(true);
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Did write log config file: path=[%s]", path));
        }
    }

    /**
     * Holds per-run state (the directory list and the accumulated exception) and is never reset,
     * so a new instance is built for each deletion.
     */
    private static class LogDeleter {

        private final Path haLogRootDirectory;

        /**
         * Starts with the local log directory only; scanHaLogDirectories appends the HA
         * subdirectories, so it has to run before deleteInAllDirectories.
         */
        private final List<Path> directories;

        private final Pattern pattern;

        private final FilesWrapper files;

        private final FilesExtras filesExtras;

        /**
         * Null until the first failure; later failures are attached to it as suppressed
         * exceptions.
         */
        private IOException deleteException;

        LogDeleter(Path localLogDirectory,
                   Path haLogRootDirectory,
                   Pattern pattern,
                   FilesWrapper files,
                   FilesExtras filesExtras) {
            // Checked only for null; the value itself lives only as the first entry of
            // directories.
            localLogDirectory.getClass();
            this.haLogRootDirectory = haLogRootDirectory;
            this.pattern = pattern;
            pattern.getClass();
            this.files = files;
            files.getClass();
            this.filesExtras = filesExtras;
            filesExtras.getClass();
            this.directories = new ArrayList<>();
            directories.add(localLogDirectory);
        }

        /**
         * The order is fixed: scan, then delete in every directory, then throw the first saved
         * error, so one failure never stops cleanup of the remaining directories.
         */
        void delete() throws IOException {
            scanHaLogDirectories();
            deleteInAllDirectories();
            rethrowException();
        }

        private void scanHaLogDirectories() {
            if (haLogRootDirectory == null) {
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Will scan for HA log files: path=[%s]",
                                        haLogRootDirectory));
            }
            // Only immediate subdirectories of the HA root are added, and the root itself is not
            // searched for log files.
            try (DirectoryStream<Path> dir =
                        filesExtras.newDirectoryStreamIfExists(haLogRootDirectory,
                                                               path -> Files.isDirectory(path))) {
                // If iteration fails partway, the directories already added stay in the list and
                // are still processed.
                dir.forEach(directories::add);
            }
            catch (DirectoryIteratorException e) {
                saveException(e.getCause());
            }
            catch (IOException e) {
                saveException(e);
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Did scan for HA log files: path=[%s]",
                                        haLogRootDirectory));
            }
        }

        private void deleteInAllDirectories() {
            for (Path path : directories) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Will delete log files in directory: path=[%s]",
                                            path));
                }
                deleteInOneDirectory(path);
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Did delete log files in directory: path=[%s]",
                                            path));
                }
            }
        }

        private void rethrowException() throws IOException {
            if (deleteException != null) {
                throw deleteException;
            }
        }

        private void deleteInOneDirectory(Path directory) {
            // The filter is applied while the directory is streamed, so deleteFile only sees names
            // that passed isLogFile.
            try (DirectoryStream<Path> dir =
                         filesExtras.newDirectoryStreamIfExists(directory,
                                                                this::isLogFile)) {
                dir.forEach(this::deleteFile);
            }
            catch (DirectoryIteratorException e) {
                saveException(e.getCause());
            }
            catch (IOException e) {
                saveException(e);
            }
        }

        /**
         * A failure is recorded and the stream moves on to the next file instead of aborting the
         * directory.
         */
        private void deleteFile(Path file) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Will delete log file: path=[%s]", file));
                }
                files.deleteIfExists(file);
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Did delete log file: path=[%s]", file));
                }
            }
            catch (IOException e) {
                saveException(e);
            }
        }

        private boolean isLogFile(Path path) {
            // matches() tests the whole file name, not a substring: a pattern for "app.log"
            // rejects "app.log.1". The cheap name test runs first, so the filesystem is queried
            // only for matching names, and directories are skipped even when their names match.
            return pattern.matcher(path.getFileName().toString()).matches() &&
                    files.isRegularFile(path);
        }

        private void saveException(IOException e) {
            // Rejects a null exception up front so it is never stored or attached as suppressed.
            e.getClass();
            if (deleteException == null) {
                deleteException = e;
            }
            else {
                deleteException.addSuppressed(e);
            }
        }

    }

}
