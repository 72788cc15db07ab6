/*
 * Computes the fixed layout of an agent installation from two roots. The configuration home holds
 * bin, conf/agent and var (logs, upgrade, work, signal files), and the binary home holds lib,
 * native and monitor. create() takes the roots from AGENT_HOME and AGENT_BIN_HOME, with the binary
 * home defaulting to the configuration home. Both roots are made absolute and normalized once in
 * the constructor, and the getters build paths from them without touching the disk. Only
 * isSplitInstall and isExistingAgentInstall inspect the file system.
 */
package com.torrotix.air.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AgentPathHelper {
    private final Path agentConfigHomeDirectory;
    private final Path agentBinaryHomeDirectory;
    private final boolean windows;

    
    private static Path getEnvironmentAgentHome() {
        // Requires AGENT_HOME to be set; only surrounding whitespace is trimmed, and there is no
        // fallback here.
        Path home = Paths.get(System.getenv("AGENT_HOME").trim());
        return home;
    }
    
    
    private static Path getEnvironmentAgentBinHome(Path agentHome) {
        String binHome = System.getenv("AGENT_BIN_HOME");
        // A blank AGENT_BIN_HOME counts as unset, so the binary home equals the config home and
        // the install is not split.
        if (binHome != null && !(binHome=binHome.trim()).isEmpty()) {
            return Paths.get(binHome);
        }
        return agentHome;
    }

    private static boolean isWindows() {
        // Case-insensitive substring test, so Windows Server matches; Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).indexOf("windows") > -1;
    }

    public static AgentPathHelper create() {
        Path agentHome = getEnvironmentAgentHome();
        return new AgentPathHelper(agentHome, getEnvironmentAgentBinHome(agentHome), isWindows());
    }

    public AgentPathHelper(Path agentConfigHomeDirectory, Path agentBinaryHomeDirectory, boolean windows) {
        // Normalizing once here means every getter returns absolute paths without . or .. parts;
        // for example, agent/bin/.. becomes <cwd>/agent.
        this.agentConfigHomeDirectory = normalize(agentConfigHomeDirectory);
        this.agentBinaryHomeDirectory = normalize(agentBinaryHomeDirectory);
        this.windows = windows;
    }

    public Path getWorkingDirectory() {
        // Evaluated on each call, so it reflects the current working directory;
        // CompactAgentLauncher compares it with getBinDirectory.
        return normalize(Paths.get("."));
    }

    public Path getAgentConfigHomeDirectory() {
        return agentConfigHomeDirectory;
    }

    public Path getAgentBinaryHomeDirectory() {
        return agentBinaryHomeDirectory;
    }

    public Path getUpgradeDirectory() {
        return getVarDirectory().resolve("upgrade");
    }
    
    public Path getUpgradeUnpackDirectory() {
        return getUpgradeDirectory().resolve("unpack");
    }
    
    public Path getUpgradeJarFile() {
        return getUpgradeDirectory().resolve("air-agentupgrade.jar");
    }

    public Path getAgentExecutableFile() {
        Path bin = getBinDirectory();
        // Uses the flag given to the constructor rather than the live OS check, so a caller can
        // ask for either layout.
        if (windows) {
            return bin.resolve("agent.exe");
        }
        else {
            return bin.resolve("agent");
        }
    }
    
    public Path getMonitorDirectory() {
        return getAgentBinaryHomeDirectory().resolve("monitor");
    }

    public Path getLibDirectory() {
        return getAgentBinaryHomeDirectory().resolve("lib");
    }

    public Path getNativeDirectory() {
        return getAgentBinaryHomeDirectory().resolve("native");
    }

    /**
     * bin, conf and var come from the config home, while lib, native and monitor come from the
     * binary home; in a split install they sit in different trees.
     */
    public Path getBinDirectory() {
        return getAgentConfigHomeDirectory().resolve("bin");
    }

    public Path getConfAgentDirectory() {
        return getAgentConfigHomeDirectory().resolve("conf").resolve("agent");
    }
    
    public Path getVarDirectory() {
        return getAgentConfigHomeDirectory().resolve("var");
    }
    
    public Path getLogDirectory() {
        return getVarDirectory().resolve("log");
    }

    public Path getStdoutFile() {
        return getLogDirectory().resolve("stdout");
    }

    public Path getJavahomeConfFile() {
        return getConfAgentDirectory().resolve("javahome.conf");
    }

    public Path getJavaoptsConfFile() {
        return getConfAgentDirectory().resolve("javaopts.conf");
    }

    public Path getClasspathConfFile() {
        return getConfAgentDirectory().resolve("classpath.conf");
    }

    public Path getInstalledPropertiesFile() {
        return getConfAgentDirectory().resolve("installed.properties");
    }

    public Path getPostCompactMigrationMarkerFile() {
        return getConfAgentDirectory().resolve("post-compact-migration");
    }

    public Path getRequestCompactMigrationMarkerFile() {
        return getConfAgentDirectory().resolve("request-compact-migration");
    }

    public Path getShutdownSignalFile() {
        return getVarDirectory().resolve("shutdown");
    }

    public Path getRestartSignalFile() {
        return getVarDirectory().resolve("restart");
    }

    public Path getJavaHomesDirectory() {
        return getVarDirectory().resolve("javahomes");
    }

    /**
     * The Legacy getters name files under bin or the config home that have counterparts elsewhere,
     * for example bin/classpath.conf versus conf/agent/classpath.conf from getClasspathConfFile.
     */
    public Path getLegacyClasspathConfFile() {
        return getBinDirectory().resolve("classpath.conf");
    }

    public Path getLegacyWindowsAgentExecutableFile() {
        return getBinDirectory().resolve("agent.cmd");
    }

    public Path getLegacyWindowsServiceDirectory() {
        return getBinDirectory().resolve("service");
    }

    public List<Path> getLegacyWindowsServiceExecutableFiles() {
        // Order is x64 then x86, each built as native/<cpu>/winservice.exe under the binary home.
        return Arrays.asList(
                getLegacyWindowsServiceExecutablePerCpuFile("x64"),
                getLegacyWindowsServiceExecutablePerCpuFile("x86"));
    }

    public List<Path> getLegacyWindowsHelperScriptFiles() {
        return Arrays.asList(
                getBinDirectory().resolve("run_agent.cmd"),
                getBinDirectory().resolve("start_agent.cmd"),
                getBinDirectory().resolve("stop_agent.cmd"));
    }

    public Path getLegacyUpgradeLogFile() {
        return getBinDirectory().resolve("upgrade.out");
    }

    public Path getLegacyWorkerArgsFile() {
        return getBinDirectory().resolve("worker-args.conf");
    }

    public Path getLegacyNewWorkerArgsFile() {
        return getBinDirectory().resolve("worker-args.conf.new");
    }

    public Path getLegacyUpgradeJarFile() {
        return getBinDirectory().resolve("air-agentupgrade.jar");
    }

    public Path getLegacyUpgradeUnpackDirectory1() {
        return getAgentConfigHomeDirectory().resolve("agent-upgrade");
    }

    public Path getLegacyUpgradeUnpackDirectory2() {
        return getBinDirectory().resolve("agent-upgrade");
    }

    public Path getUpgradeLogFile() { 
        return getLogDirectory().resolve("upgrade.log");
    }

    public Path getPinnedServerPublicKeysDirectory() {
        return getConfAgentDirectory().resolve("pinned-server-public-keys");
    }

    public Path getWorkDirectory() { 
        return getVarDirectory().resolve("work");
    }

    public Path getWindowsImpersonaterExecutableFile() {
        return getAgentBinaryHomeDirectory().resolve("Impersonater.exe");
    }

    public boolean isSplitInstall() throws IOException {
        // Equal paths count as the same without disk access. Otherwise isSameFile consults the
        // file system, so symlinked roots are not split and a missing root throws IOException.
        return ! Files.isSameFile(getAgentBinaryHomeDirectory(), getAgentConfigHomeDirectory());
    }

    public boolean isExistingAgentInstall() {
        // All three must exist; the checks run in order and stop at the first failure.
        return Files.isDirectory(getLibDirectory())
                && Files.isDirectory(getBinDirectory())
                && Files.isRegularFile(getInstalledPropertiesFile());
    }

    private Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private Path getLegacyWindowsServiceExecutablePerCpuFile(String cpu) {
        return getNativeDirectory().resolve(cpu).resolve("winservice.exe");
    }
}
