/*
 * Stores and serves log files on disk under a base directory. Fixed reference names such as
 * "agent" or "connection" map to directories directly under the base, while step execution ids,
 * which must parse as UUIDs, map to a sharded tree under "store". Every relative path or file name
 * from a caller is checked for safety before a File is built, and uploads move an incoming file
 * over the stored one. Pattern-based deletion removes agent, relay and temporary step log files,
 * and temporary logs are created under "store/temp/<serverId>".
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AgentLogFileService {
    private static final Logger log = Logger.getLogger(AgentLogFileService.class);

    /**
     * Always used with matches(), so the whole name must match: "agent.out" and "agent.out.3"
     * match, "agent.outx" does not; upgrade.out and upgrade.log match only exactly.
     */
    private static final String AGENT_LOG_REGEX = "(?:^agent\\.out(\\.\\d+)?$)|(?:upgrade\\.out)|(?:upgrade\\.log)";
    private static final String RELAY_LOG_REGEX = "^jms-relay\\.log(\\.\\d+)?$";
    /**
     * Corresponds to the names that createTempLogFile builds: "temp-", the UUID, then "log" with
     * no dot.
     */
    private static final String STEP_TMP_LOG_REGEX = "^temp-" + ServerConstants.UUID_PATTERN_STRING + "log$";
    private static final Pattern AGENT_LOG_PATTERN = Pattern.compile(AGENT_LOG_REGEX);
    private static final Pattern RELAY_LOG_PATTERN = Pattern.compile(RELAY_LOG_REGEX);
    private static final Pattern STEP_TMP_LOG_PATTERN = Pattern.compile(STEP_TMP_LOG_REGEX);
    private static final String stepLogOffset = "store";
    /**
     * The first character must be a letter or digit, so names beginning with "." are rejected;
     * isValidFileName adds a Windows device-name check.
     */
    static final String LEGALFILENAME = "[a-zA-Z0-9][a-zA-Z0-9-_.]*";
    static final Pattern LEGALFILEPATTERN = Pattern.compile(LEGALFILENAME);
    private final File baseDir;

    private final File stepLogDir;
    private final File stepTempLogDir;
    private final File tmpLogsDir;

    /**
     * Only the "store" directory is created here, failing with RuntimeException if it can't be
     * made; the temp directories are created later by createTempLogFile.
     */
    public AgentLogFileService(File baseDir, ServerId serverId) {
        this.baseDir = baseDir;
        this.stepLogDir = getFileFactory().createFile(baseDir, stepLogOffset);
        if(!stepLogDir.isDirectory()) {
            if(!stepLogDir.mkdirs()) {
                throw new RuntimeException("Could not create log directory " + stepLogDir.getAbsolutePath());
            }
        }
        this.stepTempLogDir = getFileFactory().createFile(stepLogDir, "temp");
        this.tmpLogsDir = getFileFactory().createFile(stepTempLogDir, serverId.getId());
    }

    /**
     * Checks for and returns a stored File reference to a particular log file, given an id
     * and a path.
     *
     * @param referenceId to look up files
     * @param relativePath to the actual file
     * @return File to the log file reference
     * @throws IOException for various IO errors
     */
    public File getLogFile(String referenceId, String relativePath) throws IOException {
        FileFactory ff = FactoryLookup.getFileFactory();
        if (StringUtils.isBlank(referenceId)) {
            throw new FileNotFoundException("The reference id for the requested log file was null or empty.");
        }
        // The path is first made relative and then checked, so an absolute or escaping path never
        // gets joined onto the reference directory.
        relativePath = Paths.forceRelativePath(relativePath);
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely loaded: " + relativePath);
        }

        // getDirectoryForReference throws UnsafePathException for an id that is neither a known
        // fixed name nor a UUID.
        File dir = getDirectoryForReference(referenceId);
        File returnFile = ff.createFile(dir, relativePath);

        // When the requested file is missing, the store directory's modification time is updated;
        // failure to do so is only logged at debug level.
        if (!returnFile.exists()) {
            boolean setLastMod = stepLogDir.setLastModified(System.currentTimeMillis());
            if (!setLastMod) {
                log.debug("Unable to set last modified time of the logs/store directory.");
            }
        }

        // A missing file gives null rather than an exception; the caller must check for it.
        return returnFile.exists() ? returnFile : null;
    }

    /**
     * Checks for and returns a stored File reference to a particular log file, given an id,
     * a path, and a name.
     *
     * @param referenceId - One of the directory names under the base log directory, such as connection.
     * @param path - Path inside of the reference directory.
     * @param name - File name under the <reference>/<path> directory.
     * @return File to the log file reference or null if name or path is invalid or does not exist.
     * @throws IOException for various IO errors because of invalid name or path.
     */
    public File getLogFile(String referenceId, String path, String name) throws IOException {
        FileFactory ff = FactoryLookup.getFileFactory();
        // The name must be one plain file-name component; path separators and Windows device names
        // are rejected.
        if (!isValidFileName(name)) {
            throw new UnsafePathException("Log path cannot be safely loaded: " + name);
        }

        // Returns null when the reference directory is missing, and that is treated the same as a
        // missing file.
        File dir = getDir(referenceId, path);
        File returnFile = null;
        if (dir != null && dir.isDirectory()) {
            returnFile = ff.createFile(dir, name);
            if (!returnFile.exists()) {
                boolean setLastMod = stepLogDir.setLastModified(System.currentTimeMillis());
                if (!setLastMod) {
                    log.debug("Unable to set last modified time of the logs/store directory.");
                }
            }
        }
        // Null unless the result exists and is a regular file, so a directory with the given name
        // is never returned.
        return returnFile == null || !returnFile.isFile() ? null : returnFile;
    }

    /**
     * Returns an array of all log files in the storage directory associated
     * with the provided id.  Returns null if no directory exists with the
     * requested id.  Returns an empty array if there are no files in the
     * requested id directory.
     *
     * @param referenceId is the id to collect requested files for
     * @return an array of Files of log files
     */
    public File[] getLogFiles(String referenceId) throws UnsafePathException {
        // The directory itself may not exist yet; in that case the method returns null rather than
        // an empty array.
        File dir = getDirectoryForReference(referenceId);
        if (!dir.exists()) {
            log.debug("Could not get log files for directory reference ID: " + referenceId);
            return null;
        }

        List<File> fileList = new ArrayList<File>();
        List<File> directoryList = new LinkedList<File>();
        directoryList.add(dir);

        // Walks the tree without recursion. The iterator starts at the end of the list, and
        // ListIterator.add inserts right before the cursor, so the next previous() returns the
        // newly added subdirectory and the walk goes depth-first until the list is empty.
        while (!directoryList.isEmpty()) {
            ListIterator<File> directoryIter = directoryList.listIterator(directoryList.size());
            while (directoryIter.hasPrevious()) {
                File fileOrDirectory = directoryIter.previous();
                directoryIter.remove();
                // listFiles returns null for a directory that can't be read; that directory is
                // skipped silently.
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Directories are added to the result as well as files, e.g. a reference
                        // directory holding a.log and sub/b.log yields a.log, sub and sub/b.log.
                        fileList.add(file);
                        if (file.isDirectory()) {
                            directoryIter.add(file);
                        }
                    }
                }
            }
        }

        return fileList.toArray(new File[fileList.size()]);
    }

    /**
     * Returns an array of all log files in the storage directory associated
     * with the provided id.  Returns null if the log directory doesn't exist.
     * Returns an empty array if there are no files in the
     * requested id directory but the directory exists.
     *
     * @param <code>referenceId</code> is one of several specific names (such as "connection", "autoDiscovery", etc)
     * @param <code>directoryOffset</code> is an offset within the reference directory
     * @return an array of Files of log files
     */
    public File[] getLogFiles(String referenceId, String directoryOffset) throws UnsafePathException {
        File logFiles[] = null;
        File logDirs = null;
        logDirs = getDir(referenceId, directoryOffset);

        if ((logDirs == null) || !(logDirs.isDirectory())) {
            log.debug("Could not get log files for directory reference ID: " + referenceId + " with offset: " +
                      directoryOffset);
        }
        else {
            // Only regular files directly inside the offset directory are listed, with no
            // recursion, and each name must pass isValidFileName.
            logFiles =
                    logDirs.listFiles(new java.io.FileFilter(){ public boolean accept(File pathname) {
                                                                    return (pathname.isFile() && isValidFileName(pathname.getName()));
                                                               }});
        }
        return logFiles;
    }

    /**
     * Moves an updated log file into the provided id directory if it is
     * larger than the stored one.
     *
     * @param referenceId is the id to place the file in
     * @param updatedFile is the actual log file to store
     * @param relativePath to the log file
     * @throws IOException for various IO errors
     */
    public void uploadLogFile(String referenceId, File updatedFile, String relativePath) throws IOException {
        relativePath = Paths.forceRelativePath(relativePath);
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely stored: " + relativePath);
        }
        File dir = getDirectoryForReference(referenceId);
        // Creates the reference directory and the file's parent directories, since relativePath
        // may contain subdirectories.
        dir.mkdirs();

        File originalFile = getFileFactory().createFile(dir, relativePath);
        originalFile.getParentFile().mkdirs();
        // The stored file is replaced only by a strictly larger one. A missing original has length
        // 0, so any non-empty upload is accepted, while an upload of equal size leaves the stored
        // file as it is.
        if (verifyNewFileIsLarger(originalFile, updatedFile)) {
            replaceFileWithUpdated(updatedFile, originalFile);
        }
        return;
    }

    public void uploadAgentLogFile(File updatedFile, String relativePath) throws IOException {
        relativePath = Paths.forceRelativePath(relativePath);
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely stored: " + relativePath);
        }
        String originalFileName = getFileNameFromRelativePath(relativePath);
        // Throws IllegalArgumentException unless the name is an agent log name or starts with
        // "migrationLog".
        isValidAgentFileName(originalFileName);
        // Every migration log upload is stored under the single name "migrationLog.txt" in its
        // directory, so a later upload replaces an earlier one.
        if (isValidMigrationLog(originalFileName)) {
            relativePath = normalizeRelativePathOfMigrationLog(relativePath);
        }

        File dir = getDirectoryForReference("agent");
        dir.mkdirs();

        File originalFile = getFileFactory().createFile(dir, relativePath);
        originalFile.getParentFile().mkdirs();
        // Unlike uploadLogFile, no size comparison is made: any non-empty upload replaces the
        // stored file, and an empty one is ignored.
        if (updatedFile.length() > 0) {
            replaceFileWithUpdated(updatedFile, originalFile);
        }
        return;

    }

    public void uploadRelayLogFile(File updatedFile, String relativePath) throws IOException {
        relativePath = Paths.forceRelativePath(relativePath);
        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely stored: " + relativePath);
        }
        String originalFileName = getFileNameFromRelativePath(relativePath);
        if (!isValidRelayLogFileName(originalFileName)) {
            throw new IllegalArgumentException(String.format(
                "file: %s, uploaded to relay log directory does not match expected name",
                originalFileName));
        }

        // Relay logs share the "agentRelay" area directly under the base directory.
        File dir = getDirectoryForReference("agentRelay");
        dir.mkdirs();

        File originalFile = getFileFactory().createFile(dir, relativePath);
        originalFile.getParentFile().mkdirs();
        if (updatedFile.length() > 0) {
            replaceFileWithUpdated(updatedFile, originalFile);
        }
        return;
    }

    /**
     * Removes the directory and all files underneath it that are stored under
     * the provided id.
     *
     * @param referenceId is the id to delete log files under
     */
    public void deleteLogFiles(String referenceId) throws UnsafePathException {
        // For a fixed name such as "agent", this removes the whole shared area and not just one
        // agent's files.
        File dir = getDirectoryForReference(referenceId);
        if (dir.exists()) {
            FileUtils.deleteFile(dir);
        }
        else {
            log.debug(String.format("Could not find logs to delete for id: %s", referenceId));
        }
    }

    public OutputStream extendLogFile(String referenceId, String relativePath, long offset) throws IOException {
        if (referenceId == null) {
            throw new NullPointerException("referenceId");
        }
        if (relativePath == null) {
            throw new NullPointerException("relativePath");
        }
        // The offset is checked only for being non-negative; an offset past the end makes the
        // first write extend the file.
        if (offset < 0) {
            throw new IllegalArgumentException("offset < 0");
        }

        relativePath = Paths.forceRelativePath(relativePath);

        if (!Paths.isPathSafe(relativePath)) {
            throw new UnsafePathException("Log path cannot be safely stored: " + relativePath);
        }

        File dir = getDirectoryForReference(referenceId);

        File logFile = FactoryLookup.getFileFactory().createFile(dir, relativePath);

        logFile.getAbsoluteFile().getParentFile().mkdirs();

        boolean ok = false;
        // Mode "rw" creates the file if needed but never truncates it: writing 10 bytes at offset
        // 40 into a 100-byte file replaces bytes 40 to 49 and keeps bytes 50 to 99.
        RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
        try {
            // The caller owns the returned stream and must close it.
            OutputStream out = Channels.newOutputStream(raf.getChannel().position(offset));
            ok = true;
            return out;
        }
        finally {
            // The file is closed here only when building the stream failed, so an exception
            // doesn't leak the open handle while a successful return leaves it open.
            if (!ok) {
                raf.close();
            }
        }
    }

    public void deleteAllRelayLogFiles(Relay relay) throws IOException {
        File logAreaDir = getDirectoryForReference("agentRelay");
        // Each relay's logs are in a subdirectory named by its id; only files matching the relay
        // pattern are deleted, and the directory and other files stay.
        File relayLogDir = getFileFactory().createFile(logAreaDir, relay.getId().toString());

        deleteFilesMatchingPattern(relayLogDir, RELAY_LOG_PATTERN);
    }

    public void deleteAllAgentLogFilesForAgent(Agent agent) throws IOException {
        File logAreaDir = getDirectoryForReference("agent");
        // Same scheme as relays, with the agent id as the subdirectory and the agent log pattern.
        File agentLogDir = getFileFactory().createFile(logAreaDir, agent.getId().toString());

        deleteFilesMatchingPattern(agentLogDir, AGENT_LOG_PATTERN);
    }

    public void deleteAllTempLogFiles() {
        // Temp logs are swept from the store directory itself and from this server's temp
        // directory, but not from other servers' temp directories.
        deleteFilesMatchingPattern(stepLogDir, STEP_TMP_LOG_PATTERN);
        deleteFilesMatchingPattern(tmpLogsDir, STEP_TMP_LOG_PATTERN);
    }

    private void deleteFilesMatchingPattern(File logDir, final Pattern patt) {
        File[] logFiles = logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return patt.matcher(pathname.getName()).matches();
            }
        });

        // listFiles returns null when the directory doesn't exist, so a missing directory simply
        // means nothing to delete.
        if (logFiles != null) {
            for (File oneLog: logFiles) {
                // A warning is logged only when the delete failed and the file is still there, so
                // a file removed concurrently produces no warning.
                if (!oneLog.delete() && oneLog.exists()) {
                    log.warn(String.format("Unable to remove log file: file={%s}", oneLog.getAbsolutePath()));
                }
            }
        }
    }

    public File getTempLogsDir() {
        if (tmpLogsDir == null) {
            return stepTempLogDir;
        }
        return tmpLogsDir;
    }

    /**
     * The name matches STEP_TMP_LOG_PATTERN, so deleteAllTempLogFiles can later sweep these files;
     * the temp directories are created here when they don't exist.
     */
    public File createTempLogFile() throws IOException {
        UUID id = UUID.randomUUID();
        String tempLogFileName = "temp-" + id.toString() + "log";

        File tmpDir = getTempLogsDir();
        getFileFactory().makeDirectories(tmpDir);

        return getFileFactory().createFile(tmpDir, tempLogFileName);
    }

    protected void isValidAgentFileName(String fileName) {
        boolean validAgentFileName = isValidAgentLogFile(fileName) || isValidMigrationLog(fileName);
        if (!validAgentFileName) {
            throw new IllegalArgumentException(String.format(
                "file: %s, uploaded to agent log directory does not match expected name",
                fileName));
        }
    }

    private boolean isValidRelayLogFileName(String fileName) {
        return RELAY_LOG_PATTERN.matcher(fileName).matches();
    }

    private boolean isValidMigrationLog(String fileName) {
        return fileName.startsWith("migrationLog");
    }

    private boolean isValidAgentLogFile(String fileName) {
        return AGENT_LOG_PATTERN.matcher(fileName).matches();
    }

    /**
     * Returns null if the reference directory is missing; the offset directory itself may still
     * not exist, so callers check isDirectory.
     */
    private File getDir(String referenceId, String directoryOffset) throws UnsafePathException {
        directoryOffset = Paths.forceRelativePath(directoryOffset);
        if (!Paths.isPathSafe(directoryOffset)) {
            throw new UnsafePathException("Log path cannot be safely stored: " + directoryOffset);
        }
        File refDirectory = getDirectoryForReference(referenceId);
        if (refDirectory.exists()) {
            return getFileFactory().createFile(refDirectory, directoryOffset);
        }
        log.debug("Could not get log files for directory reference ID: " + referenceId);
        return null;
    }

    private boolean isValidFileName(String path) {
        return LEGALFILEPATTERN.matcher(path).matches() && !Paths.isWindowsDeviceFile(path);
    }

    protected File getDirectoryForReference(String referenceId) throws UnsafePathException {
        File result;
        // These fixed names map directly under the base directory, and every other id is treated
        // as a step execution id.
        if (referenceId.equals("autoDiscovery") ||
            referenceId.equals("autoConfigure") ||
            referenceId.equals("connection") ||
            referenceId.equals("agentinstall") ||
            referenceId.equals("agent") ||
            referenceId.equals("agentRelay")) {
            result = getFileFactory().createFile(baseDir, referenceId);
        }
        else {
            // validate referenceId looks like a step execution id
            try {
                // The id must parse as a UUID; anything else, including path fragments, is
                // rejected with UnsafePathException.
                UUIDUtil.fromString(referenceId);
            }
            catch (IllegalArgumentException e) {
                throw new UnsafePathException("Log path cannot be safely stored: " + referenceId);
            }
            String firstPart;
            String secPart;
            // Spreads step directories over two levels named by characters 0-1 and 2-3 of the id:
            // "1a2b3c4d-..." becomes store/1a/2b/1a2b3c4d-....
            firstPart = referenceId.substring(0, 2);
            secPart = referenceId.substring(2, 4);
            File highDir = getFileFactory().createFile(stepLogDir, firstPart);
            File lowDir = getFileFactory().createFile(highDir, secPart);
            result = getFileFactory().createFile(lowDir, referenceId);
        }
        return result;
    }

    /**
     * A null new file is never larger and a null old file is always smaller; equal lengths return
     * false.
     */
    protected boolean verifyNewFileIsLarger(File oldFile, File newFile) {
        if (newFile == null) {
            return false;
        }
        else if (oldFile == null) {
            return true;
        }
        return newFile.length() > oldFile.length();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private void replaceFileWithUpdated(File updatedFile, File originalFile) {
        try {
            // A failed move is swallowed and logged only at debug level, so callers cannot detect
            // it and the upload file stays where it was.
            getFileFactory().move(updatedFile, originalFile);
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
        }
    }

    private String getFileNameFromRelativePath(String relativePath) {
        // With no separator, lastIndexOf gives -1 and the index becomes 0, so the whole string is
        // the name; "a/agent.out" gives "agent.out" where the separator is "/".
        int indexAfterLastSlash = relativePath.lastIndexOf(File.separator) + 1;
        return relativePath.substring(indexAfterLastSlash);
    }

    private String normalizeRelativePathOfMigrationLog(String relativePath) {
        int indexAfterLastSlash = relativePath.lastIndexOf(File.separator) + 1;
        // Keeps everything up to and including the last separator and replaces the name, so
        // "x/migrationLog-1" becomes "x/migrationLog.txt", and a bare name becomes
        // "migrationLog.txt".
        String pathBeforeFileName = relativePath.substring(0, indexAfterLastSlash);
        return pathBeforeFileName + "migrationLog.txt";
    }
}
