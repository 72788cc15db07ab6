package com.torrotix.air.agent.upgrade;

import com.torrotix.air.agent.AgentPathHelper;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Helps move an agent installed in the old layout (a monitor process starting a worker process)
 * to the compact layout (one agent process started by bin/agent).
 */
public class CompactMigrationHelper {
    private static final Logger log = Logger.getLogger(CompactMigrationHelper.class);

    private final AgentPathHelper agentPathHelper;
    private final OSHelper osHelper;
    private final PidHelper pidHelper;
    private final PidFileHelper pidFileHelper;
    private final boolean dryRun;

    /**
     * @param dryRun when true, files that would be removed are only logged
     */
    public CompactMigrationHelper(
            AgentPathHelper agentPathHelper,
            OSHelper osHelper,
            PidHelper pidHelper,
            PidFileHelper pidFileHelper,
            boolean dryRun) {
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.pidHelper = Objects.requireNonNull(pidHelper);
        this.pidFileHelper = Objects.requireNonNull(pidFileHelper);
        this.dryRun = dryRun;
    }

    /**
     * Whether this installation can be switched to the compact layout: the compact launcher must
     * be installed, and a pid file an init system watches (if the agent was started with one) must
     * be writable, since the compact agent runs under a new pid and must record it there.
     */
    public boolean isCompactCapable() throws IOException, InterruptedException {
        Path launcher = agentPathHelper.getAgentExecutableFile();
        if (!Files.isRegularFile(launcher)) {
            log.info("Agent is not compact capable: launcher missing: " + launcher);
            return false;
        }
        if (osHelper.isWindows()) {
            return true;
        }
        Optional<Path> pidFile = pidFileHelper.getPidFile();
        if (pidFile.isPresent() && Files.exists(pidFile.get()) && !Files.isWritable(pidFile.get())) {
            log.info(String.format("Agent is not compact capable: pid file not writable: file=%s pid=%d",
                    pidFile.get(), pidHelper.getPid()));
            return false;
        }
        return true;
    }

    /**
     * Removes what only the old layout used: the monitor directory, the worker args files, the
     * old classpath and upgrade files and the old Windows service and helper scripts. Then removes
     * the marker file that asked for this clean-up, so it runs once.
     */
    public void removeObsoleteMonitorWorkerFiles() throws IOException {
        List<Path> obsolete = new ArrayList<>();
        obsolete.add(agentPathHelper.getMonitorDirectory());
        obsolete.add(agentPathHelper.getLegacyWorkerArgsFile());
        obsolete.add(agentPathHelper.getLegacyNewWorkerArgsFile());
        obsolete.add(agentPathHelper.getLegacyClasspathConfFile());
        obsolete.add(agentPathHelper.getLegacyUpgradeJarFile());
        obsolete.add(agentPathHelper.getLegacyUpgradeUnpackDirectory1());
        obsolete.add(agentPathHelper.getLegacyUpgradeUnpackDirectory2());
        if (osHelper.isWindows()) {
            obsolete.add(agentPathHelper.getLegacyWindowsAgentExecutableFile());
            obsolete.add(agentPathHelper.getLegacyWindowsServiceDirectory());
            obsolete.addAll(agentPathHelper.getLegacyWindowsServiceExecutableFiles());
            obsolete.addAll(agentPathHelper.getLegacyWindowsHelperScriptFiles());
        }
        for (Path path : obsolete) {
            delete(path);
        }
        delete(agentPathHelper.getPostCompactMigrationMarkerFile());
    }

    private void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        if (dryRun) {
            log.info("Would remove obsolete file: " + path);
            return;
        }
        log.info("Removing obsolete file: " + path);
        if (Files.isDirectory(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    if (exc != null) {
                        throw exc;
                    }
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        else {
            Files.delete(path);
        }
    }
}
