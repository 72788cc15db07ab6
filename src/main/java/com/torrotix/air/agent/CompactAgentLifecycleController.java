/*
 * Runs the agent process. main builds one controller from system properties. execute then does one
 * of two things: it runs the JVM self-test and exits with its result, or it starts a worker thread
 * and, outside service mode, a timer that polls the shutdown and restart signal files. Shutdown,
 * restart and upgrade requests all end in executeShutdown, which records a reason in the shared
 * ShutdownSynchronizer and, outside service mode, exits the JVM; restart and upgrade first launch
 * the agent executable as a new process. A JVM shutdown hook flags shutdown and, outside service
 * mode, starts a thread that halts the process one second later.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestResult;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestResultCollector;
import com.torrotix.air.agent.comm.test.WebSocketConfigTester;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.logging.JULBridgeInit;
import com.torrotix.commons.util.unix.Unix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

public final class CompactAgentLifecycleController implements AgentControl {
    private static final Logger log = Logger.getLogger(CompactAgentLifecycleController.class);

    // the shutdown synchronizer is held statically so that
    // it can be used by the static stop handler below
    private static final ShutdownSynchronizer shutdownSynchronizerSingleton = new ShutdownSynchronizer();

    /**
     * Always the static singleton when built by main. awaitShutdown blocks on it, and
     * executeShutdown uses its previous state to decide whether to exit.
     */
    private final ShutdownSynchronizer shutdownSynchronizer;
    private final AgentPathHelper agentPathHelper;
    /**
     * Trimmed value of agent.mode, empty when unset or blank. "_testjvm" and "_service" switch
     * behaviour here, and the value, or "start" when absent, is passed to restart and upgrade
     * processes.
     */
    private final Optional<String> mode;
    /**
     * Absolute, normalized pid file path forwarded to restart and upgrade processes; empty when
     * the property is unset, blank or "nopidfile".
     */
    private final Optional<Path> pidFile;
    private final OSHelper osHelper;
    private final InstalledPropertiesHelper installedPropertiesHelper;
    /**
     * Runs the worker inside the worker thread group, so an uncaught exception in it reaches
     * fatalError.
     */
    private final Thread mainThread;
    /**
     * Single daemon thread for signal file polling; tasks are scheduled on it only outside service
     * mode.
     */
    private final ScheduledExecutorService signalFileTimer;

    /**
     * Lets awaitShutdown log the reason once, even when several threads wait.
     */
    private final AtomicBoolean shutdownLogged;

    /**
     * The logging bridge is set up before any helper is created. The controller gets the static
     * synchronizer, so a stop call through the static handler affects this instance.
     */
    public static void main(final String[] args) throws Exception {
        JULBridgeInit.initJavaLoggingBridge();

        final OSHelper osHelper = new OSHelper();
        final AgentPathHelper pathHelper = AgentPathHelper.create();
        final InstalledPropertiesHelper installedPropertiesHelper = new InstalledPropertiesHelper();

        final CompactAgentLifecycleController instance =
            new CompactAgentLifecycleController(
                shutdownSynchronizerSingleton,
                pathHelper,
                installedPropertiesHelper,
                getModeProperty(),
                getPidFileProperty(),
                osHelper);

        // Returns only after the worker thread ends and shutdown is flagged; in test mode it exits
        // the JVM instead.
        instance.execute();
    }

    /**
     * Processes the Windows Service Control Manager stop command.
     */
    public static void stop(final String[] args) {
        // Only records the reason in the shared synchronizer; it neither exits the JVM nor
        // interrupts the worker.
        shutdownSynchronizerSingleton.getAndSetShutdown(AgentShutdownReason.WINDOWS_SCM_REQUESTED_SHUTDOWN);
    }

    private static Optional<String> getModeProperty() {
        String mode = System.getProperty("agent.mode");
        // Trims in place, so " start " becomes "start"; a blank value counts as absent.
        if (mode == null || ((mode = mode.trim()).isEmpty())) {
            return Optional.empty();
        }
        return Optional.of(mode);
    }

    private static Optional<Path> getPidFileProperty() {
        String pidFile = System.getProperty("agent.pidfile");
        if (pidFile == null
            || (pidFile = pidFile.trim()).isEmpty()
            || "nopidfile".equals(pidFile))
        {
            return Optional.empty();
        }

        // Resolved against the current working directory at startup. For example,
        // "run/../agent.pid" becomes <cwd>/agent.pid, so child processes get an absolute path.
        return Optional.of(Paths.get(pidFile).toAbsolutePath().normalize());
    }

    /**
     * Result of inspecting the upgrade jar: whether its manifest declares Compact-Aware true, and
     * the JVM arguments listed in its jvmargs entry.
     */
    private static class UpgradeJarInfo {
        final boolean compactAware;
        final List<String> jvmArgs;

        UpgradeJarInfo(boolean compactAware, List<String> jvmArgs) {
            this.compactAware = compactAware;
            this.jvmArgs = java.util.Objects.requireNonNull(jvmArgs);
        }
    }

    private CompactAgentLifecycleController(
        final ShutdownSynchronizer shutdownSynchronizer,
        final AgentPathHelper agentPathHelper,
        final InstalledPropertiesHelper installedPropertiesHelper,
        final Optional<String> mode,
        final Optional<Path> pidFile,
        final OSHelper osHelper)
    {
        this.shutdownSynchronizer = java.util.Objects.requireNonNull(shutdownSynchronizer);
        this.agentPathHelper = java.util.Objects.requireNonNull(agentPathHelper);
        this.mode = java.util.Objects.requireNonNull(mode);
        this.pidFile = java.util.Objects.requireNonNull(pidFile);
        this.osHelper = java.util.Objects.requireNonNull(osHelper);
        this.installedPropertiesHelper = java.util.Objects.requireNonNull(installedPropertiesHelper);

        // The shutdown hook, the worker and the signal timer threads all belong to this group, so
        // any of them with an uncaught exception ends up in uncaughtException and fatalError.
        final ThreadGroup threadGroup = new WorkerThreadGroup();

        // register worker-specific shutdown hook
        Runtime.getRuntime().addShutdownHook(
            new Thread(threadGroup, this::onShutdown, "WorkerShutdownHook"));

        // The worker is handed this controller, through which it can request shutdown, restart or
        // upgrade.
        final Runnable worker = new CompactAgentWorker(
            this,
            agentPathHelper,
            osHelper,
            installedPropertiesHelper);
        mainThread = new Thread(threadGroup, worker, "WorkerMain");
        // The context class loader is set to the loader of this class instead of being inherited
        // from the creating thread.
        mainThread.setContextClassLoader(getClass().getClassLoader());

        // A daemon thread, so the polling thread never keeps the JVM alive by itself.
        signalFileTimer = Executors.newScheduledThreadPool(1, (Runnable runnable) -> {
            final Thread t = new Thread(threadGroup, runnable, "SignalFileTimer");
            t.setDaemon(true);
            return t;
        });

        shutdownLogged = new AtomicBoolean();
    }

    // implements AgentControl

    public void shutdown() {
        // Records INTERNAL_REQUEST as the reason; exits with code 0 unless in service mode.
        shutdownWithReason(AgentShutdownReason.INTERNAL_REQUEST);
    }

    public void shutdownWithReason(final AgentShutdownReason reason) {
        log.info("Executing shutdown");
        executeShutdown(0, reason);
    }

    /**
     * Inspects the staged upgrade jar and refuses packages that are not compact-aware. It then
     * launches the agent executable with "_upgrade", the mode and the optional pid file, passes
     * the jar's JVM args through UPGRADE_JAVA_OPTS, and only then shuts down. An IOException from
     * reading the jar or starting the process is logged, and the agent keeps running.
     */
    public void upgrade() {
        log.info("Executing upgrade");

        try {
            final Path upgradeJarFile = getUpgradeJarFile();
            final UpgradeJarInfo info = getUpgradeJarInfo(upgradeJarFile);

            // this check runs before the upgrade process
            // is launched and before the shutdown is executed
            if (!info.compactAware) {
                log.error("Upgrade failed: compact agents require compact-aware upgrade packages");
                // Returning here leaves the agent running, with no child process started.
                return;
            }

            final Path agentExecutableFile = getAgentExecutableFile();

            final ProcessBuilder pb = new ProcessBuilder();
            pb.command().add(agentExecutableFile.toString());
            pb.command().add("_upgrade");
            // Arguments are positional: with no mode and pid file /opt/a/agent.pid the command is
            // [exe, _upgrade, start, /opt/a/agent.pid].
            pb.command().add(mode.orElse("start"));
            pidFile.ifPresent((path) -> pb.command().add(path.toString()));

            final String upgradeJavaOpts =
                createUpgradeJavaOpts(getUpgradeUnpackDirectory(), info.jvmArgs);
            // The child inherits this process's environment plus this one variable.
            pb.environment().put("UPGRADE_JAVA_OPTS", upgradeJavaOpts);
            pb.inheritIO();
            // The child is not waited for; shutdown follows at once.
            pb.start();

            // Reached only after a successful launch, so a failed start never shuts the agent
            // down.
            executeShutdown(0, AgentShutdownReason.SERVER_REQUESTED_UPGRADE);

        } catch (final IOException e) {
            log.error("Upgrade failed", e);
        }
    }

    public void restart() {
        restartWithReason(AgentShutdownReason.INTERNAL_REQUEST);
    }

    /**
     * Same launch as upgrade but with "_restart" and no extra environment. A failed launch is
     * logged, and the agent stays up with no shutdown.
     */
    public void restartWithReason(final AgentShutdownReason reason) {
        log.info("Executing restart");

        try {
            final Path agentExecutableFile = getAgentExecutableFile();

            final ProcessBuilder pb = new ProcessBuilder();
            pb.command().add(agentExecutableFile.toString());
            pb.command().add("_restart");
            pb.command().add(mode.orElse("start"));
            pidFile.ifPresent((path) -> pb.command().add(path.toString()));
            pb.inheritIO();
            pb.start();

            executeShutdown(0, reason);

        } catch (final IOException e) {
            log.error("Restart failed", e);
        }
    }

    public String getVersion() {
        final AgentVersion agentVersion = AgentVersion.getInstance();
        final String version = agentVersion.getVersion();
        return version;
    }

    /**
     * Called from the worker group's uncaught-exception handler. Outside service mode
     * executeShutdown exits with code 1. The halt is reached in service mode, or when shutdown was
     * already flagged and executeShutdown returned without exiting.
     */
    private void fatalError() {
        executeShutdown(1, AgentShutdownReason.FATAL_ERROR);
        Runtime.getRuntime().halt(1);
    }

    /**
     * Blocks until shutdown is flagged, then logs the recorded reason.
     */
    public void awaitShutdown() {
        shutdownSynchronizer.awaitShutdown();

        // ensure this is only logged once
        if (!(shutdownLogged.getAndSet(true))) {
            log.info("Shutdown in progress: reason is " + shutdownSynchronizer.getReason().getDescription());
        }
    }

    /**
     * In _testjvm mode the JVM exits with the test result, 0 or 1, before any worker starts. If
     * shutdown is already flagged, for example by an early Windows stop, nothing starts. Otherwise
     * signal file monitoring starts, except in service mode, and the worker runs on its own thread
     * while this thread joins it.
     */
    private void execute() throws IOException {
        if (isTestJvmMode()) {
            System.exit(testJvm());
        }
        if (!shutdownSynchronizer.isShutdown()) {
            if (!isServiceMode()) {
                // the signal file monitor is disabled in service mode
                log.debug("Starting signal file monitor thread");
                startMonitoringSignalFiles();
            }

            log.debug("Starting main thread");
            mainThread.start();
            try {
                // After the worker ends, awaitShutdown keeps execute from returning before a
                // shutdown reason is recorded.
                mainThread.join();
            } catch (final InterruptedException swallow) {
                // The interrupt flag is restored and execution falls through to awaitShutdown.
                Thread.currentThread().interrupt();
            }
            log.debug("Main thread completed");
            awaitShutdown();
        }
    }

    private boolean isTestJvmMode() {
        return mode.isPresent() && "_testjvm".equals(mode.get());
    }

    private boolean isServiceMode() {
        return mode.isPresent() && "_service".equals(mode.get());
    }

    /**
     * Echoed inside OK[...] on success; empty when unset.
     */
    private String getTestJvmSecret() {
        return System.getProperty("testjvm.secret", "").trim();
    }

    /**
     * An empty id skips the server connection test.
     */
    private String getTestJvmServerVerifyId() {
        return System.getProperty("testjvm.verifyId", "").trim();
    }

    /**
     * Runs the checks in order and stops at the first failure. Any Throwable, including an error
     * such as a missing class, prints its stack trace to stderr and gives exit code 1. Otherwise
     * the report goes to stdout and 0 is returned.
     */
    private int testJvm() {
        try {
            testJvmVersionCompatibility();
            testJvmNativeLibraryCompatibility();
            testJvmSslSupportCompatibility();
            reportJvmTestSuccess();
            return 0;
        } catch (final Throwable t) {
            t.printStackTrace(System.err);
            return 1;
        }
    }

    private void testJvmVersionCompatibility() {
        final Runtime.Version version = Runtime.version();
        // Feature release 10 fails; 11 and 17 pass.
        if (version.feature() < 11) {
            throw new RuntimeException(
                "unacceptable java version: version=" + version.toString());
        }
    }

    private void testJvmNativeLibraryCompatibility() throws ClassNotFoundException {
        if (osHelper.isWindows()) {
            // On Windows, loading this class by name checks that it can be found and initialized;
            // other platforms skip the check.
            Class.forName("com.torrotix.winapi.WinApi");
        }
    }

    private void testJvmSslSupportCompatibility() throws IOException {
        final String verifyId = getTestJvmServerVerifyId();
        // the connection test is skipped when no verifyId is set
        if (!verifyId.isEmpty()) {
            // Connection settings come from installed.properties. A missing file raises
            // IOException, which fails the test.
            final SortedProperties props = installedPropertiesHelper.readProperties();
            final WebAgentCommConfig config = new WebAgentCommConfig(agentPathHelper, props);
            final WebSocketConfigTester tester = new WebSocketConfigTester(new ApiClientFactory());
            final WebSocketConfigTestResultCollector collector =
                new WebSocketConfigTestResultCollector();
            tester.test(verifyId, config, collector);
            final WebSocketConfigTestResult result = collector.getResult();
            // When the result does not reach a pass threshold of 1, each failed path is attached
            // as a suppressed exception with its cause, so the printed stack trace lists every
            // failure.
            if (!result.isPassThresholdReached(1)) {
                final RuntimeException exception = new RuntimeException("cannot connect to server");
                for (final WebSocketConfigTestListener.TestFail fail : result.getFails()) {
                    exception.addSuppressed(new RuntimeException(
                        "path=" + fail.getTest().getPath(),
                        fail.getFailure()));
                }
                throw exception;
            }
        }
    }

    private void reportJvmTestSuccess() throws IOException {
        final ActiveJavaInfoHelper helper = new ActiveJavaInfoHelper(Environment.getGlobalInstance());
        final String vendor = encodeTestProperty(helper.getVendor());
        final String version = encodeTestProperty(helper.getVersion());
        // With secret s1, vendor X and version 17, the output is three lines, "OK[s1]", "vendor=X"
        // and "version=17", each ending in \n.
        final String message =
            String.format("OK[%s]\nvendor=%s\nversion=%s\n", getTestJvmSecret(), vendor, version);
        // Written as UTF-8 bytes, so the platform default charset does not affect the encoding.
        System.out.write(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps each value on one line of the report. Backslashes are escaped first, so the backslash
     * added for a newline is not doubled: C:\x, a newline, then y becomes C:\\x\ny.
     */
    private String encodeTestProperty(final String value) {
        // escape backslashes and newlines
        return value
            .replace("\\", "\\\\")
            .replace("\n", "\\n");
    }

    /**
     * The synchronizer's previous state decides the outcome. Only the caller that first flags
     * shutdown goes on, and outside service mode it calls System.exit with the code, which runs
     * the shutdown hook. In service mode only the flag is set, and the method returns.
     */
    private void executeShutdown(final int code, final AgentShutdownReason reason) {
        final boolean continueShutdown = !(shutdownSynchronizer.getAndSetShutdown(reason));

        // prevent shutdown from executing multiple times
        if (continueShutdown) {
            // in _service mode the java process is not exited here

            if (!isServiceMode()) {
                if (log.isDebugEnabled()) {
                    log.debug("Exiting (code " + code + ")");
                }

                // System.exit runs the shutdown hooks, including onShutdown, which starts the
                // one-second halt thread.
                System.exit(code);
            }
        }
    }

    /**
     * Runs on the JVM shutdown hook thread, including when the JVM is stopped by a signal rather
     * than by executeShutdown. The flag is set first, so anything blocked in awaitShutdown is
     * released before termination is forced.
     */
    private void onShutdown() {
        log.debug("Shutdown callback starting");
        // unconditionally set the shutdown status

        shutdownSynchronizer.getAndSetShutdown(AgentShutdownReason.INTERNAL_REQUEST);

        // the termination forcer is started after
        // the shutdown status has been set

        startTerminationForcer();
        log.debug("Shutdown callback complete");
    }

    private void startTerminationForcer() {
        // in _service mode, termination is not forced

        if (!isServiceMode()) {
            // A daemon thread, so it never holds the JVM open by itself.
            final Thread t = new Thread(this::forceTermination, "TerminationForcer");
            t.setDaemon(true);
            t.start();
        }
    }

    private void forceTermination() {
        // pause slightly to give everything time to shutdown
        try {
            // After 1000 ms the JVM halts at once, without waiting for remaining hooks or
            // non-daemon threads.
            Thread.sleep(1000);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        Runtime.getRuntime().halt(0);
    }

    /**
     * Opening the jar throws IOException when the file is missing or unreadable, which aborts the
     * upgrade. A jar without a manifest counts as not compact-aware. Compact-Aware is true only
     * when its trimmed value parses as true, ignoring case: " TRUE " passes, "yes" does not.
     */
    private UpgradeJarInfo getUpgradeJarInfo(final Path upgradeJarFile) throws IOException {
        final List<String> jvmArgs = new ArrayList<>();
        final boolean compactAware;
        try (final JarFile upgradeJar = new JarFile(upgradeJarFile.toFile())) {
            final Manifest manifest = upgradeJar.getManifest();
            final Attributes attributes =
                manifest != null ? manifest.getMainAttributes() : new Attributes();

            final String compactAwareString = attributes.getValue("Compact-Aware");
            compactAware = compactAwareString != null && Boolean.parseBoolean(compactAwareString.trim());

            // Optional entry; without it the argument list stays empty. Its stream is read inside
            // the try, while the jar is still open.
            final ZipEntry entry = upgradeJar.getEntry("jvmargs");
            if (entry != null) {
                final InputStream in = upgradeJar.getInputStream(entry);
                jvmArgs.addAll(read(in));
            }
        }
        return new UpgradeJarInfo(compactAware, Collections.unmodifiableList(jvmArgs));
    }

    /**
     * Cuts everything from the first # and trims, returning null when nothing is left. "-Xmx512m #
     * heap" gives "-Xmx512m", "  # note" gives null, and a # inside an argument also cuts it.
     */
    private String trimToNull(String value) {
        if (value != null) {
            int pound = value.indexOf('#');
            if (pound != -1) {
                value = value.substring(0, pound);
            }

            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * One JVM argument per line of UTF-8 text, kept in file order, with blank and comment-only
     * lines skipped. Spaces inside a line stay part of that one argument. Closing the reader also
     * closes the given stream.
     */
    private List<String> read(final InputStream in) throws IOException {
        final List<String> arguments = new ArrayList<>();
        try (
            final Reader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            final BufferedReader reader = new BufferedReader(isr);
        ) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = trimToNull(line);
                if (line != null) {
                    arguments.add(line);
                }
            }
        }
        return arguments;
    }

    /**
     * Puts the unpack directory first, then the jar's arguments, escapes each for the target shell
     * (sh through Unix.escapeSh, Windows through WinEscape), and joins them with single spaces.
     * For example, [-Dagent.unpackDirectory=/x, -Xmx1g] is escaped element by element, then
     * joined.
     */
    private String createUpgradeJavaOpts(
        final Path unpackDirectory,
        final List<String> upgraderJvmArgs)
    {
        Function<String, String> escaper = Unix::escapeSh;
        if (osHelper.isWindows()) {
            escaper = WinEscape::escape;
        }

        final Stream<String> args =
            Stream.concat(
                Stream.of(
                    "-Dagent.unpackDirectory=" + unpackDirectory.toString()),
                upgraderJvmArgs.stream());
        return args.map(escaper).collect(Collectors.joining(" "));
    }

    private Path getUpgradeUnpackDirectory() {
        return agentPathHelper.getUpgradeUnpackDirectory();
    }

    private Path getUpgradeJarFile() {
        return agentPathHelper.getUpgradeJarFile();
    }

    private Path getAgentExecutableFile() {
        return agentPathHelper.getAgentExecutableFile();
    }

    private Path getShutdownSignalFile() {
        return agentPathHelper.getShutdownSignalFile();
    }

    private Path getRestartSignalFile() {
        return agentPathHelper.getRestartSignalFile();
    }

    /**
     * Leftover signal files from before startup are deleted first, so they cannot trigger an
     * immediate shutdown or restart. Polling starts after 500 ms and repeats 500 ms after each run
     * ends.
     */
    private void startMonitoringSignalFiles() throws IOException {
        Files.deleteIfExists(getShutdownSignalFile());
        Files.deleteIfExists(getRestartSignalFile());
        signalFileTimer.scheduleWithFixedDelay(
            this::handleSignalFiles,
            500L,
            500L,
            TimeUnit.MILLISECONDS);
    }

    /**
     * The shutdown file is checked before the restart file, and at most one is acted on per poll.
     * Throwable is caught because an exception escaping a scheduleWithFixedDelay task cancels all
     * later runs.
     */
    private void handleSignalFiles() {
        try {
            if (handleSignalFile(
                getShutdownSignalFile(),
                () -> {
                    shutdownWithReason(AgentShutdownReason.SHUTDOWN_SIGNAL_FILE);
                }))
            {
                return;
            }

            if (handleSignalFile(
                getRestartSignalFile(),
                () -> {
                    restartWithReason(AgentShutdownReason.RESTART_SIGNAL_FILE);
                }))
            {
                return;
            }
        } catch (final Throwable e) {
            log.error("Process failed to change state", e);
        }
    }

    /**
     * The file is deleted before the action runs: outside service mode the action can exit the
     * JVM, and a file left in place could be acted on again by a later poll.
     */
    private boolean handleSignalFile(final Path file, final Runnable action) throws IOException {
        if (Files.exists(file)) {
            Files.deleteIfExists(file);
            action.run();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends uncaught exceptions from threads in this group to a fatal log entry and then to
     * fatalError, which ends the process with code 1 unless the JVM already exited.
     */
    class WorkerThreadGroup extends ThreadGroup {
        WorkerThreadGroup() {
            super("WorkerMainThreadGroup");
        }

        @Override()
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            log.fatal("Fatal error in worker thread " + thread, throwable);
            fatalError();
        }
    }
}
