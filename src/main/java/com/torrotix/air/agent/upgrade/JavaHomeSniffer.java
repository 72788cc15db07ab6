/*
 * Finds a Java home for the agent by trying a fixed chain of sources in order: the javahome.conf
 * file the path helper points to, a JAVA_HOME assignment in the agent launch script, a java.home
 * key in the installed properties, the JAVA_HOME environment variable, and finally the running
 * JVM's java.home. Every candidate passes through parseJavaHome, which normalizes it and asks
 * JavaHomeValidator to confirm it by launching its java executable, so a candidate that fails
 * validation falls through to the next source. getJavaHome records whether the hit came from one
 * of the first three sources and a source label, which isSourcedFromAgent and getSource report
 * afterwards. Diagnostics go to the debug stream only when DEPLOY_DEBUG_JAVAHOME is true.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.air.agent.AgentPathHelper;
import com.torrotix.commons.util.IO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to locate a JAVA_HOME directory in various places in an agent
 * installation.
 */
public class JavaHomeSniffer {
    /**
     * Vendor tokens are matched against lowercased legacy property keys; the hcl flag decides
     * which one is tried first.
     */
    private static final String HCL_VENDOR = "hcl";
    private static final String IBM_VENDOR = "ibm";

    /**
     * The value is trimmed and passed to Boolean.parseBoolean, so only "true" in any letter case
     * turns debug output on.
     */
    private static final String DEBUG_JAVAHOME_ENVKEY = "DEPLOY_DEBUG_JAVAHOME";
    private static final String JAVAHOME_ENVKEY = "JAVA_HOME";

    private final AgentPathHelper agentPathHelper;
    private final JavaHomeValidator javaHomeValidator;
    private final Properties systemProperties;
    private final Map<String, String> environment;
    private final PrintStream debugStream;
    private final OSHelper osHelper;
    private final boolean hcl;

    /**
     * True when the returned path came from the conf file, the agent script or the installed
     * properties; false for the environment or JVM fallbacks.
     */
    private boolean sourcedFromAgent;
    /**
     * Null means the environment has not been read yet; isDebug fills it once and reuses it.
     */
    private Boolean debug;
    /**
     * Label of the last lookup step that set it; steps set it before their candidate is validated.
     */
    private String source;
    /**
     * Key of the installed-properties entry last used by getVendorJavaHome.
     */
    private String legacyProperty;

    /**
     * Uses the live system properties, process environment and System.err.
     */
    public JavaHomeSniffer(AgentPathHelper agentPathHelper, String vendor) {
        this(
            agentPathHelper,
            new JavaHomeValidator(),
            System.getProperties(),
            System.getenv(),
            System.err,
            new OSHelper(),
            vendor);
    }

    /**
     * Lets callers inject every collaborator; each must be non-null or construction fails with
     * NullPointerException.
     */
    JavaHomeSniffer(
            AgentPathHelper agentPathHelper,
            JavaHomeValidator javaHomeValidator,
            Properties systemProperties,
            Map<String, String> environment,
            PrintStream debugStream,
            OSHelper osHelper,
            String vendor) {
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.javaHomeValidator = Objects.requireNonNull(javaHomeValidator);
        this.systemProperties = Objects.requireNonNull(systemProperties);
        this.environment = Objects.requireNonNull(environment);
        this.debugStream = Objects.requireNonNull(debugStream);
        this.osHelper = Objects.requireNonNull(osHelper);
        // A null or unknown vendor yields false, so the IBM key is then preferred over the HCL
        // one.
        this.hcl = HCL_VENDOR.equalsIgnoreCase(vendor);
        this.source = "none";
    }

    /**
     * Get the JAVA_HOME if detected.
     * 
     * @return the java home if detected
     * @throws RuntimeException
     *             if no valid java home is sniffed
     */
    public Path getJavaHome() {
        // Each nested test runs the next source only when the previous one yielded no valid path.
        Path path;
        if ((path = getJavaHomeFromJavahomeConfFile()) == null) {
            if ((path = getJavaHomeFromAgentScript()) == null) {
                if ((path = getJavaHomeFromLegacyProperty()) == null) {
                    // no value set in the agent executable file... use something
                    sourcedFromAgent = false;
                }
                else {
                    // we found one in installed.properties
                    sourcedFromAgent = true;
                }
                // Reached only when the conf file and script gave nothing; a non-null legacy
                // result short-circuits, otherwise the environment and then the JVM are tried.
                if (path == null
                        && (path = getJavaHomeFromEnvironment()) == null
                        && (path = getJavaHomeFromCurrentJVM()) == null) {
                    // Set just before the throw, so getSource reports the failure if it is called
                    // afterwards.
                    source = "not-found";
                    throw new RuntimeException("cannot locate a valid java home");
                }
            }
            else {
                // we found one in the agent executable file
                sourcedFromAgent = true;
            }
        }
        else {
            // we found one in javahome.conf
            sourcedFromAgent = true;
        }
        return path;
    }

    /**
     * Has the Java home been sourced from the agent installation?
     * 
     * @return the sourcedFromAgent
     */
    public boolean isSourcedFromAgent() {
        return sourcedFromAgent;
    }

    /**
     * Get the source of the java home: none, not-found, environment, jvm,
     * script, config, or legacy-property.
     * 
     * @return the source
     */
    public String getSource() {
        return source;
    }

    private Path getJavaHomeFromJavahomeConfFile() {
        try {
            Path configPath = agentPathHelper.getJavahomeConfFile();
            if (!isReadableRegularFile(configPath)) {
                return null;
            }
            // An unmappable byte raises MalformedInputException, an IOException, so a badly
            // encoded file is treated as absent.
            List<String> lines = Files.readAllLines(configPath, getJavahomeConfEncoding());
            if (lines.isEmpty()) {
                return null;
            }
            // Only the first line is used, and the label stays even if that line fails validation,
            // until a later step overwrites it.
            source = "config: " + configPath.toString();
            return parseJavaHome(lines.get(0));
        }
        catch (IOException ignored) {
            debug("IO exception in getJavaHomeFromJavahomeConfFile", ignored);
            return null;
        }
    }

    /**
     * The javahome.conf file is read as UTF-8 on Windows and in the native
     * charset elsewhere.
     * 
     * @return the encoding of the javahome.conf file
     */
    private Charset getJavahomeConfEncoding() {
        if (osHelper.isWindows()) {
            return StandardCharsets.UTF_8;
        }
        return IO.nativeCharset();
    }

    private Path getJavaHomeFromAgentScript() {
        try
        {
            Path path = getAgentScriptPath();
            Pattern pattern = getAgentScriptJavaHomePattern();
            if (!isReadableRegularFile(path)) {
                return null;
            }
            // The first matching line wins; later assignments are ignored even if the first one
            // fails validation.
            for (String line : Files.readAllLines(path, IO.nativeCharset())) {
                Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    source = "script: " + path;
                    return parseAgentScriptJavaHome(m.group(1));
                }
            }
            return null;
        }
        catch (IOException ignored) {
            debug("IO exception in getJavaHomeFromAgentScript", ignored);
            return null;
        }
    }

    private Path getAgentScriptPath() {
        if (osHelper.isWindows()) {
            return agentPathHelper.getLegacyWindowsAgentExecutableFile();
        }
        return agentPathHelper.getAgentExecutableFile();
    }

    private Pattern getAgentScriptJavaHomePattern() {
        if (osHelper.isWindows()) {
            // Anchored and case-sensitive, so an indented line or "export JAVA_HOME=..." does not
            // match.
            return Pattern.compile("^set JAVA_HOME=(.*)$");
        }
        return Pattern.compile("^JAVA_HOME=(.*)$");
    }

    private Path parseAgentScriptJavaHome(String path) {
        // Example: a value of "/opt/jdk 17" in double quotes becomes /opt/jdk 17; single quotes
        // are stripped the same way, one pair only.
        path = path.trim();
        if (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
            path = path.substring(1, path.length() - 1);
        }
        else if (path.length() >= 2 && path.startsWith("'") && path.endsWith("'")) {
            path = path.substring(1, path.length() - 1);
        }
        else if (path.startsWith("`") && path.endsWith("`")) {
            // contains an unsupported command substitution
            return null;
        }
        else if (path.startsWith("$(") && path.endsWith(")")) {
            // contains an unsupported command substitution
            return null;
        }
        return parseJavaHome(path);
    }

    private Path getJavaHomeFromLegacyProperty() {
        try
        {
            Properties props = loadInstalledProperties();
            String vendor1 = HCL_VENDOR;
            String vendor2 = IBM_VENDOR;
            // Vendor order: HCL then IBM for an HCL agent, otherwise IBM then HCL.
            if (!hcl) {
                vendor1 = IBM_VENDOR;
                vendor2 = HCL_VENDOR;
            }
            Path path;
            if ((path = getVendorJavaHome(props, vendor1)) == null) {
                path = getVendorJavaHome(props, vendor2);
            }
            // Set even when neither vendor matched, so the label may name a key found earlier or
            // be "legacy-property: null".
            source = "legacy-property: " + legacyProperty;
            return path;
        }
        catch (IOException ignored) {
            debug("IO exception in getJavaHomeFromLegacyProperty", ignored);
            return null;
        }
    }

    /**
     * A missing or unreadable file gives empty properties, so only errors while loading reach the
     * caller's catch.
     */
    private Properties loadInstalledProperties() throws IOException {
        Properties props = new Properties();
        Path file = agentPathHelper.getInstalledPropertiesFile();
        if (isReadableRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file);
                    BufferedInputStream bin = new BufferedInputStream(in);) {
                props.load(bin);
            }
        }
        return props;
    }

    /**
     * Example: a key ending in "/IBM/java.home" matches vendor "ibm" because of the lowercasing.
     */
    private Path getVendorJavaHome(Properties props, String vendor) {
        for (Object key : props.keySet()) {
            String skey = key.toString();
            // Key-set order of Properties is not defined, so with several matching keys the one
            // chosen is not predictable.
            if (skey.endsWith("/java.home") && skey.toLowerCase(Locale.US).contains(vendor)) {
                String val = props.getProperty(skey);
                if (val != null && !(val = val.trim()).isEmpty()) {
                    legacyProperty = skey;
                    // Returns this key's result even when it is null; further matching keys are
                    // not tried.
                    return parseJavaHome(val);
                }
            }
        }
        return null;
    }

    private Path getJavaHomeFromEnvironment() {
        source = "environment";
        // On Windows, a value wrapped in double quotes is unwrapped before parsing.
        String javaHome = sanitizeWindowsEnvironmentJavaHome(environment.get(JAVAHOME_ENVKEY));
        return parseJavaHome(javaHome);
    }

    private Path getJavaHomeFromCurrentJVM() {
        source = "jvm";
        // Still validated, so a running JVM older than the validator's minimum version is rejected
        // too.
        return parseJavaHome(systemProperties.getProperty("java.home"));
    }

    private Path parseJavaHome(String val) {
        // Null, empty or whitespace-only input is treated as no candidate.
        if (val == null || (val = val.trim()).isEmpty()) {
            return null;
        }
        try {
            // Relative values resolve against the working directory; normalize drops "." and "..",
            // e.g. /opt/jdk/bin/.. becomes /opt/jdk.
            Path javaHome = Paths.get(val).toAbsolutePath().normalize();
            if (!isJavaExeFound(javaHome)) {
                return null;
            }
            return javaHome;
        }
        catch (InvalidPathException e) {
            debug("Invalid path syntax", e);
            return null;
        }
    }

    private boolean isJavaExeFound(Path javaHome) {
        JavaHomeValidator.Result result = javaHomeValidator.validate(javaHome);
        boolean valid = result.isValid();
        if (!valid) {
            // The reason string is only formatted when debug output is on.
            if (isDebug()) {
                debug(
                    String.format(
                            "Invalid javahome: javahome=[%s] reason=[%s]",
                            javaHome,
                            result.getInvalidReason()),
                    null);
            }
        }
        return valid;
    }

    private boolean isReadableRegularFile(Path path) {
        return Files.isRegularFile(path) && Files.isReadable(path);
    }

    private void debug(String message, Throwable cause) {
        if (isDebug()) {
            // Locking the stream keeps a message and its stack trace together when other threads
            // share the same stream.
            synchronized (debugStream) {
                if (message != null) {
                    debugStream.println(message);
                }
                if (cause != null) {
                    cause.printStackTrace(debugStream);
                }
                debugStream.flush();
            }
        }
    }

    private boolean isDebug() {
        if (debug == null) {
            String v = environment.get(DEBUG_JAVAHOME_ENVKEY);
            // Cached after the first read; later changes to the environment map are not seen.
            debug = (v != null && !(v = v.trim()).isEmpty() && Boolean.parseBoolean(v));
        }
        return debug;
    }

    private String sanitizeWindowsEnvironmentJavaHome(String val) {
        // Example on Windows: "C:\Program Files\Java" wrapped in double quotes loses both quotes;
        // other platforms, short values and unquoted values pass through unchanged.
        if (!osHelper.isWindows() || val == null || val.length() < 2 || val.charAt(0) != '"' || val.charAt(val.length() - 1) != '"') {
            return val;
        }
        return val.substring(1, val.length() - 1);
    }
}
