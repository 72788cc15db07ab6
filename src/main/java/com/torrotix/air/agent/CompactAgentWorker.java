/*
 * Starts and runs a single agent process and forwards its shutdown, restart and version calls to
 * the wrapped AgentControl. run takes an exclusive file lock and then calls startAgent, which
 * works through a fixed sequence: validate installed properties, upgrade, fill in a generated id
 * and name, encrypt stored secrets, copy every property into JVM system properties, build the
 * plugin runtime, and start the WebSocket client. It then blocks until shutdown. Each change to
 * the installed properties is written back through propertiesHelper right away. JVM system
 * properties are shared state that later steps read, so the order of these steps matters.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectoryImpl;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactoryImpl;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.comm.test.WebSocketConnectionConfigurationMigrater;
import com.torrotix.air.agent.javahome.JavaHomeConfig;
import com.torrotix.air.agent.javahome.JavaHomeExecTester;
import com.torrotix.air.agent.javahome.JavaHomeFactory;
import com.torrotix.air.agent.javahome.JavaHomeFastTester;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.agent.javahome.JavaHomeSearcherFactory;
import com.torrotix.air.agent.javahome.JavaHomesDirectory;
import com.torrotix.air.agent.javahome.JavaPackageFactory;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.air.agent.upgrade.CompactMigrationHelper;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.agent.upgrade.PidFileHelper;
import com.torrotix.air.agent.upgrade.PidHelper;
import com.torrotix.air.agent.upgrade.PluginRemovalUpgrade;
import com.torrotix.air.agent.upgrade.ScriptUpgrade;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.PinLimitException;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.FetcherHttp;
import com.torrotix.air.plugin_command.runtime.PluginJavaOpts;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.air.zos.CheckRDT;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.agent.log.FlushingThread;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.ExeFingerprinter;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Bootstraps and manages the compact agent.
 */
public class CompactAgentWorker
implements AgentConstants, AgentControlNoUpgrade, Runnable {
    // === Java Dist platform support ===
    private static final Set<JavaDistPlatform> javaDistSupportedPlatforms =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            // @formatter:off

            // Linux x86
            new JavaDistPlatform(OS.LINUX, CPU.X86),
            new JavaDistPlatform(OS.LINUX, CPU.X86_64),

            // Linux arm
            new JavaDistPlatform(OS.LINUX, CPU.ARM),
            new JavaDistPlatform(OS.LINUX, CPU.ARM64),

            // Linux IBM Power
            new JavaDistPlatform(OS.LINUX, CPU.PPC),
            new JavaDistPlatform(OS.LINUX, CPU.PPC64),
            new JavaDistPlatform(OS.LINUX, CPU.PPC64LE),

            // Linux IBM Z
            new JavaDistPlatform(OS.LINUX, CPU.S390X),

            // OS X Intel
            new JavaDistPlatform(OS.MACOS, CPU.X86_64),

            // OS X apple silicon
            new JavaDistPlatform(OS.MACOS, CPU.ARM64),

            // Windows Intel
            new JavaDistPlatform(OS.WINDOWS, CPU.X86_64),
            new JavaDistPlatform(OS.WINDOWS, CPU.X86)
            // @formatter:on
        )));

    /**
     * System property that, when it parses as true, makes the step pool an unbounded cached pool
     * instead of a fixed-size one.
     */
    private static final String EXEC_EXECUTOR_UNLIMITED_KEY =
        "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorUnlimited";
    private static final String EXEC_EXECUTOR_UNLIMITED_DEFAULT =
        Boolean.FALSE.toString();

    /**
     * System property giving the number of step threads per processor; zero, negative or
     * unparseable values fall back to 4.
     */
    private static final String EXEC_EXECUTOR_SCALE_KEY =
        "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorScale";
    private static final int EXEC_EXECUTOR_SCALE_DEFAULT = 4;

    /**
     * System property that overrides the processor count used to size the step pool; the default
     * of -1 means the real core count is used.
     */
    private static final String EXEC_EXECUTOR_PROCESSOR_COUNT_KEY =
        "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorProcessorCount";
    private static final int EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT = -1;

    /**
     * Read from the installed properties, not from system properties; when true, the java-dist
     * feature is turned off and the no-upgrade feature is advertised.
     */
    private static final String CONTAINERIZED_KEY =
        "agent.containerized";


    /**
     * Static, so it is shared by every worker in the JVM; shutdownWithReason checks it for null
     * before using it.
     */
    private static Thread log4jFileWatcherThread;

    /**
     * Sizes the pool that runs plugin steps. Only a system property parsing as true gives an
     * unbounded pool. Otherwise the size is scale times processor count, where Integer.getInteger
     * returns the default for missing or non-numeric values. For example, with no properties set
     * on an 8-core host the pool has 4 * 8 = 32 threads; with scale 2 and processor count 3 it has
     * 6.
     */
    protected static ExecutorService createStepExecutionPool(
        ThreadFactory threadFactory
    ) {
        // Boolean.parseBoolean accepts only "true", ignoring case; any other text, such as "yes",
        // keeps the fixed pool.
        boolean execExecutorUnlimited =
            Boolean.parseBoolean(System.getProperty(
                EXEC_EXECUTOR_UNLIMITED_KEY,
                EXEC_EXECUTOR_UNLIMITED_DEFAULT
            ));

        if (execExecutorUnlimited) {
            return Executors.newCachedThreadPool(threadFactory);
        }

        int scale = Integer.getInteger(
            EXEC_EXECUTOR_SCALE_KEY,
            EXEC_EXECUTOR_SCALE_DEFAULT
        );

        // Keeps maxThreads positive, because newFixedThreadPool rejects a size of zero or less.
        if (scale <= 0) {
            scale = EXEC_EXECUTOR_SCALE_DEFAULT;
        }

        // Lets the pool be sized for a different core count than the JVM reports, for example when
        // the JVM's view of CPUs is too small.
        int processorCount = Integer.getInteger(
            EXEC_EXECUTOR_PROCESSOR_COUNT_KEY,
            EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT
        );

        // ignore any processorCount <= 0, get the actual core count
        if (processorCount <= 0) {
            processorCount = Runtime.getRuntime().availableProcessors();
        }

        // Example: scale 4 and processorCount 6 give a fixed pool of 24 threads.
        int maxThreads = scale * processorCount;

        return Executors.newFixedThreadPool(maxThreads, threadFactory);
    }


    // === Agent Worker ===

    private final AgentControl agentControl;
    private final AgentPathHelper agentPathHelper;
    private final OSHelper osHelper;
    private final InstalledPropertiesHelper propertiesHelper;

    private Logger log;

    /**
     * Exclusivity lock set by run; while this worker holds it, a second agent using the same lock
     * file starts and immediately shuts down.
     */
    private FileLock lock;
    /**
     * Started in startAgent with a 1000 ms interval and passed to the plugin runtime.
     */
    private FlushingThread flushingThread;


    /**
     * Any null collaborator fails construction at once with a NullPointerException rather than
     * later during startup.
     */
    public CompactAgentWorker(
        AgentControl agentControl,
        AgentPathHelper agentPathHelper,
        OSHelper osHelper,
        InstalledPropertiesHelper propertiesHelper
    ) {
        this.agentControl = Objects.requireNonNull(agentControl);
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.propertiesHelper = Objects.requireNonNull(propertiesHelper);
    }


    /**
     * Entry point. Reads the installed properties, takes the lock, and starts the agent or shuts
     * down with AGENT_ALREADY_RUNNING. startAgent handles its own failures by exiting the JVM, so
     * the catch here mostly covers failures in reading properties and taking the lock, which end
     * in a FATAL_ERROR shutdown.
     */
    @Override
    public final void run() {
        Logger log = getLog();

        try {
            SortedProperties props =
                propertiesHelper.readProperties();

            // The lock is stored in a field so it stays referenced for the life of the worker
            // rather than only inside this method.
            lock = acquireAgentExclusivityLock(props);

            // Null covers both a lock held by another process and an IOException that was logged
            // while trying to take it.
            if (lock == null) {
                log.error("The agent is already running");

                shutdownWithReason(AgentShutdownReason.AGENT_ALREADY_RUNNING);
            }
            else {
                startAgent(props);
            }
        }
        catch (Throwable t) {
            // Some throwables have no message, so their toString is used instead to keep the
            // logged text meaningful.
            String message = Objects.toString(t.getMessage(), t.toString());

            log.fatal(message, t);

            shutdownWithReason(AgentShutdownReason.FATAL_ERROR);
        }
    }


    @Override
    public void shutdown() {
        shutdownWithReason(AgentShutdownReason.INTERNAL_REQUEST);
    }

    /**
     * All shutdown paths pass through here, so memory usage is logged and the watcher thread is
     * interrupted before the AgentControl is told to stop.
     */
    @Override
    public void shutdownWithReason(AgentShutdownReason reason) {
        getLog().info("Initiating shutdown");

        // Logs memory first, so a shutdown caused by memory pressure leaves a record.
        DiagnosticLoggingUtil.logJVMMemoryUsage();

        // If we have the Log4J file watcher thread, interrupt it in case it
        // is stuck waiting on a timer
        if (log4jFileWatcherThread != null) {
            log4jFileWatcherThread.interrupt();
        }

        // The actual stop is delegated; this method only adds logging and the watcher interrupt.
        getAgentControl().shutdownWithReason(reason);
    }

    @Override
    public void awaitShutdown() {
        getAgentControl().awaitShutdown();
    }


    @Override
    public void restart() {
        restartWithReason(AgentShutdownReason.INTERNAL_REQUEST);
    }

    /**
     * Unlike shutdownWithReason, a restart leaves the Log4J watcher thread alone and only logs
     * memory before delegating.
     */
    @Override
    public void restartWithReason(AgentShutdownReason reason) {
        getLog().info("Initiating restart");

        DiagnosticLoggingUtil.logJVMMemoryUsage();

        getAgentControl().restartWithReason(reason);
    }

    @Override
    public void migrateCommunicationConfiguration(
        String serverUri,
        String relayUri
    ) throws Exception {
        // Passing null for both truststore values makes setProperty remove agentcomm.truststore
        // and agentcomm.truststore.password from the stored properties.
        migrateCommunicationConfiguration(serverUri, relayUri, null, null);
    }

    /**
     * Rewrites the communication keys in installed properties and then restarts, so the new values
     * are only used after the restart. Null or blank arguments delete the matching key instead of
     * storing an empty value.
     */
    public void migrateCommunicationConfiguration(
        String serverUri,
        String relayUri,
        String trustStore,
        String trustStorePassword
    ) throws Exception {
        // The properties are re-read from disk here rather than taken from startup, so changes
        // stored since startup are kept.
        getLog().info("Migrating to Web configuration");

        // read props
        SortedProperties props = propertiesHelper.readProperties();

        // migrate to web
        setProperty(props, "agentcomm.server.uri", serverUri);
        setProperty(props, "agentcomm.proxy.uri", relayUri);

        setProperty(props, "agentcomm.truststore", trustStore);
        // encryptProperty returns null or blank input unchanged, so setProperty then removes the
        // password key; text that is already encrypted is stored as given.
        setProperty(props, "agentcomm.truststore.password",
            encryptProperty(trustStorePassword));

        // write props
        propertiesHelper.storeProperties(props);

        // restart
        restart();
    }


    @Override
    public String getVersion() {
        return getAgentControl().getVersion();
    }


    protected AgentControl getAgentControl() {
        return agentControl;
    }


    /**
     * Hook that returns true here; it gates the compact feature flag, java-dist support and the
     * removal of obsolete monitor/worker files.
     */
    protected boolean isCompact() {
        return true;
    }


    /**
     * A missing key defaults to "false", and only "true" (ignoring case) counts as containerized.
     */
    protected boolean isContainerized(SortedProperties props) {
        return Boolean.parseBoolean(props.getProperty(CONTAINERIZED_KEY, "false"));
    }


    /**
     * Java distribution support needs a compact agent that is not containerized and runs on one of
     * the listed OS/CPU pairs. Example: Linux on ARM64 gives true; Windows on ARM64 gives false
     * because that pair is not in the set.
     */
    protected boolean isJavaDist(SortedProperties props) {
        if (isCompact()) {
            if (isContainerized(props)) {
                return false;
            }

            OSHelper helper = getOSHelper();
            JavaDistPlatform thisPlatform = new JavaDistPlatform(helper.getOs(),
                helper.getCpu());

            // Membership test against the fixed, unmodifiable platform set built once for the
            // class.
            return javaDistSupportedPlatforms.contains(thisPlatform);
        }

        return false;
    }

    /**
     * Always true here; startWebAgentComm uses it to add the compact-capable feature.
     */
    protected boolean isCompactCapable() throws IOException, InterruptedException {
        return true;
    }

    /*
     * Load the known environment variables into the Environment singleton for
     * use by anything that runs within the agent.
     */
    private void loadEnvironmentVariables() {
        // Runs first in startAgent, so code started later in the agent sees the updated
        // Environment.
        Environment.getGlobalInstance()
            .update(new EnvironmentVariableUpdater());
    }

    /**
     * Logs useful information for diagnosing startup problems.
     */
    private void logDiagnosticInfo(
        Properties props
    ) {
        // The values logged come straight from the locked/ keys; a missing key shows up as "null"
        // through string concatenation.
        Logger log = getLog();

        log.info("=== Begin Diagnostic Info ===");

        DiagnosticLoggingUtil.logStartup();

        log.info("Agent Version: "
            + AgentVersion.getInstance().getVersion());
        log.info("Agent Home: "
            + props.getProperty("locked/agent.home"));
        log.info("Agent ID: "
            + props.getProperty("locked/agent.id"));
        log.info("Agent Broker URL: "
            + props.getProperty("locked/agent.brokerUrl"));

        log.info("=== End Diagnostic Info ===");
    }


    /**
     * Startup sequence. Validation runs before any property is used, the upgrade runs before the
     * id and name are filled in, properties are copied to system properties before the HTTP client
     * and plugin runtime read them, and the method ends by blocking in awaitShutdown. Every
     * failure ends in System.exit(1).
     */
    protected void startAgent(SortedProperties props) throws Exception {
        Logger log = getLog();

        try {
            loadEnvironmentVariables();

            logDiagnosticInfo(props);

            // A missing required key throws WebAgentCommConfigException, which the first catch
            // turns into a short fatal message and exit code 1.
            validateAgentStartupProperties(props);

            // getVendor throws a RuntimeException when the manifest gives no vendor; the general
            // catch handles it with a full stack trace and exit.
            initVendorNameProperty(props);

            // Get our agent version for comparison later
            String agentVersion = null;
            // Failing to read the version does not stop startup; "unknown" is passed to the
            // upgrader instead.
            try {
                agentVersion = AgentVersion.getInstance().getVersion();
            }
            catch (Throwable t) {
                log.warn("Problems determining agent version!", t);
                agentVersion = "unknown";
            }

            // Get our agent binary version for comparison with the config version
            String binaryVersion = null;
            try {
                binaryVersion = AgentVersion.getInstance().getBinaryVersion();
            }
            catch (Throwable t) {
                log.warn("Problems determining agent binary version! Skipping upgrade attempt", t);
                binaryVersion = "unknown";
            }

            log.info("Starting agent with configuration version " + agentVersion);
            log.info("Starting agent with binary version " + binaryVersion);

            // Perform agent upgrade
            AgentUpgrader upgrader =
                setupAgentUpgrader(props, agentVersion, binaryVersion);

            // A true result requests a restart through restartWithReason; otherwise the version is
            // read again, so later use sees the value reported after the upgrade.
            boolean restart = upgrader.upgrade();
            if (restart) {
                // Restart the agent
                restart();
            }
            else {
                // Get our agent version for comparison later
                agentVersion = AgentVersion.getInstance().getVersion();
            }

            // This does nothing unless the agent is compact and the post-migration marker file
            // exists.
            removeObsoleteMonitorWorkerFiles();

            // Get the agent id and generate one if blank
            String agentId = props.getProperty("locked/agent.id");
            // A missing or blank id is replaced with a generated one that is written to disk at
            // once, so later starts reuse the same id.
            if (StringUtils.isBlank(agentId)) {
                agentId = UniqueIDGenerator.getNextID();
                props.setProperty("locked/agent.id", agentId);
                propertiesHelper.storeProperties(props);
            }
            else {
                // The trimmed id is used only in memory; the stored value is not rewritten.
                agentId = agentId.trim();
            }

            String agentName = props.getProperty("locked/agent.name");
            // A blank name is generated from the local host and the agent home according to
            // locked/agent.name.scheme, then stored.
            if (StringUtils.isBlank(agentName)) {
                agentName = generateAgentName(props);
                props.setProperty("locked/agent.name", agentName);
                propertiesHelper.storeProperties(props);
            }

            // Encrypt stored passwords that are still in plain text
            try {
                // Plain-text passwords are replaced in place and each is saved right away. A
                // GeneralSecurityException is only logged, and startup continues with the stored
                // value left as it was.
                String keystorePasswordProp = props.getProperty("locked/agent.keystore.pwd");
                
                if( (keystorePasswordProp != null) && 
                   (!CryptStringUtil.isEncrypted(keystorePasswordProp)) ) {
                    // The keystore password goes through scramble, while the truststore password
                    // below goes through encrypt; both steps are skipped when isEncrypted already
                    // returns true.
                    props.setProperty("locked/agent.keystore.pwd", CryptStringUtil.scramble(keystorePasswordProp));
                    propertiesHelper.storeProperties(props);
                }
                
                String truststorePasswordProp = props.getProperty("agentcomm.truststore.password");
                if( (truststorePasswordProp != null) &&
                    (!CryptStringUtil.isEncrypted(truststorePasswordProp)) ) {
                    // Surrounding whitespace is removed before encryption, so it does not become
                    // part of the stored secret.
                    truststorePasswordProp = truststorePasswordProp.trim();
                    props.setProperty("agentcomm.truststore.password", CryptStringUtil.encrypt(truststorePasswordProp));
                    propertiesHelper.storeProperties(props);
                }
            }
            catch (GeneralSecurityException e) {
                log.warn("Exception trying to encrypt the keystore password", e);
            }

            try {
                // A blank or missing token is left alone; the encrypted value is written to disk
                // by the storeProperties call after the marker keys are removed.
                String zosServerTokenProp = props.getProperty("server.token");

                if (!(StringUtils.isBlank(zosServerTokenProp))) {
                    if (!CryptStringUtil.isEncrypted(zosServerTokenProp)) {
                        props.setProperty(
                                "server.token",
                                CryptStringUtil.encrypt(zosServerTokenProp));
                    }
                }
            }
            catch (GeneralSecurityException e) {
                log.warn("Exception trying to encrypt the server token", e);
            }
            
            // Runs before installed properties are copied into system properties, so only an
            // Impersonater path given at JVM launch is seen here.
            configureWindowsImpersonaterExe();
            
            // remove the compact/monolithic marker properties
            props.remove("agent.compact");
            // This store also saves any server token encrypted above, even when neither marker key
            // was present.
            props.remove("agent.monolithic");
            propertiesHelper.storeProperties(props);

            // Can turn on pin limit enforcement, or fail startup with a configuration error when
            // the pinned-key directory reports a PinLimitException.
            configurePinLimitEnforcement(props);

            // look for agent comm config changes
            WebAgentCommConfig webAgentCommConfig =
                new WebAgentCommConfig(getAgentPathHelper(), props);

            // Parse out the agent home from config
            String agentHomeStr = props.getProperty("locked/agent.home");
            // Validation has already confirmed this key exists, so the File is built from a
            // non-null value.
            File agentHomeDir = new File(agentHomeStr);

            // Copy our properties over to the system properties
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());

                // Every installed property, including locked/ keys, becomes a system property and
                // overwrites any existing value with the same key. Later steps read
                // plugin.javaopts.file, java.io.tmpdir and verify.server.identity as system
                // properties, so all three can be set in installed properties.
                System.setProperty(key, value);
            }

            // Determine if we're running in RD&T or zDT and set that to a system property
            if (System.getProperty("os.name").equals("z/OS")) {
                // An unset or blank AGENT_BIN_HOME falls back to AGENT_HOME, the same rule
                // setupAgentUpgrader uses.
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                if (agentBinHome == null || agentBinHome.trim().equals("")) {
                    agentBinHome = System.getenv("AGENT_HOME");
                }

                File agentBinHomeDir = new File(agentBinHome);
                // The check executable is resolved under the binary home's native directory, and
                // its canonical path is passed to CheckRDT.
                File checkRdtPath = new File(agentBinHomeDir, "/native/CheckRDT.exe");
                CheckRDT rdtCheck = new CheckRDT(checkRdtPath.getCanonicalPath());
                // os.isRDT is only ever set to "true"; outside such an environment the property is
                // left unset.
                if (rdtCheck.isRdtEnvironment()) {
                    System.setProperty("os.isRDT", "true");
                    log.info("Agent is running in RD&T or zDT environment.");
                }
            }

            // The environment variable can only turn verification on: a trimmed, case-insensitive
            // "true" sets the property, and any other value leaves whatever the installed
            // properties supplied.
            String verifyServerIdentityString = System.getenv().get("UC_TLS_VERIFY_CERTS");
            if (verifyServerIdentityString != null) {
                verifyServerIdentityString = verifyServerIdentityString.trim();
            }

            if (Boolean.parseBoolean(verifyServerIdentityString)) {
                System.setProperty("verify.server.identity", "true");
            }

            // Must run after the verification property is settled, because createHttpClient reads
            // verify.server.identity from system properties.
            HttpClient httpClient = createHttpClient(webAgentCommConfig, props);

            // initialize plugin runtime
            File pluginStorageDir = new File(agentHomeDir, "var/plugins");
            // Failing to create the directory is logged but does not stop startup.
            if (!pluginStorageDir.exists()) {
                boolean pluginDirCreated = pluginStorageDir.mkdirs();
                if (!pluginDirCreated) {
                    log.error("The agent's plugin directory could not be " +
                            "created. This could cause issues when trying " +
                            "to add or use plugins with the agent.");
                }
            }
            // check agent properties for default encoding
            String systemEncoding = props.getProperty("system.default.encoding", "UTF-8");
                    
            // create shell helper with the default encoding
            ShellHelper shellHelper = new ShellHelper(Charset.forName(systemEncoding));
            // set the singleton so other classes will get this helper instead of the default
            shellHelper.setSuppressIllegalReflectiveAccessWarnings(
                    getBoolean(props, "suppress.illegalReflectiveAccessWarnings", true));
            // The helper uses system.default.encoding (UTF-8 by default), and an unknown charset
            // name makes Charset.forName throw, which ends startup. Reflective-access warnings are
            // suppressed unless the key is set to something other than true; a blank value counts
            // as true through getBoolean.
            ShellHelper.setInstance(shellHelper);
                    
            AutomationPluginRuntimeMarshallEngine engine =
                AutomationPluginRuntimeMarshallEngine.getInstance();

            String fetcherServerHeaderName = null;
            // The server-contacted header name is passed to the fetcher only when the check is
            // enabled; it is enabled unless the property says "false", and null turns it off.
            if (Boolean.valueOf(props.getProperty("plugin.enable.server.reached.check", "true"))) {
                fetcherServerHeaderName = "X-UCD-Server-Contacted";
            }

            // Started before the runtime is built, because the runtime is handed the running
            // thread.
            flushingThread = new FlushingThread(1000L);
            flushingThread.start();

            FetcherHttp fetcher = new FetcherHttp(pluginStorageDir, httpClient, fetcherServerHeaderName);
            // The options file path can be overridden through the system properties copied above
            // and is resolved against the agent home directory.
            File javaOptsFile = new File(agentHomeDir, System.getProperty("plugin.javaopts.file", "/conf/plugin-javaopts.conf"));

            AutomationPluginRuntime runtime =
                new AutomationPluginRuntime(
                    fetcher,
                    engine,
                    new PluginJavaOpts(javaOptsFile, getOSHelper().isWindows()),
                    flushingThread
                );

            // display runtime details in the plugin output
            runtime.setDisplayDetailsInOutput(true);

            // ensure the agent's temp directory exists
            String systemTemp = System.getProperty("java.io.tmpdir");
            File tempDir = new File(systemTemp);
            // Creation is attempted only when the directory is missing; a failure is logged and
            // startup continues.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                log.error("The agent's temp directory could not be created. This could cause issues when the agent for running jobs/steps.");
            }

            // start communication with the server
            startWebAgentComm(
                props,
                webAgentCommConfig,
                agentName,
                getAgentControl(),
                runtime,
                fetcher
            );

            log.info("Agent started");

            // NOTE: agent comm is running in background threads
            awaitShutdown();

        }
        catch (WebAgentCommConfigException e) {
            // Configuration errors get only their message at fatal level, with the stack trace
            // logged at debug level. Logging is wrapped in its own try so that the exit in finally
            // always runs.
            try {
                // pithy error
                log.fatal(e.getMessage());

                // verbose error
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
            }
            catch (Throwable e1) {
                // discard error
            }
            finally {
                System.exit(1);
            }
        }
        catch (Throwable t) {
            // verbose error regardless
            try {
                // Unexpected failures pass the throwable as both the message and the cause, so the
                // full stack trace is always logged before exit code 1.
                log.fatal(t, t);
            }
            catch (Throwable e) {
                // discard error
            }
            finally {
                System.exit(1);
            }
        }
    }

    /**
     * Checks only that each key is present: an empty value such as "locked/agent.home=" passes,
     * because only null fails.
     */
    protected void validateAgentStartupProperties(
        SortedProperties props
    ) throws WebAgentCommConfigException {
        validateProp(props, "locked/agent.home");
        validateProp(props, "locked/agent.keystore");
        validateProp(props, "locked/agent.keystore.pwd");

        // web properties
        validateWebAgentStartupProperties(props);
    }

    private void validateWebAgentStartupProperties(
        SortedProperties props
    ) throws WebAgentCommConfigException {
        validateProp(props, "agentcomm.server.uri");
    }

    /**
     * Logs which key is missing and how to fix it, then throws so that startAgent exits.
     */
    private void validateProp(
        SortedProperties props,
        String propName
    ) throws WebAgentCommConfigException {
        String propVal = props.getProperty(propName);

        if (propVal == null) {
            getLog().fatal("The required property " + propName
                + " was not found. Please add it to "
                + "installed.properties and restart the agent.");

            throw new WebAgentCommConfigException("Missing property: "
                + propName);
        }
    }

    /**
     * Returns the default when the key is missing or blank; otherwise parses the trimmed text.
     * Examples: " TRUE " gives true, "   " gives the default, and "yes" gives false.
     */
    private boolean getBoolean(
        Properties props,
        String key,
        boolean defaultVal
    ) {
        String val = props.getProperty(key);

        if (val != null) {
            val = val.trim();

            if (val.length() > 0) {
                return Boolean.parseBoolean(val);
            }
        }

        return defaultVal;
    }

    /**
     * Reads the pinned server keys with enforcement on or off according to the stored flag
     * (default false). When the pin limit is not exceeded, the flag is set to true and saved, so
     * enforcement stays on for every later start.
     */
    private void configurePinLimitEnforcement(
            SortedProperties props) throws IOException {
        boolean enforceLimits = getBoolean(props,
                "agentcomm.pinLimitEnforcement.enabled", false);

        PublicKeyMultiPinDirectory pd = new PublicKeyMultiPinDirectory(
                agentPathHelper.getPinnedServerPublicKeysDirectory(), enforceLimits);

        // Loading the pin info is where an exceeded limit shows up, as a PinLimitException; it is
        // rethrown as a configuration error so startup ends with a short message.
        try {
            pd.getPinInfo();
        }
        catch (PinLimitException e) {
            throw new WebAgentCommConfigException(e.getMessage(), e);
        }

        // Writing "true" again when it is already set changes nothing, so this can run on every
        // start.
        if (!pd.isLimitExceeded()) {
            // ensure that the setting is set, to record the transition; writing the
            // property is an idempotent operation
            props.setProperty("agentcomm.pinLimitEnforcement.enabled", "true");
            propertiesHelper.storeProperties(props);
        }
    }


    /**
     * Builds the upgrade list. ScriptUpgrade is added only when the binary home differs from the
     * agent home. The two Windows-only upgrades set worker arguments for the WinAPI DLL path and
     * the Impersonater executable under the binary home.
     */
    private AgentUpgrader setupAgentUpgrader(
        SortedProperties props,
        String agentVersion,
        String binaryVersion
    ) {
        AgentUpgrader upgrader = new AgentUpgrader(agentVersion,
                binaryVersion, props,
                AgentVersion.getInstance());

        // Add in upgrades
        String agentBinHome = System.getenv("AGENT_BIN_HOME");
        String agentHome = System.getenv("AGENT_HOME");

        // The same fallback as the z/OS check: a blank AGENT_BIN_HOME means the binary home is the
        // agent home, and then the ScriptUpgrade below is not added.
        if (agentBinHome == null || agentBinHome.trim().equals("")) {
            agentBinHome = agentHome;
        }

        if (!(agentHome.equals(agentBinHome))) {
            upgrader.addUpgrade(new ScriptUpgrade(new File(agentBinHome),
                    new File(agentHome)));
        }

        upgrader.addUpgrade(new PluginRemovalUpgrade());

        // Example: with binary home C:\agent and os.arch amd64, this gives
        // C:\agent\native\x64\WinAPI.dll. Backslashes are used on every OS because the upgrade is
        // wrapped to apply only on Windows.
        String archPropUpgradeString = agentBinHome
            + "\\native\\"
            + systemArchitecture()
            + "\\WinAPI.dll";

        upgrader.addUpgrade(
            new WindowsOnlyUpgrade(
                new WorkerArgsSystemPropertyUpgrade(
                    "com.torrotix.winapi.WinAPI.dllPath",
                    archPropUpgradeString,
                    true
                )
            )
        );

        upgrader.addUpgrade(
            new WindowsOnlyUpgrade(
                new WorkerArgsSystemPropertyUpgrade(
                    "com.torrotix.shell.impersonation.windows.Impersonater",
                    agentBinHome + "\\Impersonater.exe",
                    true
                )
            )
        );

        return upgrader;
    }

    /**
     * Only "amd64" maps to x64; any other os.arch value gives x86.
     */
    String systemArchitecture() {
        if (System.getProperty("os.arch").equals("amd64")) {
            return "x64";
        }

        return "x86";
    }


    /**
     * Takes an exclusive lock on the file named by agent.sa.lockFile, or agent.lck relative to the
     * working directory. tryLock returns null when another process holds the lock. An IOException
     * is logged and also yields null, so run treats it as "already running".
     */
    protected FileLock acquireAgentExclusivityLock(
        Properties props
    ) {
        File lockFile = null;
        FileLock agentExclusivityLock = null;
        try {
            // When the file cannot be opened, lockFile is already assigned, so the error message
            // names the path that failed.
            lockFile = new File(props.getProperty("agent.sa.lockFile", "agent.lck"));

            FileOutputStream outputStream = new FileOutputStream(lockFile);
            FileChannel fileChannel = outputStream.getChannel();

            // The stream and channel stay open because closing the channel would release the lock.
            agentExclusivityLock = fileChannel.tryLock();
        }
        catch (IOException e) {
            getLog().error("Unable to acquire agent exclusivity lock file '"
                + lockFile
                + "'. This can be caused if the lock file is on NFS.", e);
        }

        return agentExclusivityLock;
    }

    /**
     * Builds a name from the local host and the agent home. Example: host "alpha", canonical name
     * "alpha.lan" and home "/opt/agent" give "alpha.lan:/opt/agent" under the default scheme and
     * "alpha" under "host". Results longer than 255 characters are cut to the first 255.
     */
    private String generateAgentName(
        SortedProperties props
    ) throws IOException {
        InetAddress address = InetAddress.getLocalHost();
        String host = address.getHostName();
        String canonicalHost = address.getCanonicalHostName();
        String path = props.getProperty("locked/agent.home");

        // When the canonical name equals the IP address, the reverse lookup gave no name, so the
        // plain host name is used.
        if (canonicalHost.equals(address.getHostAddress())) {
            canonicalHost = host;
        }

        final String agentName;

        String scheme = props.getProperty("locked/agent.name.scheme", "canonical-host-path");
        // A blank scheme becomes null, and null or any unrecognised scheme falls through to the
        // canonical-host-path form.
        scheme = StringUtils.trimToNull(scheme);

        if ("host".equals(scheme)) {
            agentName = host;
        }
        else if ("host-path".equals(scheme)) {
            agentName = host + ":" + path;
        }
        else if ("canonical-host".equals(scheme)) {
            agentName = canonicalHost;
        }
        else {
            agentName = canonicalHost + ":" + path;
        }

        // Names are capped at 255 characters, keeping the first 255.
        int max = 255;
        if (agentName.length() > max) {
            return agentName.substring(0, max);
        }

        return agentName;
    }

    /**
     * Builds the plugin fetcher's HTTP client. Whether it trusts every certificate depends only on
     * the verify.server.identity system property at the moment this is called.
     */
    private HttpClient createHttpClient(
        WebAgentCommConfig webAgentCommConfig,
        SortedProperties props
    ) {
        // With verification off, the default, the client trusts all certificates; it checks them
        // only when verify.server.identity is true.
        HttpClientBuilder2 builder = new HttpClientBuilder2();

        // certificates are only verified when server identity verification is enabled
        builder.setTrustAllCerts(!isVerifyServerIdentityEnabled());

        return builder.buildClient();
    }

    /**
     * Declares the agent's features, builds the Java home helpers for the agent's OS and CPU,
     * assembles the thread pools and collaborators for the WebSocket client, and starts it. The
     * client runs in background threads, so this returns and startAgent then waits in
     * awaitShutdown.
     */
    private void startWebAgentComm(
        SortedProperties props,
        WebAgentCommConfig webAgentCommConfig,
        String agentName,
        AgentControl agentControl,
        AutomationPluginRuntime runtime,
        FetcherHttp fetcher
    ) throws Exception {
        File agentHome = getAgentConfigDirectory().toFile();

        PlatformHelper platformHelper = new PlatformHelper();

        AgentNetworkInfoLookup netInfoLookup =
            new AgentNetworkInfoLookup();

        netInfoLookup.setHostName(platformHelper.getSystemHostName());

        AgentFeatures features =
            new AgentFeatures(new String[]{"comm-2017"});

        // comm-2017 and server-pin-dist are always advertised; the remaining features depend on
        // the hooks and properties checked below.
        features.addFeature("server-pin-dist");

        if (isCompactCapable()) {
            features.addFeature("compact-capable");
        }

        if (isCompact()) {
            features.addFeature("compact");
        }

        // java-dist and no-upgrade are mutually exclusive here, because isJavaDist returns false
        // for a containerized agent.
        if (isJavaDist(props)) {
            features.addFeature("java-dist");
        }
        // This agent is running inside a container, which means self-upgrading
        // is disabled.
        if (isContainerized(props)) {
            features.addFeature("no-upgrade");
        }

        ServerConnectionInfo connInfo =
            new ServerConnectionInfo(webAgentCommConfig.getConnectionPaths());

        connInfo.addProxyStatusListener(new AgentProxyStatusListener(fetcher));

        OS os = new OSUtils().getCurrent();
        CPU cpu = new CPUUtils().getCurrent();

        // The executable name the Java home testers look for; it becomes java.exe on Windows.
        String javaExeFileName = "java";

        if (os == OS.WINDOWS) {
            javaExeFileName += ".exe";
        }

        // One fast tester and one exec tester are shared by the home factory, the package factory
        // and the config, so every Java home check uses the same OS, CPU and executable name.
        JavaHomeFastTester javaHomeFastTester =
            new JavaHomeFastTester(
                FilesWrapper.INSTANCE,
                new ExeFingerprinter(),
                javaExeFileName,
                os,
                cpu
            );

        // The exec tester gets its own cached pool of daemon-mode threads named java-exec-tester.
        JavaHomeExecTester javaHomeExecTester =
            new JavaHomeExecTester(
                Executors.newCachedThreadPool(
                    new NamedThreadFactory(
                        "java-exec-tester",
                        NamedThreadFactory.ThreadMode.DAEMON
                    )
                ),
                agentPathHelper.getAgentExecutableFile()
            );

        JavaHomeSearcherFactory javaHomeSearchFactory =
            new JavaHomeSearcherFactory(FilesWrapper.INSTANCE, os);

        Environment environment = Environment.createFromSystem();

        ActiveJavaInfoHelper activeJavaInfoHelper =
            new ActiveJavaInfoHelper(environment);

        JavaHomeFactory javaHomeFactory =
            new JavaHomeFactory(
                javaHomeFastTester,
                javaHomeSearchFactory,
                activeJavaInfoHelper,
                PathUtils.INSTANCE,
                FilesWrapper.INSTANCE
            );

        ArchiveExtractorFactory archiveExtractorFactory =
            new ArchiveExtractorFactory(
                PathUtils.INSTANCE,
                FilesWrapper.INSTANCE,
                osHelper
            );

        JavaPackageFactory javaPackageFactory =
            new JavaPackageFactory(
                JavaPackageFingerprinter.INSTANCE,
                archiveExtractorFactory,
                FilesWrapper.INSTANCE,
                javaHomeExecTester,
                javaHomeFactory,
                os,
                cpu
            );

        // The Java homes directory comes from the path helper and is resolved through PathUtils
        // before use.
        JavaHomesDirectory javaHomesDirectory =
            new JavaHomesDirectory(
                PathUtils.INSTANCE.getDirectory(agentPathHelper.getJavaHomesDirectory()),
                javaHomeFactory
            );

        // Receives the JVM's system properties, which by now include every installed property
        // copied in startAgent.
        JavaHomeConfig javaHomeConfig =
            new JavaHomeConfig(
                agentPathHelper.getJavahomeConfFile(),
                osHelper,
                javaHomeFactory,
                javaHomeFastTester,
                javaHomeExecTester,
                FilesWrapper.INSTANCE,
                System.getProperties()
            );

        JavaHomeHelper javaHomeHelper =
            new JavaHomeHelper(
                javaPackageFactory,
                javaHomesDirectory,
                javaHomeConfig,
                javaHomeFactory,
                new ReentrantLock()
            );

        // Step execution uses the sized pool from createStepExecutionPool. The process and
        // communication pools are unbounded cached pools, reconnects are scheduled on a single
        // thread, and Netty gets two event-loop threads. All of these use daemon thread factories.
        AgentWSClientFactory factory =
            new AgentWSClientFactory(
                createStepExecutionPool(new DaemonThreadFactory("csm-pool")),
                Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool")),

                Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool")),
                Executors.newScheduledThreadPool(1,
                    new DaemonThreadFactory("reconnect-timer-pool")),
                connInfo,
                platformHelper,

                // NOTE: sets the number of threads Netty has to handle its
                // channels; each channel is assigned to one thread.
                new NioEventLoopGroup(2, new DaemonThreadFactory("netty-pool")),
                new ExternalCommandFactoryImpl(runtime),
                runtime,
                100,
                20,
                features,
                webAgentCommConfig.getTrustManagerFactory(),
                getUpgradeFile(),
                javaHomeHelper,
                PathUtils.INSTANCE,
                os,
                cpu
            );

        // legacy recovery directory, relative to the working directory
        LegacyRecoveryDirectory recoveryDirectory =
            new LegacyRecoveryDirectoryImpl(
                new File("../var/recovery")
            );

        // The same pin-check setting is passed to both the configuration migrater and the client,
        // so they agree on whether server key pins are checked.
        boolean publicKeyPinCheckEnabled =
                webAgentCommConfig.isPublicKeyPinCheckEnabled();

        if (!publicKeyPinCheckEnabled) {
            getLog().info("Public key pin checks are disabled");
        }

        // The migrater is given this worker, the keystore details and the current
        // identity-verification setting, so a migration can call back into
        // migrateCommunicationConfiguration.
        ConnectionConfigurationMigrater confMigrater =
            new WebSocketConnectionConfigurationMigrater(
                webAgentCommConfig.getAgentId(),
                this,
                webAgentCommConfig.getKeystoreFile(),
                webAgentCommConfig.getKeystorePasswordCrypt(),
                isVerifyServerIdentityEnabled(),
                publicKeyPinCheckEnabled
            );

        AgentWSClient client =
            factory.create(
                webAgentCommConfig,
                agentName,
                agentControl,
                confMigrater,
                agentHome,
                getWorkDirectory().toFile(),
                PropertiesCollectorImpl.createWithAgentNetworkInfoLookup(netInfoLookup),
                netInfoLookup,
                recoveryDirectory,
                publicKeyPinCheckEnabled
            );

        // Starts the client; the communication work continues in the background pools after this
        // returns.
        client.start();
    }

    /**
     * Reads the system property at call time, trims it and treats only "true", ignoring case, as
     * enabled.
     */
    private boolean isVerifyServerIdentityEnabled() {
        return Boolean.parseBoolean(
            System.getProperty("verify.server.identity", "false").trim()
        );
    }


    /**
     * Each path accessor delegates to AgentPathHelper; startWebAgentComm uses the config home
     * directory as the agent home it gives the client.
     */
    protected Path getAgentConfigDirectory() {
        return getAgentPathHelper().getAgentConfigHomeDirectory();
    }

    protected Path getAgentBinaryDirectory() {
        return getAgentPathHelper().getAgentBinaryHomeDirectory();
    }

    protected Path getUpgradeFile() {
        return getAgentPathHelper().getUpgradeJarFile();
    }

    protected Path getWorkDirectory() {
        return getAgentPathHelper().getWorkDirectory();
    }

    protected AgentPathHelper getAgentPathHelper() {
        return agentPathHelper;
    }

    protected OSHelper getOSHelper() {
        return osHelper;
    }


    /**
     * Builds a fresh helper, with its own PID helpers, each time it is called.
     */
    protected CompactMigrationHelper getCompactMigrationHelper() {
        PidHelper pidHelper =
            new PidHelper(getOSHelper());

        PidFileHelper pidFileHelper =
            new PidFileHelper(getOSHelper(), pidHelper);

        return new CompactMigrationHelper(
            getAgentPathHelper(),
            getOSHelper(),
            pidHelper,
            pidFileHelper,
            false
        );
    }

    /**
     * Removes leftover monitor/worker files only on a compact agent and only when the
     * post-migration marker file exists; otherwise it returns without touching the disk.
     */
    protected void removeObsoleteMonitorWorkerFiles() throws IOException {
        if(!isCompact()) {
            return;
        }

        // only continue if the post-migration marker file is present
        if(!Files.exists(getAgentPathHelper().getPostCompactMigrationMarkerFile())) {
            return;
        }

        getLog().info("Removing obsolete monitor/worker files after migration "
            + "to compact");

        getCompactMigrationHelper().removeObsoleteMonitorWorkerFiles();
    }


    /**
     * Reads the Implementation-Vendor entry from this class's package manifest. A null value
     * throws, which ends startup through startAgent's general catch.
     */
    protected String getVendor() {
        String vendor = this.getClass().getPackage()
            .getImplementationVendor();

        if(vendor == null) {
            throw new RuntimeException("BUG: vendor undefined");
        }

        return vendor;
    }

    /**
     * Writes to disk only when the stored vendor.name differs from the manifest vendor, so an
     * unchanged vendor causes no file rewrite.
     */
    protected void initVendorNameProperty(
        SortedProperties props
    ) throws IOException {
        String vendor = getVendor();
        String propsVendor = props.getProperty("vendor.name");

        if(!vendor.equals(propsVendor)) {
            props.setProperty("vendor.name", vendor);

            propertiesHelper.storeProperties(props);
        }
    }
    
    /**
     * Trims the value, then stores it if it is non-blank or removes the key otherwise. Examples: "
     * x " is stored as "x", while null or "  " deletes the key.
     */
    protected void setProperty(
        Properties props,
        String key,
        String value
    ) {
        if (value != null) {
            value = value.trim();
        }

        if (!StringUtils.isBlank(value)) {
            props.setProperty(key, value);
        }
        else {
            props.remove(key);
        }
    }

    /**
     * Encrypts only non-blank text that is not already encrypted. Null, blank and
     * already-encrypted values come back unchanged, so calling this twice does not encrypt a value
     * twice.
     */
    protected String encryptProperty(
        String value
    ) throws GeneralSecurityException {
        if (!StringUtils.isBlank(value) && !CryptStringUtil.isEncrypted(value)) {
            return CryptStringUtil.encrypt(value);
        }

        return value;
    }


   // === Impersonater exe config ===
    protected void configureWindowsImpersonaterExe() {
        // Does nothing off Windows. On Windows, an Impersonater path already set at JVM launch is
        // kept; otherwise the path helper's executable path is set. An installed property with the
        // same key, copied later in startAgent, overwrites either value.
        final String key =
            "com.torrotix.shell.impersonation.windows.Impersonater";

        if (!(getOSHelper().isWindows())) {
            return;
        }

        // A null value means no path was given at JVM launch, so the default path from the path
        // helper is used.
        String path = System.getProperty(key);
        if (path == null){
            // update path in system properties
            path =
                getAgentPathHelper()
                .getWindowsImpersonaterExecutableFile()
                .toString();

            System.setProperty(key, path);
        }

        Logger log = getLog();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Windows impersonater configured: path={%s}", path));
        }
    }

    /**
     * The logger is created on first use from the runtime class, so a subclass logs under its own
     * name.
     */
    protected Logger getLog() {
        Logger logger = log;
        if (logger == null) {
            log = logger = Logger.getLogger(getClass());
        }

        return logger;
    }
}
