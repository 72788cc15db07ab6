package com.torrotix.air.agent.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Utility class to determine the pid file for the current process.
 */
public class PidFileHelper {
    /**
     * At most 18 digits, so Long.parseLong cannot overflow; Long.MAX_VALUE has 19 digits.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]{1,18}");
    public static final String UPGRADE_PIDFILE_ENVKEY = "UPGRADE_PIDFILE";

    private final OSHelper osHelper;
    private final PidHelper pidHelper;
    /**
     * An empty outer Optional means not yet computed. The inner Optional is the result, so an
     * empty result is also cached and the lookup runs once.
     */
    private Optional<Optional<Path>> pidFile;

    public PidFileHelper(OSHelper osHelper, PidHelper pidHelper) {
        this.osHelper = Objects.requireNonNull(osHelper);
        this.pidHelper = Objects.requireNonNull(pidHelper);
        this.pidFile = Optional.empty();
    }

    /**
     * Get the pid file for the current process. Either the discovered pid file
     * or an empty {@link Optional} is returned. On some systems it is possible
     * to discover a startup pid file in the standard system locations (only on
     * Linux and macOS). If no pid file is discovered from one of the system
     * locations, then a customized pid file can be discovered from the
     * environment. The environment variable {@value #UPGRADE_PIDFILE_ENVKEY}
     * can be set to point to a particular pid file as a nonstandard
     * environment. The {@link Optional} result is sometimes discovered
     * heuristically and the validity of the discovered result cannot be known
     * in advance.
     * 
     * @return the pid file or an empty {@link Optional}
     * @throws IOException
     *             if an error occurs looking for the pid file
     * @throws InterruptedException
     *             if an error occurs looking for a parent pid
     */
    public Optional<Path> getPidFile() throws IOException, InterruptedException {
        if (!pidFile.isPresent()) {
            Optional<Path> path;
            // Standard directories are searched only on Linux and macOS. Elsewhere, or when
            // nothing matches, the environment variable decides.
            if ((isLinux() || isMac()) && (path = getPidFileStandardPaths()).isPresent()) {
                pidFile = Optional.of(path);
            }
            else {
                pidFile = Optional.of(getPidFileFromEnvironment());
            }
        }
        return pidFile.get();
    }

    private Optional<Path> getPidFileStandardPaths() throws IOException, InterruptedException {
        // try to get the parent process id
        Optional<Long> ppid;
        if ((ppid = getParentPid()).isPresent()) {
            // try to find the pid file
            Optional<Path> pidFileDirectory;
            if ((pidFileDirectory = getPidFileDirectory()).isEmpty()) {
                return Optional.empty();
            }
            return findPidFile(pidFileDirectory.get(), ppid.get().longValue());
        }
        return Optional.empty();
    }

    private Optional<Path> findPidFile(
            Path pidFileDirectory,
            long ppid) throws IOException {
        final String user = getUser();
        // iterate over the directory
        final DirectoryStream<Path> pidFiles = Files.newDirectoryStream(pidFileDirectory, "*.pid");
        try {
            for (Path pidFile : pidFiles) {
                if (Files.isRegularFile(pidFile)) {
                    // only consider files owned by the same user
                    UserPrincipal owner = Files.getOwner(pidFile);
                    // Owner name is compared with user.name, so files owned by other users are
                    // skipped.
                    if (user.equals(owner.getName())) {
                        // check if we have the same pid
                        long pid = parsePidFile(pidFile);
                        // The chosen file is the one whose content equals this process's parent
                        // pid.
                        if (pid == ppid) {
                            // we found a matching pid file
                            return Optional.of(pidFile.toAbsolutePath());
                        }
                    }
                }
            }
        }
        finally {
            pidFiles.close();
        }
        return Optional.empty();
    }

    private Optional<Path> getPidFileDirectory() {
        // /run is preferred. Only the first existing directory is searched, so /var/run is ignored
        // when /run exists.
        final Path slashRun = Paths.get("/run");
        if (Files.isDirectory(slashRun)) {
            return Optional.of(slashRun);
        }

        final Path slashVarRun = Paths.get("/var/run");
        if (Files.isDirectory(slashVarRun)) {
            return Optional.of(slashVarRun);
        }

        return Optional.empty();
    }

    private Optional<Long> getParentPid() throws IOException, InterruptedException {
        return pidHelper.getParentPid();
    }

    private boolean isLinux() {
        return osHelper.isLinux();
    }

    private boolean isMac() {
        return osHelper.isMac();
    }

    private String getUser() {
        return osHelper.getUser();
    }

    private String readFirstLine(Path path) throws IOException {
        // Files.newBufferedReader decodes as UTF-8.
        BufferedReader reader = Files.newBufferedReader(path);
        try {
            return reader.readLine();
        }
        finally {
            reader.close();
        }
    }

    private long parsePidFile(Path path) throws IOException {
        String line;
        if ((line = readFirstLine(path)) == null || !NUMBER_PATTERN.matcher(line = line.trim()).matches()) {
            // An empty, missing or non-numeric first line yields 0 instead of an exception.
            return 0;
        }
        return Long.parseLong(line);
    }

    private Optional<Path> getPidFileFromEnvironment() {
        String pidFile = System.getenv(UPGRADE_PIDFILE_ENVKEY);
        if (pidFile == null || (pidFile = pidFile.trim()).isEmpty()) {
            return Optional.empty();
        }
        // The path is not checked for existence. A relative value resolves against the working
        // directory.
        return Optional.of(Paths.get(pidFile).toAbsolutePath());
    }
}
