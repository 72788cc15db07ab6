/*
 * Runs one plugin command from start to finish as a single-use task. The builder-style setters
 * fill the execution fields. run() then creates the temporary directory and log files, loads the
 * input and environment properties, loads the plugin from a locked cache entry and checks its
 * required properties. It resolves the command line against a chain of scopes (command, then
 * environment, then process environment), writes the resolved input file (encrypted when a secret
 * exists) and runs the process through a redacting, timestamped log. Afterwards it reads the
 * output properties, evaluates the post-processing script and renames ".$secure" properties.
 * getOutputProperties stays null until run() completes without an exception.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.CommandLine;
import com.torrotix.air.plugin_command.postprocess.PostProcessRuntime;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.PropertyResolver;
import com.torrotix.air.plugin_command.properties.PropertyValueMissingException;
import com.torrotix.air.plugin_command.properties.PropertyValueScope;
import com.torrotix.air.plugin_command.properties.RequiredPropertyValidator;
import com.torrotix.air.plugin_command.redaction.ACRedactingOutputStream;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerDestroyable;
import com.torrotix.air.securedata.SecureBlob;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.WildcardToRegex;
import com.torrotix.commons.util.agent.log.DateTimeOutputStream;
import com.torrotix.commons.util.agent.log.FlushingThread;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.windows.CmdUtil;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Runs a plugin command: resolves its properties and command line, executes it
 * and then evaluates the post processing script.
 */
public class AutomationPluginRunnable
implements Runnable {
    private static final Logger logger = Logger.getLogger(AutomationPluginRunnable.class);

    /**
     * Put into the command scope as the absolute paths of the input and output property files, so
     * a command line or property can refer to either file by these names.
     */
    static final String INPUT_PROPS_ARG = "PLUGIN_INPUT_PROPS";
    static final String OUTPUT_PROPS_ARG = "PLUGIN_OUTPUT_PROPS";
    /**
     * Always set to "true" in the environment by configureEnvironmentProperties. It pairs with
     * SECURE_NAME_SUFFIX, whose names run() strips after post-processing.
     */
    static final String PLUGIN_USE_SECURE_OUTPUT_PROPERTIES_ENV_VAR = "PLUGIN_USE_SECURE_OUTPUT_PROPERTIES";
    /**
     * An output property such as "password.$secure=abc" becomes "password=abc" at the end of
     * run(), and "abc" is added to secureValues.
     */
    static final String SECURE_NAME_SUFFIX = ".$secure";

    /**
     * Set to "true" in the plugin environment only when a secret was created, which is also when
     * the input file is written encrypted.
     */
    private static final String UCD_ENCRYPT_PROPERTIES_ENV_VAR = "UCD_USE_ENCRYPTED_PROPERTIES";
    /**
     * The Base64 secret and the optional crypto suite travel in the properties handed to the shell
     * helper as stdin input, not in the environment or on the command line.
     */
    private static final String UCD_SECRET_VAR = "ucd.properties.secret";
    private static final String UCD_SUITE_VAR = "ucd.properties.suite";
    /**
     * Printed before the post-processing console output, but only when a custom post-processing
     * script was supplied.
     */
    private static final String OUTPUT_SPACER = "================================================================================";

    /**
     * Read once at class load; Boolean.getBoolean yields false unless the system property is
     * exactly "true" (case-insensitive). Used only by the shorter constructor.
     */
    private static final boolean USE_LEGACY_PERMS = Boolean.getBoolean("com.torrotix.air.plugin_command.runtime.AutomationPluginRunnable.useLegacyPerms");
    /**
     * USER_* sets give access to the owner alone, and ALL_* sets give the same access to owner,
     * group and others. These are used for the temp directory, property files, log files and the
     * plugin executable.
     */
    static final Set<PosixFilePermission> USER_R = PosixFilePermissions.fromString("r--------");
    static final Set<PosixFilePermission> USER_RW = PosixFilePermissions.fromString("rw-------");
    static final Set<PosixFilePermission> USER_RWX = PosixFilePermissions.fromString("rwx------");
    static final Set<PosixFilePermission> ALL_R = PosixFilePermissions.fromString("r--r--r--");
    static final Set<PosixFilePermission> ALL_RX = PosixFilePermissions.fromString("r-xr-xr-x");
    static final Set<PosixFilePermission> ALL_RW = PosixFilePermissions.fromString("rw-rw-rw-");
    static final Set<PosixFilePermission> ALL_RWX = PosixFilePermissions.fromString("rwxrwxrwx");
    static final Set<PosixFilePermission> USER_RW_ALL_R = PosixFilePermissions.fromString("rw-r--r--");

    protected final CacheManager cacheManager;
    protected final MarshallingEngine marshallingEngine;
    /**
     * May be null; configureEnvironmentProperties then leaves any JAVA_OPTS already in the
     * environment properties untouched.
     */
    protected final PluginJavaOpts opts;
    /**
     * When true, start and end timestamps plus the resolved command, properties and environment
     * are printed to the output log through the redacting stream.
     */
    protected final boolean displayDetailsInOutput;

    // execution info
    private String pluginId;
    private Long pluginVersion;
    private String commandName;
    private File inputPropFile;
    private File envPropFile;
    private File outputPropFile;
    private File workingDirectory;
    private File outputLogFile;
    private File errorLogFile;
    /**
     * Values masked in the output log. run() adds the values of secure output properties to this
     * set, so it must be mutable.
     */
    private Set<String> secureValues;
    /**
     * Input property names whose values are written to the input file exactly as given, without
     * resolution; a null set is replaced by an empty one in run().
     */
    private Set<String> propertyNamesToKeepEnvVarsIn;
    /**
     * When set, the working-directory existence check is skipped, and on Unix the temp files and
     * directory are handed to the token's user before the process starts.
     */
    private ImpersonationToken impToken;
    /**
     * Must be set before run(), since run() synchronizes on it to read the abort flag; it is also
     * passed to the shell helper.
     */
    private StepExecutionInfo info;
    /**
     * When null or empty after the process ends, this is replaced by the plugin's own
     * post-processing script for the command.
     */
    private String postProcBody;
    /**
     * Assigned only at the very end of a run() that throws nothing; the local variable of the same
     * name in run() is the working copy.
     */
    private Properties outputProperties;
    /**
     * When set, this is used instead of reading inputPropFile; the file is still overwritten with
     * the resolved properties.
     */
    private Properties inputProperties;
    private Properties envProperties;
    private boolean rewriteOutputPropertiesAfterPostProcessingScript;
    /**
     * When true, no secret is created: the input file is written in plain text, the output file is
     * read as plain text and no decryption settings reach the plugin.
     */
    private boolean disablePropertyFileEncryption;
    /**
     * Passed with the plugin id and version to the cache lookup.
     */
    private String pluginHash;

    /**
     * The output log stream is registered with it only while the external process runs, and
     * unregistered in a finally block.
     */
    private final FlushingThread flushingThread;
    /**
     * File creation, output streams and POSIX permission changes all go through this factory;
     * loadProperties reads with a plain FileInputStream instead.
     */
    private final FileFactory fileFactory;
    private final Unix unix;
    private final boolean useLegacyPerms;
    /**
     * Creates one secret per run when encryption is enabled; run() destroys it in a finally block
     * after post-processing.
     */
    private final SecretContainerFactory secretFactory;

    /**
     * The getClass() calls throw NullPointerException at construction time for a null
     * collaborator; opts is deliberately left unchecked because configureEnvironmentProperties
     * tolerates null.
     */
    AutomationPluginRunnable(
            CacheManager cacheManager,
            MarshallingEngine marshallingEngine,
            PluginJavaOpts opts,
            boolean displayDetailsInOutput,
            FlushingThread flushingThread,
            FileFactory fileFactory,
            SecretContainerFactory secretFactory,
            Unix unix,
            boolean useLegacyPerms) {
        this.cacheManager = cacheManager;
        cacheManager.getClass();
        this.marshallingEngine = marshallingEngine;
        marshallingEngine.getClass();
        this.opts = opts;
        this.displayDetailsInOutput = displayDetailsInOutput;
        this.flushingThread = flushingThread;
        flushingThread.getClass();
        this.fileFactory = fileFactory;
        fileFactory.getClass();
        this.secretFactory = secretFactory;
        secretFactory.getClass();
        this.unix = unix;
        unix.getClass();
        this.useLegacyPerms = useLegacyPerms;
        // Output properties are rewritten after post-processing unless a caller turns this off.
        this.rewriteOutputPropertiesAfterPostProcessingScript = true;
    }

    /**
     * Uses a real Unix helper and the USE_LEGACY_PERMS system-property default.
     */
    AutomationPluginRunnable(
            CacheManager man,
            MarshallingEngine eng,
            PluginJavaOpts opts,
            boolean details,
            FlushingThread flushingThread,
            FileFactory fileFactory,
            SecretContainerFactory secretFactory) {
        this(man, eng, opts, details, flushingThread, fileFactory, secretFactory,
                new Unix(), USE_LEGACY_PERMS);
    }

    /**
     * With false, the output file keeps what the plugin wrote, while the in-memory properties
     * still receive exitCode, Status and the secure-name renaming.
     */
    public AutomationPluginRunnable rewriteOutputPropertiesAfterPostProcessingScript(boolean rewrite) {
        this.rewriteOutputPropertiesAfterPostProcessingScript = rewrite;
        return this;
    }

    public AutomationPluginRunnable withPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public AutomationPluginRunnable withPluginVersion(Long version) {
        this.pluginVersion = version;
        return this;
    }

    public AutomationPluginRunnable withCommandName(String name) {
        this.commandName = name;
        return this;
    }

    public AutomationPluginRunnable withInputPropFile(File inputPropFile) {
        this.inputPropFile = inputPropFile;
        return this;
    }

    public AutomationPluginRunnable withEnvPropFile(File file) {
        this.envPropFile = file;
        return this;
    }

    public AutomationPluginRunnable withOutputPropFile(File file) {
        this.outputPropFile = file;
        return this;
    }

    public AutomationPluginRunnable withWorkingDirectory(File file) {
        this.workingDirectory = file;
        return this;
    }

    public AutomationPluginRunnable withOutputLog(File file) {
        this.outputLogFile = file;
        return this;
    }

    public AutomationPluginRunnable withErrorLogFile(File file) {
        this.errorLogFile = file;
        return this;
    }

    /**
     * The set is mutated during run() and is also captured by every redacting stream built from
     * it.
     */
    public AutomationPluginRunnable withSecureValues(Set<String> values) {
        this.secureValues = values;
        return this;
    }

    public AutomationPluginRunnable withPropertyNamesToKeepEnvVarsIn(Set<String> values) {
        this.propertyNamesToKeepEnvVarsIn = values;
        return this;
    }

    public AutomationPluginRunnable withImpersonationToken(ImpersonationToken token) {
        this.impToken = token;
        return this;
    }

    public AutomationPluginRunnable withStepExecutionInfo(StepExecutionInfo stepInfo) {
        this.info = stepInfo;
        return this;
    }

    public AutomationPluginRunnable withPostProcessingScript(String body) {
        this.postProcBody = body;
        return this;
    }

    public AutomationPluginRunnable withInputProperties(Properties inputProps) {
        this.inputProperties = inputProps;
        return this;
    }

    public AutomationPluginRunnable withEnvironmentProperties(Properties envProps) {
        this.envProperties = envProps;
        return this;
    }

    public AutomationPluginRunnable withDisablePropertyFileEncryption(boolean disableEncryption) {
        this.disablePropertyFileEncryption = disableEncryption;
        return this;
    }

    public AutomationPluginRunnable withPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
        return this;
    }

    /**
     * Null before run() finishes without an exception; afterwards it contains the plugin's output,
     * "exitCode", any changes from post-processing, and secure names stripped of their suffix.
     */
    public Properties getOutputProperties() {
        return this.outputProperties;
    }

    @Override
    public void run() {
        try {
            // The temp directory is the input file's parent. In legacy mode it is created with
            // default permissions and then widened to read/write for everyone; otherwise it is
            // created owner-only rwx.
            File tempDir = this.inputPropFile.getParentFile();
            if (useLegacyPerms) {
                fileFactory.createNewDirectory(tempDir.toPath(), null);
                addFilePermissions(tempDir, ALL_RW);
            }
            else {
                fileFactory.createNewDirectory(tempDir.toPath(), USER_RWX);
            }

            // Validation runs after the temp directory exists but before any log or property file
            // is created.
            validateArgsForExecuteCommand(pluginId, pluginVersion, commandName, inputPropFile, envPropFile, outputPropFile, workingDirectory);
            createAndValidateLogFiles(outputLogFile, errorLogFile);

            if (propertyNamesToKeepEnvVarsIn == null) {
                propertyNamesToKeepEnvVarsIn = new HashSet<String>();
            }

            // Preloaded properties take precedence over the file; the same rule applies to the
            // environment properties below.
            Properties inputProps = this.inputProperties;
            if (inputProps == null) {
                inputProps = loadProperties(inputPropFile, null);
            }
            // The command scope starts with no parent; resolvePropertiesAndSetupCommandArgs
            // attaches the environment and process scopes later.
            PropertyValueScope commandPropertyScope = new PropertyValueScope(inputProps);

            Properties envProps = this.envProperties;
            if (envProps == null) {
                envProps = loadProperties(envPropFile, null);
            }
            // Must run before the cache lookup so an HTTP fetcher already knows the server URL if
            // the plugin has to be downloaded.
            setupFetcher(envProps);

            Properties outputProperties = new Properties();
            // The entry stays locked through execution and post-processing; the finally block
            // below is the only place it is unlocked.
            CacheEntry cacheEntry = cacheManager.getEntry(pluginId, pluginVersion, pluginHash);
            try {
                // The plugin's cache directory doubles as PLUGIN_HOME and as the base for relative
                // FILE and PATH arguments.
                File pluginHomeDirectory = cacheEntry.getCacheBase();

                AutomationPlugin automationPlugin = loadPluginWithCommand(pluginHomeDirectory, commandName);
                Path inputPropPath = inputPropFile.toPath();
                Path outputPropPath = outputPropFile.toPath();
                // Both property files are created empty with restricted permissions before
                // anything sensitive is written to them.
                createIOPropsFile(inputPropPath);
                createIOPropsFile(outputPropPath);
                // Runs before addEnvironmentProperties and resolution, so PLUGIN_HOME, AGENT_HOME
                // and the proxy values can be referenced while resolving.
                configureEnvironmentProperties(envProps, pluginHomeDirectory);

                // A missing required property throws here, before a secret is created or the input
                // file is rewritten; the outer catch logs it to the error log.
                validateRequiredProperties(commandName, commandPropertyScope, automationPlugin);

                Command command = automationPlugin.getCommandByName(commandName);
                CommandLine commandLine = command.getCommand();

                // Stays null when encryption is disabled. Every later step tests it to choose
                // between the plain and encrypted paths.
                SecretContainerDestroyable secret = null;
                if (!disablePropertyFileEncryption) {
                    secret = secretFactory.createSecret(automationPlugin);
                }

                addEnvironmentProperties(commandPropertyScope, envProps, command, secret);

                // Empty when there is no secret; otherwise it carries the key (and suite) to the
                // process without putting it in the environment.
                Properties stdInProps = new Properties();
                if (secret != null) {
                    stdInProps.put(UCD_SECRET_VAR, Base64Codec.INSTANCE.encodeToString(secret.getSecret()));
                    String suite = secret.getCryptoSuite();
                    if (suite != null) {
                        stdInProps.put(UCD_SUITE_VAR, suite);
                    }
                }

                Properties resolvedCommandProperties = new Properties();
                List<String> commandArgsList = new ArrayList<String>();
                Properties resolvedEnvProps = new Properties();
                // Fills the three empty collections passed in: resolved input properties, argument
                // list (program first) and resolved environment.
                resolvePropertiesAndSetupCommandArgs(
                        inputPropFile,
                        outputPropFile,
                        propertyNamesToKeepEnvVarsIn,
                        commandPropertyScope,
                        envProps,
                        pluginHomeDirectory,
                        commandLine,
                        resolvedCommandProperties,
                        commandArgsList,
                        resolvedEnvProps);
                // Overwrites the input file with the resolved properties, encrypted with the
                // secret when one exists.
                storePropertiesFile(inputPropFile, resolvedCommandProperties, secret);

                PrintStream redactingOutputPrinter = null;
                try {
                    // append=false truncates the output log, so each run starts it fresh.
                    redactingOutputPrinter = redactingPrintStream(outputLogFile, false);
                    flushingThread.registerOutputStream(redactingOutputPrinter);
                    final OutputStream shutdownCloseOutputStream = redactingOutputPrinter;
                    // Closes, and so flushes, the log stream if the JVM shuts down while the
                    // process is still running; the hook is removed again in the finally below.
                    Thread shutdownHook = new Thread() {
                        public void run() {
                            IO.close(shutdownCloseOutputStream);
                        }
                    };
                    // True when the plugin's built-in script is used, in which case no console
                    // header is written before its output.
                    boolean defaultPostScript = false;
                    try {
                        Runtime.getRuntime().addShutdownHook(shutdownHook);
                    }
                    catch (IllegalStateException e) {
                        logger.debug("Attempted to add a shutdown hook while the JVM is shutting down", e);
                    }
                    try {
                        // May rewrite commandArgsList in place (Windows wraps it in cmd /C) and
                        // may mark the executable as runnable. It runs before the details are
                        // printed, so the logged command is the one actually executed.
                        preprocessCommandLineForOsSpecifics(redactingOutputPrinter, redactingOutputPrinter, resolvedEnvProps, commandArgsList, workingDirectory, impToken);

                        if (displayDetailsInOutput) {
                            outputRunDetails(workingDirectory, automationPlugin, resolvedEnvProps, commandArgsList,
                                             resolvedCommandProperties, redactingOutputPrinter);
                        }

                        // Done only after storePropertiesFile, since owner-read-only would block
                        // that write.
                        if (!useLegacyPerms) {
                            setFilePermissions(inputPropFile, USER_R);
                        }

                        // On Unix with impersonation, the impersonated user gets ownership of both
                        // files and the directory, the output file gains group read, and 0700
                        // gives the directory owner-only rwx. If any step fails and legacy mode is
                        // off, the input file becomes world-readable, the output file world
                        // read/write and the directory world rwx, so the other user can still
                        // reach them.
                        if (impToken != null && unix.isUnix()) {
                            try {
                                unix.chown(inputPropFile, impToken.getUser());
                                addFilePermissions(outputPropFile, EnumSet.of(PosixFilePermission.GROUP_READ));
                                unix.chown(outputPropFile, impToken.getUser());
                                unix.chown(tempDir, impToken.getUser());
                                unix.chmod(tempDir, 0700);
                            }
                            catch (Exception e) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Failed to change ownership or permission of temporary files for impersonation: " + e.getMessage());
                                    logger.debug("Using default permissions instead.");
                                }
                                if (!useLegacyPerms) {
                                    setFilePermissions(inputPropFile, ALL_R);
                                    setFilePermissions(outputPropFile, ALL_RW);
                                    addFilePermissions(tempDir, ALL_RWX);
                                }
                            }
                        }

                        // Blocks until the external process ends; the process's output and error
                        // both go to the same redacting log stream.
                        Process externalProc = ShellHelper.getInstance()
                                .executeShellAndWait(
                                    redactingOutputPrinter,
                                    redactingOutputPrinter,
                                    resolvedEnvProps,
                                    commandArgsList,
                                    workingDirectory,
                                    impToken,
                                    info,
                                    stdInProps);

                        // When the file is missing or empty, loadProperties returns empty
                        // properties; if it cannot be read at all, the empty Properties from above
                        // is kept.
                        if (outputPropFile.canRead()) {
                            outputProperties = loadProperties(outputPropFile, secret);
                        }
                        // Without a process object the exit code is reported as 1, giving
                        // "exitCode=1".
                        int exitValue = 1;
                        if (externalProc != null) {
                            exitValue = externalProc.exitValue();
                        }

                        outputProperties.setProperty("exitCode", String.valueOf(exitValue));

                        if (postProcBody == null || postProcBody.length() == 0) {
                            defaultPostScript = true;
                            postProcBody = automationPlugin.getPostProcessingScript(commandName);
                        }

                        // Closing here flushes all process output to outputLogFile before that
                        // file is passed to the post-processing runtime.
                        IO.close(redactingOutputPrinter);
                    }
                    finally {
                        // Runs even when execution fails, so the flushing thread never keeps a
                        // closed stream and the hook does not outlive the run.
                        flushingThread.unregisterOutputStream(redactingOutputPrinter);
                        try {
                            if (shutdownHook != null) {
                                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                            }
                        }
                        catch (IllegalStateException e) {
                            logger.debug("Attempted to remove a shutdown hook while the JVM is shutting down", e);
                        }
                    }

                    // Post-processing output is collected in memory first and only appended to the
                    // log at the end, after redaction.
                    try (ByteArrayOutputStream postOutputStream = new ByteArrayOutputStream()) {
                        IO.writeText(postOutputStream, System.lineSeparator());
                        if (displayDetailsInOutput) {
                            IO.writeText(postOutputStream, String.format("Plugin Execution completed at: %s%n", nowISO8601()));
                        }

                        if (!defaultPostScript) {
                            String consoleMsg = String.format("%s%n", OUTPUT_SPACER);
                            consoleMsg += String.format("Post Processing Script Execution Console Output:%n%n");
                            postOutputStream.write(consoleMsg.getBytes());
                        }

                        // The script receives the output properties and can change them; per the
                        // error text further down, it is where a custom script must set "Status".
                        PostProcessRuntime.evaluate(outputLogFile, outputProperties, postProcBody, postOutputStream);

                        if (displayDetailsInOutput) {
                            IO.writeText(postOutputStream, System.lineSeparator());
                            IO.writeText(postOutputStream, String.format("Post Process completed at: %s%n",nowISO8601()));
                        }


                        // append=true puts the post-processing output after the process output.
                        // The variable is reassigned so the finally block closes this second
                        // stream.
                        redactingOutputPrinter = redactingPrintStream(outputLogFile, true);
                        postOutputStream.writeTo(redactingOutputPrinter);
                    }
                }
                finally {
                    // The secret is destroyed whether post-processing succeeded or threw, and
                    // before the cache entry is unlocked.
                    if (secret != null) {
                        secret.destroy();
                    }
                    IO.close(redactingOutputPrinter);
                }
            }
            finally {
                // Unlocked even on failure; everything after this point works only with the
                // in-memory properties and files.
                cacheEntry.unlock();
            }

            // A cancelled step overrides any Status the plugin or script set with
            // PLUGIN_TASK_CANCELLED.
            synchronized(info) {
                if (info.isAborted()) {
                    outputProperties.setProperty("Status", "PLUGIN_TASK_CANCELLED");
                }
            }

            // Properties.store casts every key and value to String, so entries are first copied as
            // strings into a fresh Properties and null entries are logged and skipped. This write
            // happens before the secure-name renaming, so the file keeps the ".$secure" names.
            if (rewriteOutputPropertiesAfterPostProcessingScript && outputPropFile.canWrite()) {
                OutputStream outPropStream = null;
                try {
                    Properties safeOutputProperties = new Properties();
                    for (Entry<Object, Object> entry : outputProperties.entrySet()) {
                        Object entryKey = entry.getKey();
                        Object entryValue = entry.getValue();
                        if (entryKey != null && entryValue != null) {
                            String stringKey = entryKey.toString();
                            String stringValue = entryValue.toString();
                            safeOutputProperties.setProperty(stringKey, stringValue);
                        }
                        else {
                            logger.error("Encountered a null property key or value: " + entryKey);
                        }
                    }
                    outPropStream = fileFactory.outputStream(outputPropFile);
                    safeOutputProperties.store(outPropStream, "After Post Process");
                } finally {
                    IO.close(outPropStream);
                }
            }

            // If the script doesn't set the status property, then it must've failed.
            if (!outputProperties.containsKey("Status")) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Property 'Status' not returned by plugin task.");
                }

                // A missing Status does not throw; the message is written to the error log and
                // run() continues to return normally.
                PrintStream errStream = null;
                try {
                    OutputStream errLogStream = fileFactory.outputStream(this.errorLogFile);
                    errStream = new PrintStream(errLogStream);

                    errStream.println("Error: Property 'Status' not returned by plugin task. Execution result status indeterminate. Failing task...");
                    errStream.println("    ***NOTE*** If you are using a Post-Process script you must set the 'Status' output property ***NOTE***");
                    errStream.flush();
                } catch (Exception ex) {
                    logger.error("Could not write error to error log!");
                } finally {
                    IO.close(errStream);
                }
            }

            // Names are collected into a separate set before the loop so that the properties can
            // be modified while iterating.
            Set<String> secureOutputPropertyNames = outputProperties.stringPropertyNames()
                .stream()
                .filter((name) -> name.endsWith(AutomationPluginRunnable.SECURE_NAME_SUFFIX))
                .collect(Collectors.toSet());

            for (String p : secureOutputPropertyNames) {
                String newP = p.substring(0, p.length() - SECURE_NAME_SUFFIX.length());
                String value = outputProperties.getProperty(p);
                // If both "x" and "x.$secure" exist, the secure value overwrites "x".
                outputProperties.setProperty(newP, value);
                secureValues.add(value);
            }
            // Only the suffixed names are removed; the renamed copies stay.
            outputProperties.keySet().removeAll(secureOutputPropertyNames);
            this.outputProperties = outputProperties;
        }
        catch (Exception e) {
            PrintStream errStream = null;
            try {
                OutputStream errorLogStream = fileFactory.outputStream(this.errorLogFile);
                errStream = new PrintStream(errorLogStream);

                e.printStackTrace(errStream);
            } catch (Exception ex) {
                logger.error("Could not write exception to error log!");
            } finally {
                IO.close(errStream);
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Written text passes through redaction, then timestamping, then buffering to the file, so
     * secure values are masked before timestamps are inserted. The stream is UTF-8 at both the
     * PrintStream and the redaction layer.
     */
    private PrintStream redactingPrintStream(File file, boolean append)
            throws FileNotFoundException, UnsupportedEncodingException {
        OutputStream outputLogStream = new BufferedOutputStream(fileFactory.outputStream(file, append));
        OutputStream dateTimeOut = new DateTimeOutputStream(outputLogStream);
        OutputStream redactStream = ACRedactingOutputStream.builder(StandardCharsets.UTF_8).addSecrets(secureValues).build(dateTimeOut);
        return new PrintStream(redactStream, false, StandardCharsets.UTF_8.toString());
    }

    /**
     * Each missing value throws NullPointerException with a message naming it, checked in argument
     * order. The working directory must exist only when no impersonation token is set.
     */
    private void validateArgsForExecuteCommand(String pluginId, Long pluginVersion, String commandName,
                                               File inputPropFile, File envPropFile, File outputPropFile,
                                               File workingDirectory) throws IOException {
        if (pluginId == null) {
            logger.error("No pluginId was given to executeCommand().");
            throw new NullPointerException("No pluginId was give to executeCommand()");
        }
        if (pluginVersion == null) {
            logger.error("No pluginVersion was given to executeCommand().");
            throw new NullPointerException("No pluginVersion was give to executeCommand()");
        }
        if (commandName == null) {
            logger.error("No commandName was given to executeCommand().");
            throw new NullPointerException("No commandName was give to executeCommand()");
        }
        if (commandName.length() == 0) {
            logger.error("Empty commandName was given to executeCommand().");
            throw new NullPointerException("Empty commandName was give to executeCommand()");
        }
        if (inputPropFile == null) {
            logger.error("No inputPropsFile was given to executeCommand().");
            throw new NullPointerException("No inputPropsFile was give to executeCommand()");
        }
        if (envPropFile == null) {
            logger.error("No envPropsFile was given to executeCommand().");
            throw new NullPointerException("No envPropsFile was give to executeCommand()");
        }
        if (outputPropFile == null) {
            logger.error("No outputPropFile was given to executeCommand().");
            throw new NullPointerException("No outputPropFile was give to executeCommand()");
        }
        if (impToken == null && !workingDirectory.isDirectory()) {
            throw new IOException("Working directory '" + workingDirectory.getAbsolutePath() + "' could not be found.");
        }
    }

    /**
     * Creates each log file if absent (an existing one is kept), then requires both to be
     * writable.
     */
    private void createAndValidateLogFiles(File outputLogFile, File errorLogFile) throws IOException {
        createLogFile(outputLogFile.toPath());
        createLogFile(errorLogFile.toPath());
        if (!outputLogFile.canWrite()) {
            throw new IOException("Log file '" + outputLogFile.getAbsolutePath() + "' is not writable.");
        }
        if (!errorLogFile.canWrite()) {
            throw new IOException("Log file '" + errorLogFile.getAbsolutePath() + "' is not writable.");
        }
    }

    /**
     * Loads the plugin from its cache directory and throws RuntimeException naming the command and
     * plugin id when the command is not defined.
     */
    protected AutomationPlugin loadPluginWithCommand(File pluginHomeDirectory, String commandName) throws Exception {
        AutomationPlugin automationPlugin = loadPlugin(pluginHomeDirectory);
        if (!automationPlugin.hasCommand(commandName)) {
            throw new RuntimeException("Could not find Command '" + commandName
                    + "' configured in AutomationPlugin '" + automationPlugin.getId() + "'.");
        }

        return automationPlugin;
    }

    /**
     * Builds the scope chain command → envProps → process environment, so a name missing in one
     * scope is looked up in the next. Environment keys and values, the program, each argument and
     * the command properties are all resolved through that chain. The casts assume every key and
     * value is a String.
     */
    protected void resolvePropertiesAndSetupCommandArgs(
            File inputPropFile,
            File outputPropFile,
            Set<String> propertyNamesToKeepEnvVarsIn,
            PropertyValueScope commandPropertyScope,
            Properties envProps,
            File pluginHomeDirectory,
            CommandLine commandLine,
            Properties resolvedCommandProperties,
            List<String> commandArgsList,
            Properties resolvedEnvProps) throws Exception {
        Map<String, String> env = Environment.getGlobalInstance().toImmutableMap();
        PropertyValueScope environmentPropertyScope = new PropertyValueScope(envProps);
        environmentPropertyScope.setParent(new PropertyValueScope(env));
        commandPropertyScope.setParent(environmentPropertyScope);
        commandPropertyScope.put(INPUT_PROPS_ARG, inputPropFile.getAbsolutePath());
        commandPropertyScope.put(OUTPUT_PROPS_ARG, outputPropFile.getAbsolutePath());


        PropertyResolver resolver = new PropertyResolver(commandPropertyScope);

        for (Entry<Object, Object> entry : envProps.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            key = resolver.resolve(key);
            value = resolver.resolve(value);
            resolvedEnvProps.setProperty(key, value);
        }

        // call resolve on the command line/args
        commandArgsList.add(resolver.resolve(commandLine.getProgram()));
        // Each argument is resolved by its type: a FILE becomes an absolute path and a PATH
        // becomes a joined list of absolute paths.
        for (Arg arg : commandLine.getArgs()) {
            commandArgsList.add(resolveCommandLineArg(arg, resolver, pluginHomeDirectory));
        }

        // call resolve on the command properties except those we don't want to
        Properties commandProperties = commandPropertyScope.getCurrentProperties();
        // A name in propertyNamesToKeepEnvVarsIn keeps its raw value; every other value is
        // resolved before being stored.
        for (Entry<Object, Object> entry : commandProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (!propertyNamesToKeepEnvVarsIn.contains(key)) {
                value = resolver.resolve(value);
                resolvedCommandProperties.setProperty(key, value);
            }
            else {
                resolvedCommandProperties.setProperty(key, value);
            }
        }
    }

    /**
     * All lines go through the redacting printer, so secure values in properties or arguments are
     * masked in the printed details.
     */
    private void outputRunDetails(File workingDirectory,
            AutomationPlugin automationPlugin, Properties resolvedEnvProps,
            List<String> commandArgsList, Properties resolvedCommandProperties,
            PrintStream redactingOutputPrinter) throws IOException {
        redactingOutputPrinter.println("================================================================================");
        redactingOutputPrinter.println(String.format("Plugin Execution started at: %s", nowISO8601()));
        redactingOutputPrinter.println(String.format("plugin: %s, id: %s, version: %d, release: %s",
                automationPlugin.getName(),
                automationPlugin.getId(),
                automationPlugin.getVersion(),
                automationPlugin.getRelease()));
        redactingOutputPrinter.println("plugin command: " + commandLineToString(commandArgsList));
        redactingOutputPrinter.println("working directory: " + workingDirectory.getCanonicalPath());
        redactingOutputPrinter.println("properties:\n" + propsToString(resolvedCommandProperties));
        redactingOutputPrinter.println("environment:\n" + propsToString(resolvedEnvProps));
        redactingOutputPrinter.println("================================================================================");
    }

    /**
     * Adds PLUGIN_HOME, DS_SYSTEM_ENCODING (default "UTF-8"), AGENT_HOME when the agent has one,
     * JAVA_OPTS from opts, and the proxy settings. A null JAVA_OPTS from opts removes any
     * inherited value.
     */
    private void configureEnvironmentProperties(Properties envProps,
            File pluginHomeDirectory) {
        envProps.put("PLUGIN_HOME", pluginHomeDirectory.getAbsolutePath());
        String systemEncoding = System.getProperty("system.default.encoding", "UTF-8");
        envProps.put("DS_SYSTEM_ENCODING", systemEncoding);
        String agentHome = System.getenv().get("AGENT_HOME");
        if (agentHome != null) {
            envProps.put("AGENT_HOME", agentHome);
        }
        if (opts != null) {
            String javaOpts = opts.getJavaOpts();
            if (javaOpts == null) {
                envProps.remove("JAVA_OPTS");
            }
            else {
                envProps.put("JAVA_OPTS", javaOpts);
            }
        }
        // proxy
        String proxyHost = System.getProperty("http.proxyHost");
        if (!StringUtil.isEmpty(proxyHost)) {
            envProps.put("PROXY_HOST", proxyHost);
        }
        String proxyPort = System.getProperty("http.proxyPort");
        if (!StringUtil.isEmpty(proxyPort)) {
            envProps.put("PROXY_PORT", proxyPort);
        }
        // codestation http client
        String codestationUrl = System.getProperty("codestation.url");
        boolean codestationUseProxy = Boolean.getBoolean("codestation.useProxy");
        if (codestationUrl == null && !StringUtil.isEmpty(proxyHost) && !StringUtil.isEmpty(proxyPort)) {
            // Derive url from proxy port
            boolean secure = Boolean.valueOf(System.getProperty("codestation.secure", "true"));
            try {
                int port = Integer.parseInt(proxyPort);
                port++;
                String proto = "https";
                if (!secure) {
                    proto = "http";
                }
                codestationUrl = proto + "://" + proxyHost + ":" + port;
            } catch (NumberFormatException e) {
                logger.error("Cannot set codestation URL: cannot parse proxy port: " + proxyPort, e);
            }
        }
        if (codestationUrl != null) {
            envProps.put("CODESTATION_URL", codestationUrl);
            envProps.put("CODESTATION_USE_PROXY", String.valueOf(codestationUseProxy));
        }

        // Plugins should use secure output property handling when available
        envProps.setProperty(PLUGIN_USE_SECURE_OUTPUT_PROPERTIES_ENV_VAR, "true");
    }

    /**
     * Only an HTTP fetcher is configured. WEB_URL wins over AH_WEB_URL, and the URL is null when
     * neither is present.
     */
    private void setupFetcher(Properties envProps) {
        Fetcher fetcher = cacheManager.getFetcher();
        if (fetcher instanceof FetcherHttp) {
            String webUrl = envProps.containsKey("WEB_URL") ?
                envProps.getProperty("WEB_URL") : envProps.getProperty("AH_WEB_URL");
            HttpConnectionSettings httpConn = new HttpConnectionSettings(webUrl);
            ((FetcherHttp) fetcher).setHttpConnectionSettings(httpConn);
        }
    }

    /**
     * With a secret, the whole serialized property text is encrypted as one blob; without one, it
     * is stored as plain text. Any failure becomes a RuntimeException.
     */
    private void storePropertiesFile(File inputPropFile, Properties resolvedCommandProperties,
            SecretContainer secret) {
        OutputStream inputPropertiesStream = null;
        try {
            inputPropertiesStream = fileFactory.outputStream(inputPropFile);
            if (secret == null) {
                resolvedCommandProperties.store(
                        inputPropertiesStream, "Resolved Props");
            }
            else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    resolvedCommandProperties.store(os, "Resolved Props");
                    SecureBlob blob = SecureBlob.fromUnencryptedBytes(secret, os.toByteArray());
                    inputPropertiesStream.write(blob.getEncryptedBytes());
                }
                finally {
                    IO.close(os);
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Couldn't write properties file for plugin.", e);
        }
        finally {
            IO.close(inputPropertiesStream);
        }
    }

    /**
     * A missing or zero-length file yields empty properties. With a secret, the whole file is
     * decrypted first and then parsed as properties.
     */
    private Properties loadProperties(File inputPropFile, SecretContainer secret)
            throws IOException, GeneralSecurityException {
        Properties inputProps = new Properties();
        InputStream inputPropsStream = null;
        if (inputPropFile.exists() && inputPropFile.length() > 0) {
            try {
                inputPropsStream = new FileInputStream(inputPropFile);
                if (secret == null) {
                    inputProps.load(inputPropsStream);
                }
                else {
                    SecureBlob blob = SecureBlob.fromEncryptedBytes(secret, IO.read(inputPropsStream));
                    inputProps.load(new ByteArrayInputStream(blob.get()));
                }
            }
            finally {
                IO.close(inputPropsStream);
            }
        }
        return inputProps;
    }

    /**
     * Copies every property whose name matches one of the command's wildcard patterns into the
     * environment with its raw, unresolved value.
     */
    private void addEnvironmentProperties(PropertyValueScope commandPropertyScope,
            Properties envProps, Command command, SecretContainer secret) {
        // copy some properties from input properties to environment
        for (String propertyWildcardString : command.getPropertyToEnvironmentList()) {
            // Each wildcard string is turned into a regex that must match the whole property name.
            Pattern p = WildcardToRegex.convert(propertyWildcardString);
            for (Entry<Object, Object> entry : commandPropertyScope.getAllProperties().entrySet()) {
                String key = (String) entry.getKey();
                Matcher m = p.matcher(key);
                if (m.matches()) {
                    String value = (String) entry.getValue();
                    envProps.put(key, value);
                }
            }
        }
        // Plugin should decrypt input properties file
        if (secret != null) {
            // Tells the plugin that the input file it reads is encrypted.
            envProps.put(UCD_ENCRYPT_PROPERTIES_ENV_VAR, "true");
        }
    }

    /**
     * Turns the validator's missing-property exception into one message, e.g. missing "a" and "b"
     * give "...missing values: a, b".
     */
    private void validateRequiredProperties(String commandName,
            PropertyValueScope commandPropertyScope,
            AutomationPlugin automationPlugin)
            throws AutomationPluginRuntimeException {
        try {
            RequiredPropertyValidator requiredPropValidator = new RequiredPropertyValidator(commandPropertyScope);
            requiredPropValidator.validate(automationPlugin.getRequiredProperties(commandName));
        }
        catch (PropertyValueMissingException e) {
            List<PluginCommandProperty> propsWithNoValue = e.getListOfPluginPropertiesWithNoValues();
            Iterator<PluginCommandProperty> iterator = propsWithNoValue.iterator();
            StringBuilder sb = new StringBuilder("Error executing Plugin Command. The following " +
                    "properties are required but have missing values: ");
            sb.append(iterator.next().getName());
            while (iterator.hasNext()) {
                sb.append(", ").append(iterator.next().getName());
            }
            throw new AutomationPluginRuntimeException(sb.toString());
        }
    }

    /**
     * Quotes each argument for display only, e.g. [ls, -l] becomes "'ls' '-l'".
     */
    private String commandLineToString(List<String> commandLine) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String arg : commandLine) {
            if (!first) {
                sb.append(" ");
            }
            first = false;
            sb.append("'" + arg + "'");
        }
        return sb.toString();
    }

    /**
     * Lists properties sorted by name, one per line with a two-space indent, e.g. {b=2, a=1}
     * becomes "  a=1\n  b=2".
     */
    private String propsToString(Properties properties) {
        List<String> envPropNames = new ArrayList<String>();
        for (Object key : properties.keySet()) {
            envPropNames.add(String.valueOf(key));
        }
        Collections.sort(envPropNames);
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String envPropName : envPropNames) {
            if (!first) {
                sb.append("\n");
            }
            sb.append("  ");
            first = false;
            sb.append(envPropName).append("=").append(properties.get(envPropName));
        }
        return sb.toString();
    }

    /**
     * Mutates commandLine in place. On Unix, a plugin file executable under the cache base gains
     * read and execute for everyone. On Windows, "<program>.bat" is used when that file exists,
     * and the whole line is joined by CmdUtil and passed to cmd /C as one argument.
     */
    protected void preprocessCommandLineForOsSpecifics(OutputStream outputLogStream,
            OutputStream errorLogStream, Properties resolvedEnvProps, List<String> commandLine,
            File workingDirectory, ImpersonationToken impToken)
            throws Exception {
        String executable = commandLine.get(0);
        if ("unix".equals(ShellHelper.getInstance().getOs())
                    && isPluginExecutable(executable, cacheManager.getBaseDir())) {
            File executableFile = new File(executable);
            addFilePermissions(executableFile, ALL_RX);
        }
        if ("windows".equals(ShellHelper.getInstance().getOs())) {
            // attempt to use the .bat if it exists
            String executableDotBatPath = executable + ".bat";
            File executableDotBat = new File(executableDotBatPath);
            if (executableDotBat.isFile()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Changing executable from " + executable + " to " + executableDotBatPath);
                }
                commandLine.set(0, executableDotBatPath);
            }
            else if (logger.isTraceEnabled()) {
                logger.trace(".bat file didn't exist, not using");
            }

            // build the command line string
            String newCommand = CmdUtil.buildCommand(commandLine);
            // run the command line through cmd /C
            commandLine.clear();
            // The result is always three elements: "cmd", "/C" and the built command string.
            commandLine.add("cmd");
            commandLine.add("/C");
            commandLine.add(newCommand);
        }
    }

    // A plugin executable is a regular file that lies under the plugins directory.
    private boolean isPluginExecutable(final String executable, final Path pluginsDir) {
        // Both paths are made absolute and normalized before a string prefix comparison, e.g.
        // "/opt/plugins/x/run.sh" under "/opt/plugins" gives true. A path that is not a regular
        // file gives false.
        Path exec = Path.of(executable).toAbsolutePath().normalize();
        if (Files.isRegularFile(exec)) {
            String plugPath = pluginsDir.toAbsolutePath().normalize().toString();
            return exec.toString().startsWith(plugPath);
        }
        return false;
    }

    /**
     * Each call builds a fresh plugin descriptor from the directory.
     */
    private AutomationPlugin loadPlugin(File pluginHomeDirectory) {
        return new AutomationPlugin(pluginHomeDirectory, marshallingEngine);
    }

    /**
     * An unknown argument type throws a checked Exception naming the type.
     */
    private String resolveCommandLineArg(Arg arg, PropertyResolver resolver, File pluginHome)
            throws Exception {
        String value = arg.getValue();
        String result;
        switch(arg.getType()) {
        case VALUE:
            result = resolver.resolve(arg.getValue());
            break;
        case FILE:
            result = convertFileArg(value, resolver, pluginHome);
            break;
        case PATH:
            result = convertPathArg(value, resolver, pluginHome);
            break;
        default:
            throw new Exception("Did not recognize command argument type '" + arg.getType() + "'.");
        }
        return result;
    }

    /**
     * Splits on runs of ':' or ';'. On Windows a lone letter followed by a part starting with a
     * slash is rejoined as a drive path, so "C:\tools;lib" gives "C:\tools" and "lib". Parts are
     * deduplicated in order, made absolute and joined with the platform separator.
     */
    private String convertPathArg(String pathValue, PropertyResolver resolver, File pluginHome) {
        pathValue = resolver.resolve(pathValue);
        Set<String> paths = new LinkedHashSet<String>();

        boolean isDOS = File.pathSeparatorChar == ';';
        String[] parts = pathValue.split("[:;]+");
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if (part == null || part.length() == 0) {
                continue;
            }

            if (isDOS && part.length() == 1 && Character.isLetter(part.charAt(0))
                    && parts.length > (i + 1)) {
                String nextToken = parts[i + 1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    i++;
                    part = part + ":" + nextToken;
                }
            }

            paths.add(part);
        }
        String[] result = paths.toArray(new String[0]);
        for (int i = 0; i < result.length; i++) {
            result[i] = convertFileArg(result[i], resolver, pluginHome);
        }
        return StringUtil.join(result, File.pathSeparator);
    }

    /**
     * Normalizes both slash kinds to the platform separator, and anchors a relative path at the
     * plugin home, e.g. "scripts/run.sh" becomes "<pluginHome>/scripts/run.sh" on Unix.
     */
    private String convertFileArg(String fileValue, PropertyResolver resolver, File pluginHome) {
        fileValue = resolver.resolve(fileValue);
        fileValue = fileValue.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        File file = new File(fileValue);
        if (!file.isAbsolute()) {
            file = new File(pluginHome, fileValue);
        }
        return file.getAbsolutePath();
    }

    /**
     * Formats the current time in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' with a formatter created per
     * call.
     */
    private String nowISO8601() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * Owner read/write by default, read/write for everyone in legacy mode. A file that already
     * exists is logged as a warning and left as it is.
     */
    private void createIOPropsFile(Path p) throws IOException {
        try {
            Set<PosixFilePermission> perms = USER_RW;
            if (useLegacyPerms) {
                perms = ALL_RW;
            }
            fileFactory.createNewFile(p, perms);
        }
        catch (FileAlreadyExistsException e) {
            // unlikely but possible
            logger.warn(e, e);
        }
    }

    /**
     * Legacy mode passes null permissions, leaving the choice to the file factory; an existing
     * file is kept with a warning.
     */
    private void createLogFile(Path p) throws IOException {
        try {
            Set<PosixFilePermission> perms = USER_RW;
            if (useLegacyPerms) {
                perms = null;
            }
            fileFactory.createNewFile(p, perms);
        }
        catch (FileAlreadyExistsException e) {
            // unlikely but possible
            logger.warn(e, e);
        }
    }

    /**
     * Replaces the permissions only where the file system supports POSIX attributes; elsewhere it
     * does nothing.
     */
    private void setFilePermissions(File f, Set<PosixFilePermission> perms) throws IOException {
        Path p = f.toPath();
        boolean posixPerms = fileFactory.supportsFileAttributeView(p, "posix");
        if (posixPerms) {
            fileFactory.setPosixFilePermissions(p, perms);
        }
    }

    /**
     * Adds to the current permissions and writes only if something changed, e.g. rw------- plus
     * ALL_RX gives rwxr-xr-x.
     */
    private void addFilePermissions(File f, Set<PosixFilePermission> addPerms) throws IOException {
        Path p = f.toPath();
        boolean posixPerms = fileFactory.supportsFileAttributeView(p, "posix");
        if (posixPerms) {
            Set<PosixFilePermission> perms = fileFactory.getPosixFilePermissions(p);
            boolean changed = perms.addAll(addPerms);
            if (changed) {
                fileFactory.setPosixFilePermissions(p, perms);
            }
        }
    }
}
