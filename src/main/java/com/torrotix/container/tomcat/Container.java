/*
 * Boots the server's embedded Tomcat instance and keeps the calling thread alive until shutdown is
 * requested. run fixes the startup order: both properties files are loaded and copied into system
 * properties, and the layout service is built from them. HA mode and logging are set up next,
 * including the server ID taken from the broker ID. Passwords are then scrambled, values trimmed
 * and written back, and the decrypted Tomcat keystore password exposed. The thread then waits on
 * this object's monitor until requestShutdown, the JVM shutdown hook or a "shutdown" file in the
 * working directory ends the wait. After that, shutdown writes a thread dump and stops Tomcat.
 */
package com.torrotix.container.tomcat;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.ssl.SSLConfigDetector;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Tomcat container implementation
 */
public class Container implements Runnable {

    /**
     * Filled lazily by getLog; stays null until the first call, so no logger is created before
     * logging has been configured.
     */
    private static Logger log;

    /**
     * Gets the logger, creating it if necessary so that it is not initialized for the static scope before the correct
     * configuration information is available.
     */
    private static Logger getLog() {
        // The field is read once into a local, so the null check and the returned value use the
        // same reference.
        Logger lg = log;
        if (lg == null) {
            log = lg = Logger.getLogger(Container.class);
        }

        return lg;
    }

    /** Designates shutdown for server */
    public static final File SHUTDOWN_FILE = new File("shutdown");

    /**
     * ssl settings
     */
    public static final String SSL_ENABLED_PROTOCOLS = "install.server.ssl.enabledProtocols";
    /**
     * Names of system properties read by initSSLSettings; each is filled in there only when it is
     * blank or missing.
     */
    public static final String SSL_ENABLED_CIPHERS = "install.server.ssl.enabledCiphers";
    public static final String SSL_DEFAULT_ALGORITHM = "install.server.ssl.algorithm";
    
    /** Filename for application properties */
    public static final String PROPERTIES_FILENAME = "installed.properties";

    /** Filename for encrypted application properties */
    public static final String SECURED_PROPERTIES_FILENAME = "secured-installed.properties";

    /** Location of the server config */
    public static final String SERVER_CONF_DIRNAME = "../conf/server";

    /** Location of the server log directory */
    public static final String LOG_FILE_PATH = "../var/log";

    /**
     * Created only in start; it stays null if start was never reached, which shutdown checks
     * before using it.
     */
    private Tomcat tomcat;

    /** All we need is something visible outside threads etc */
    private volatile boolean shutdown;

    /** For closing down properly when we are terminated artificially */
    private Thread shutdownHook;

    /**
     * Both hold the file contents loaded by initProperties; they are null until
     * loadPropertiesAtStartup or initPropertiesForTesting runs, so getProps returns null before
     * that.
     */
    private SortedProperties props;
    private SortedProperties securedProps;

    /** Set by encryptPasswords when it scrambled at least one value that still has to be stored. */
    private boolean passwordsScrambled;

    /** High availability flag */
    public static final String MULTI_SERVER = "com.torrotix.ds.UDeployServer.multiserver";
    /**
     * Set only by initHaMode from the multiserver property; false until then.
     */
    private boolean ha;

    private final FileFactory fileFactory;
    private final File propertiesFile;
    private final File securePropertiesFile;
    private final ServerLoggingInfo serverLoggingInfo;
    /**
     * Assigned at most once by setServerIdFromBrokerId; null means no broker ID has been applied
     * yet.
     */
    private ServerId serverId;

    public static final String HA_LOGGING_ENABLED = "haLogging.enabled";

    /**
     * Constructor
     */
    protected Container() {
        // Paths are relative to the working directory, e.g. ../conf/server/installed.properties.
        this(new FileFactory(), new File(SERVER_CONF_DIRNAME, PROPERTIES_FILENAME),
                new File(SERVER_CONF_DIRNAME, SECURED_PROPERTIES_FILENAME),
                ServerLoggingInfoLookup.INSTANCE.get());
    }

    /**
     * Constructor.
     * 
     * @param fileFactory                       The factory to use for creating load and storing properties. Must not
     *                                          be {@code null}.
     * @param propertiesFile                    Properties file to use. Must not be {@code null}.
     * @param securePropertiesFile              Ditto, but for secure properties. Must not be {@code null}.
     * @throws NullPointerException             If any parameter is {@code null}.
     */
    protected Container(FileFactory fileFactory, File propertiesFile, File securePropertiesFile,
                        ServerLoggingInfo serverLoggingInfo) {
        // Each field is assigned before its null check, so a null argument still ends in
        // NullPointerException and no instance is returned.
        this.fileFactory = fileFactory;
        if (fileFactory == null) {
            throw new NullPointerException();
        }

        this.propertiesFile = propertiesFile;
        if (propertiesFile == null) {
            throw new NullPointerException();
        }

        this.securePropertiesFile = securePropertiesFile;
        if (securePropertiesFile == null) {
            throw new NullPointerException();
        }

        this.serverLoggingInfo = serverLoggingInfo;
        if (serverLoggingInfo == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Starts the container and waits until it is shut down.
     */
    @Override
    public void run() {

        // Note that logging cannot be initialized until the logging configuration has been loaded
        // through the ServerLayoutService, which is accomplished by loadPropertiesAtStartup.
        // Once that is done, we can initialize logging so that the logger is available.

        loadPropertiesAtStartup();                     // get layout service also
        // initHaMode must run before initLogging, because isHaLoggingEnabled falls back to isHA
        // when the haLogging property is blank.
        initHaMode();
        initLogging();
        // Scrambling replaces plain password values in the secured map and in system properties
        // before savePropertiesAtStartup decides whether to write the files.
        this.encryptPasswords();
        this.savePropertiesAtStartup();                // trims whitespace and saves
        // Runs after encryptPasswords, which left the scrambled Tomcat keystore password in system
        // properties; this replaces that one property with its decrypted value, while the other
        // password properties keep their scrambled values there.
        loadDecryptedTomcatKeystorePasswordIntoSystemProperties();
        Logger log = getLog();

        // delete initial shutdown file if exists
        if (SHUTDOWN_FILE.exists() && !SHUTDOWN_FILE.delete()) {
            // A leftover shutdown file would otherwise end the server at the first poll of
            // waitForSystemShutdown.
            log.warn("Unable to delete shutdown file '" + SHUTDOWN_FILE.getPath() + "'.");
        }

        // add the shutdown hook
        this.shutdownHook = new Thread() {
            @Override
            public void run() {
                Container.this.requestShutdown();
            }
        };
        // The hook only sets the flag and wakes the waiting thread, so the wait ends and run's
        // finally block calls shutdown.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        try {
            // start the Tomcat instance for the UI
            this.start();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // A failed Tomcat start still leads to an orderly stop: with the flag already set,
            // waitForSystemShutdown returns at once and shutdown cleans up.
            this.requestShutdown();
        }

        // wait for system shutdown
        try {
            this.waitForSystemShutdown();
        }
        finally {
            // Runs even when waiting ends with an exception, so the thread dump, hook removal and
            // Tomcat stop happen on every exit path.
            this.shutdown();
        }

        log.info("Server shutdown complete");
    }

    protected void start() {
        // Makes this class's loader the context loader for the thread that creates and starts
        // Tomcat; the debug lines record the three loaders for diagnosis.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        Logger log = getLog();
        log.debug("Context ClassLoader: " + Thread.currentThread().getContextClassLoader());
        log.debug("Main Class ClassLoader: " + this.getClass().getClassLoader());
        log.debug("System Classloader: " + ClassLoader.getSystemClassLoader());
        tomcat = new Tomcat();
        tomcat.start();
    }

    /**
     * Indicate shutting down.
     */
    public synchronized void requestShutdown() {
        // Synchronized so notifyAll holds the monitor that waitForSystemShutdown waits on; the
        // waiter wakes at once instead of after its one-second timeout.
        this.shutdown = true;
        notifyAll();
    }

    /**
     * Sets up the logging, including the server ID.
     *
     * Do not call this until after the ServerLayoutService is initialized, since we will try to use it in order to
     * find our available logging configuration files.
     */
    private void initLogging() {
        ServerLayoutService serverLayoutService = ServerLayoutService.getInstance();

        ServerLoggingInfo info = this.getServerLoggingInfo();
        // Local logs go to ../var/log relative to the working directory.
        info.setLocalLogDirectory(Paths.get(LOG_FILE_PATH));

        Path logConfigFile = serverLayoutService.getLoggingConfigFile();
        Path haLogRootDirectory = serverLayoutService.getServerHaLogsDir();


        info.setHaLogRootDirectory(haLogRootDirectory);
        // Uses default configuration if the server does not have one of its own.
        if (Files.isReadable(logConfigFile)) {
            info.setLogConfigFile(logConfigFile);
        }

        initServerIdIfBrokerIdSet();         // so that we may be writing to the HA log folder while initializing
        // Two paths. With a broker ID already in the properties, the ID is known before HA logging
        // is recorded, and this branch does no reconfigure of its own. Without one, a new ID is
        // generated, and logging is reconfigured only if HA logging is enabled, so the per-server
        // directory takes effect.
        if (isServerIdSet()) {
            configureHALogging();
        }
        else {
            initServerIdUnconditionally();
            // Use the server ID to set up the HA logging, which will reconfigure logging.
            // Don't reconfigure it if configureHALogging doesn't do anything.
            if (configureHALogging()) {
                Configurator.reconfigure();
            }
        }

        getLog().info("Logging configured.");

        if (!info.isInitialConfigComplete()) {
            // not initialized before but definitely now
            Configurator.reconfigure();
        }
    }

    /**
     * Setup logging for HA (multi-server only).
     * Called once logging is properly initialized.
     *
     * @return {@code true} if HA logging is enabled and was configured now, {@code false} otherwise.
     */
    private boolean configureHALogging() {
        ServerLoggingInfo info = this.getServerLoggingInfo();
        // Returning false here keeps a later call from changing the directories once HA logging is
        // running.
        if (info.isHaLoggingActive()) {
            // logging started already
            return false;
        }

        ServerId serverId = this.getServerId();
        boolean enabled = isHaLoggingEnabled();

        // used for consolidating HA logs also
        Path haLogRootDirectory = ServerLayoutService.getInstance().getServerHaLogsDir();
        // Per-server directory under the HA root, e.g. broker ID abc gives root/server-abc.
        Path haLogDirectory = haLogRootDirectory.resolve(serverId.toString());

        // All values are recorded even when HA logging is disabled; only the return value tells
        // the caller whether to reconfigure.
        info.setServerId(serverId);
        info.setHaLoggingEnabled(enabled);
        info.setHaLogRootDirectory(haLogRootDirectory);
        info.setHaLogDirectory(haLogDirectory);

        // configure ha logging unless it is explicitly disabled --
        // default is no HA logs if not HA server
        return enabled;
    }

    /**
     * Decides about HA or Multi-server logging.
     *
     * If {@link #HA_LOGGING_ENABLED} is set in the properties file, then that value is used.
     *
     * If not set in that property, then if we are running HA nodes we will generate
     * HA logging. For a non-HA server, default is not to generate HA logging.
     *
     * @return {@code true} if HA/Multiserver logging should be enabled, {@code false} otherwise.
     * @see #initHaMode
     */
    private boolean isHaLoggingEnabled() {
        String setting = this.getProps().getProperty(HA_LOGGING_ENABLED);

        // The setting is trimmed in place. Only a case-insensitive "true" enables HA logging, so
        // "yes" or "1" disable it rather than falling back to isHA.
        if (setting != null && !(setting = setting.trim()).isEmpty()) {
            return Boolean.parseBoolean(setting);
        }
        else {
            // Blank or missing setting: HA servers write HA logs, other servers do not.
            return this.isHA();
        }
    }

    /**
     * Initializes the server ID from the broker ID in the properties
     * file, but only if the broker ID is set in the properties.
     *
     * If not set, the server ID is left uninitialized. Call
     * {@link #initServerIdUnconditionally} to force the ID to be initialized.
     */
    private void initServerIdIfBrokerIdSet() {
        String brokerId = this.loadBrokerId();
        if (brokerId != null) {
            this.setServerIdFromBrokerId(brokerId);
        }
    }

    /**
     * Forces the server ID to be initialized, generating a new broker ID
     * if necessary.
     *
     * If the broker ID is not set in the properties file, it will
     * be set when this method is called.
     */
    private void initServerIdUnconditionally() {
        String brokerId = this.loadBrokerId();
        if (brokerId == null) {
            // A generated ID is written to both the props map and system properties under
            // server.brokerId, so later loadBrokerId calls return it.
            brokerId = UniqueIDGenerator.getNextID();
            this.setConfigProperty("server.brokerId", brokerId);
        }
        this.setServerIdFromBrokerId(brokerId);
    }

    private boolean isServerIdSet() {
        return this.serverId != null;
    }

    /**
     * Gets the server ID.
     *
     * After properties and logging have been initialized, this call
     * should succeed.
     *
     * @return the server ID.
     */
    protected ServerId getServerId() {
        // Fails fast instead of returning null; a call before initLogging has set the ID ends
        // here.
        if (this.serverId == null) {
            throw new RuntimeException("Server ID not set");
        }

        return this.serverId;
    }

    /**
     * Forges the ServerId from the broker ID.
     * 
     * @param brokerId
     *            The broker ID to use.
     */
    private void setServerIdFromBrokerId(String brokerId) {
        if (brokerId == null) {
            throw new RuntimeException("Broker ID not set");
        }

        // Guards the single assignment; initLogging calls the unconditional initializer only after
        // isServerIdSet returned false.
        if (this.serverId != null) {
            throw new RuntimeException("Server ID already set");
        }

        // Example: broker ID "abc" gives server ID "server-abc".
        this.serverId = new ServerId(String.format("server-%s", brokerId));
    }

    private String loadBrokerId() {
        Properties props = this.getProps();
        String brokerId = props.getProperty("server.brokerId");

        // Whitespace-only values count as missing; otherwise the trimmed value is returned, so "
        // abc " gives "abc".
        if ((brokerId == null) || (brokerId = brokerId.trim()).isEmpty()) {
            return null;
        }

        return brokerId;
    }

    /**
     * Keeps the map and the JVM-wide system property in step, matching the copy made by
     * initProperties.
     */
    protected void setConfigProperty(String name, String value) {
        this.getProps().setProperty(name, value);
        System.setProperty(name, value);
    }

    /**
     * Same as setConfigProperty but for the secured map; the system property receives the same
     * value, scrambled or not.
     */
    protected void setSecuredConfigProperty(String name, String value) {
        this.getSecuredProps().setProperty(name, value);
        System.setProperty(name, value);
    }

    protected void removeConfigProperty(String name, String expectedValue) {
        // The two-argument remove deletes the key only while it still maps to expectedValue,
        // checked separately in each map.
        this.getProps().remove(name, expectedValue);
        System.getProperties().remove(name, expectedValue);
    }

    protected void removeConfigProperty(String name) {
        this.getProps().remove(name);
        System.getProperties().remove(name);
    }

    protected void setConfigPropertyIfNotSet(String name, String value) {
        String oldValue = StringUtils.trimToNull(this.getProps().getProperty(name));
        // The literal text "null" counts as unset, as does a missing or blank value; e.g. "  " or
        // "null" is replaced, while "x" is kept.
        if (oldValue == null || oldValue.equals("null")) {
            this.setConfigProperty(name, value);
        }
    }

    /**
     * Return a boolean indicator of whether we are configured to run in high availability mode.
     * Default is false.
     * @return true if HA mode is selected, false otherwise.
     */
    public boolean isHA() {
        return this.ha;
    }

    private void initHaMode() {
        SortedProperties props = this.getProps();

        // default mode
        String multiServer = props.getProperty(MULTI_SERVER);
        // Only a case-insensitive "true" selects HA; a missing, blank or any other value leaves it
        // false.
        this.ha = (multiServer != null && !(multiServer = multiServer.trim()).isEmpty())
            ? Boolean.parseBoolean(multiServer.trim())
            : false;
    }

    protected ServerLoggingInfo getServerLoggingInfo() {
        return this.serverLoggingInfo;
    }

    protected void initPropertiesForTesting() {
        // Reads both files from the classpath root instead of ../conf/server, then builds the same
        // layout singletons as loadPropertiesAtStartup.
        try (InputStream in = this.getClass().getResourceAsStream("/" + PROPERTIES_FILENAME);
             InputStream in2 = this.getClass().getResourceAsStream("/" + SECURED_PROPERTIES_FILENAME);) {
            this.initProperties(in, in2);
            // Decrypts the Tomcat keystore password straight after loading, with no scrambling
            // step before it.
            this.loadDecryptedTomcatKeystorePasswordIntoSystemProperties();
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load test properties", e);
        }

        ServerLayoutService sls = new ServerLayoutService(ServerLayoutService.STANDARD_ROOT, this.props);
        ServerLayoutService.setInstance(sls);
        InstalledVersion.setInstance(new InstalledVersion(sls));
    }

    /**
     * Loads the properties. Must call this first in order to get correct paths for loading the logging configuration.
     */
    protected void loadPropertiesAtStartup() {
        // Both files must exist as regular files before anything is read; a missing one stops
        // startup with its absolute path in the message.
        if (!this.propertiesFile.isFile()) {
            throw new RuntimeException("Unable to find " + PROPERTIES_FILENAME + " file at "
                + this.propertiesFile.getAbsolutePath());
        }

        if (!this.securePropertiesFile.isFile()) {
            throw new RuntimeException("Unable to find " + SECURED_PROPERTIES_FILENAME + " file at "
                + this.securePropertiesFile.getAbsolutePath());
        }

        // Logging and the ServerLayoutService depend on the properties, so load them first.
        try (InputStream in = this.fileFactory.createInputStreamFromFile(propertiesFile);
                InputStream in2 = this.fileFactory.createInputStreamFromFile(securePropertiesFile)) {
            this.initProperties(in, in2);
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to load properties", e);
        }

        // Global singletons are replaced on every call; initLogging and configureHALogging read
        // paths through ServerLayoutService.getInstance, so this must come before them.
        ServerLayoutService sls = new ServerLayoutService(ServerLayoutService.STANDARD_ROOT, this.props);
        ServerLayoutService.setInstance(sls);
        InstalledVersion.setInstance(new InstalledVersion(sls));
    }

    protected void savePropertiesAtStartup() {
        // Both maps are trimmed before deciding, and a change in either one rewrites both files.
        boolean trimmed = trimProperties(getProps());
        boolean trimmedSecure = trimProperties(getSecuredProps());

        if (trimmed || trimmedSecure || passwordsScrambled) {
            storeProps();
            passwordsScrambled = false;
        }
    }

    protected boolean trimProperties(Properties properties) {
        boolean changed = false;
        // Replacing the value of an existing key does not change the key set, so the loop keeps
        // iterating while it puts.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            String trimmedValue = value.toString().trim();
            // Example: "8443 " becomes "8443" and changed becomes true; "8443" is left alone.
            if (!trimmedValue.equals(value)) {
                properties.put(key, trimmedValue);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Encrypt passwords.
     * 
     * Don't need to store the props here, because saveProperties is called at startup immediately afterwards and that
     * will store the props.
     */
    protected void encryptPasswords() {
        try {
            Properties props = this.getSecuredProps();
            // Fixed list of keys treated as passwords; only these are scrambled, and only when
            // present in the secured file.
            List<String> securedPropertyNames = Arrays.asList(
                    "hibernate.connection.password",
                    "server.keystore.password",
                    "encryption.keystore.password",
                    "server.key.password",
                    "codestation.s3.password",
                    "tomcat.keystore.password",
                    "agentcomm.keystore.password",
                    "agentcomm.serverTruststore.password",
                    "agentcomm.clientTruststore.password");

            for (String propertyName : securedPropertyNames) {
                String propertyValue = props.getProperty(propertyName);
                // Values for which isEncrypted returns true are left unchanged, so only the others
                // are replaced.
                if (propertyValue != null && !CryptStringUtil.isEncrypted(propertyValue)) {
                    String encryptedValue = CryptStringUtil.scramble(propertyValue);
                    // Also sets the system property to the scrambled value, replacing the plain
                    // one copied in by initProperties.
                    this.setSecuredConfigProperty(propertyName, encryptedValue);
                    this.passwordsScrambled = true;
                }
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to encrypt password", e);
        }
    }

    /**
     * Store the database, server, and encryption properties back out to their files.
     */
    protected void storeProps() {
        Logger log = getLog();

        try {
            // Each file is written in its own try, so a failure on the first still lets the second
            // be written; failures are only logged.
            this.writePropertiesFileSafely(propertiesFile, props);
        }
        catch (Exception e) {
            log.error("Exception storing properties out!", e);
        }

        try {
            this.writePropertiesFileSafely(securePropertiesFile, securedProps);
        }
        catch (Exception e) {
            log.error("Exception storing secured properties out!", e);
        }
    }

    /**
     * Writes properties "safely" by writing the property file elsewhere and then "moving" it onto the real file.
     *
     * @param file The file to use. If the file exists, it is overwritten.
     * @param properties The properties to write to the file.
     * @throws IOException If a problem occurs.
     */
    private void writePropertiesFileSafely(File file, SortedProperties properties) throws IOException {
        // Make sure it's absolute, because this is how the move semantics work.
         file = file.getAbsoluteFile();

        // Create a temporary file in the same directory (location of "file"). The random name is to ensure it doesn't
        // clash with a simultaneous writing operation in another process.
        File parent = file.getParentFile();
        // The temporary name is the target name plus a random UUID, e.g.
        // installed.properties-<uuid>, in the same directory as the target.
        File temp = this.fileFactory.createFile(parent, file.getName() + "-" + UUID.randomUUID());
        try {
            try (OutputStream out = this.fileFactory.createFileOutputStream(temp)) {
                properties.store(out, "");
            }

            // The target is touched only after the full content has been written to the temporary
            // file.
            IO.move(temp, file);
        }
        finally {
            // Runs on success and failure alike, removing a temporary file left behind by a failed
            // write or move; the boolean result is ignored.
            temp.delete();
        }
    }

    protected void initSSLSettings() {
        // Each setting comes from system properties, where initProperties copies the installed
        // values. Blank or missing ones are filled from SSLConfigDetector's server defaults,
        // joined with commas, e.g. "TLSv1.2,TLSv1.3".
        String sslEnabledProtocols = StringUtil.trimToNull(System.getProperty(SSL_ENABLED_PROTOCOLS));
        if (StringUtil.isEmpty(sslEnabledProtocols)) {
            List<String> protocols = SSLConfigDetector.getEnabledProtocols(SSLConfigDetector.SSLMode.SERVER);
            sslEnabledProtocols = String.join(",", protocols);
            System.setProperty(SSL_ENABLED_PROTOCOLS, sslEnabledProtocols);
        }

        String sslEnabledCiphers = StringUtil.trimToNull(System.getProperty(SSL_ENABLED_CIPHERS));
        if (StringUtil.isEmpty(sslEnabledCiphers)) {
            List<String> cipherSuites = SSLConfigDetector.getEnabledCipherSuites(SSLConfigDetector.SSLMode.SERVER);
            sslEnabledCiphers = String.join(",", cipherSuites);
            System.setProperty(SSL_ENABLED_CIPHERS, sslEnabledCiphers);
        }

        String defaultAlgorithm = StringUtil.trimToNull(System.getProperty(SSL_DEFAULT_ALGORITHM));
        if (StringUtil.isEmpty(defaultAlgorithm)) {
            // Falls back to the JVM's KeyManagerFactory default algorithm.
            System.setProperty(SSL_DEFAULT_ALGORITHM, KeyManagerFactory.getDefaultAlgorithm());
        }
    }

    public SortedProperties getProps() {
        return this.props;
    }

    public SortedProperties getSecuredProps() {
        return this.securedProps;
    }

    /**
     * The remote address is not used; every caller triggers the same shutdown.
     */
    public void stopSystem(InetAddress remoteAddress) {
        this.requestShutdown();
    }

    protected synchronized void waitForSystemShutdown() {
        Logger log = getLog();
        boolean interrupted = false;

        try {
            // wait(1000) releases the monitor so requestShutdown can set the flag; the loop also
            // polls for the shutdown file about once a second.
            while (!this.shutdown) {
                if (SHUTDOWN_FILE.exists()) {
                    this.requestShutdown();
                }
                else {
                    try {
                        wait(1000);
                    }
                    catch (InterruptedException ie) {
                        log.info("Thread-" + Thread.currentThread() + " was interrupted, checking if shutdown is required: "
                                + ie.getMessage());
                        // Records the interrupt so its status is restored after the loop; the loop
                        // still ends only through the flag.
                        interrupted = true;
                    }
                }
            }
        }
        finally {
            // delete the shutdown file immediately so container can be started again without manually having to delete
            // this file.
            if (SHUTDOWN_FILE.exists() && !SHUTDOWN_FILE.delete()) {
                log.warn("Unable to delete existing shutdown file '" + SHUTDOWN_FILE.getPath() + "'.");
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void shutdown() {
        Logger log = getLog();
        log.warn("Shutting down web UI...");

        try {
            // write out a thread dump before shutdown
            ThreadDump threadDump = new ThreadDump();

            // Written into ../var/log as server_threaddump.out, replacing any dump left by an
            // earlier shutdown.
            File logsDir = new File(LOG_FILE_PATH + "/");

            File threadDumpFile = new File(logsDir, "server_threaddump.out");
            try (Writer writer = Files.newBufferedWriter(threadDumpFile.toPath(), StandardCharsets.UTF_8);
                    PrintWriter threadDumpWriter = new PrintWriter(writer)) {
                threadDumpWriter.println("Server Thread Dump for Shutdown at " + new Date());
                threadDumpWriter.println();
                threadDump.write(threadDumpWriter);
            }

            log.info("Thread dump successfully written to "
                    + threadDumpFile.getAbsolutePath());
        }
        catch (Exception e) {
            // A failed dump only logs a warning, so Tomcat is still stopped.
            log.warn("Unable to write thread dump to log file on exit: "
                    + e.toString());
        }

        try {
            if (this.shutdownHook != null) {
                // Removed so it does not fire again during JVM exit; removal throws
                // IllegalStateException once the JVM is already shutting down.
                Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
            }
        }
        catch (IllegalStateException e) {
            // ignore: VM is already terminating
        }

        if (tomcat != null) {
            try {
                // The stop request and the wait are separate steps, each guarded so a failure in
                // one is logged without skipping the other.
                tomcat.shutdown();
            }
            catch (Throwable t) {
                log.error("Failure during Tomcat shutdown", t);
            }
        }

        try {
            if (tomcat != null) {
                log.debug("Waiting for Tomcat shutdown");
                tomcat.waitForShutdown();
            }
        }
        catch (InterruptedException e) {
            log.debug("Interruption while waiting for Tomcat shutdown", e);
            // Keeps the interrupt status for the caller after giving up the wait.
            Thread.currentThread().interrupt();
        }
        catch (Throwable t) {
            log.error("Failure while waiting for Tomcat shutdown", t);
        }
    }

    private void initProperties(InputStream installedPropStream, InputStream securePropStream) throws IOException {
        // Fresh maps on every call, so keys from an earlier load are dropped.
        this.props = new SortedProperties();
        this.securedProps = new SortedProperties();
        this.props.load(installedPropStream);
        this.securedProps.load(securePropStream);

        Enumeration<?> installedPropEnum = props.keys();
        while (installedPropEnum.hasMoreElements()) {
            String installedProp = (String) installedPropEnum.nextElement();
            String installedPropValue = props.getProperty(installedProp);
            System.setProperty(installedProp, installedPropValue);
        }

        // The secured file is copied after the installed one, so for a key present in both, the
        // system property ends with the secured value.
        Enumeration<?> securedInstalledPropEnum = securedProps.keys();
        while (securedInstalledPropEnum.hasMoreElements()) {
            String installedProp = (String) securedInstalledPropEnum.nextElement();
            String installedPropValue = securedProps.getProperty(installedProp);
            System.setProperty(installedProp, installedPropValue);
        }
    }

    private void loadDecryptedTomcatKeystorePasswordIntoSystemProperties() {
        String propertyName = "tomcat.keystore.password";
        String value = this.getSecuredProps().getProperty(propertyName);
        if (value != null) {
            try {
                // The value is trimmed before decrypt; any decrypt failure stops startup with a
                // RuntimeException.
                value = CryptStringUtil.decrypt(value.trim());
            }
            catch (Exception e) {
                throw new RuntimeException("Cannot initialize secured properties", e);
            }
            // Only the system property receives the decrypted value; the secured props map keeps
            // the stored form.
            System.setProperty(propertyName, value);
        }
    }
}
