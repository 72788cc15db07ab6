/*
 * Builds the JAVA_OPTS string for Java launched on the target side. It reads an optional options
 * file, collapses its whitespace and resolves it against the system properties, then may append a
 * JIT quickstart option chosen from the JVM name. The option and its exclusion marker are picked
 * once in the constructor. The option is then probed by running java from JAVA_HOME with it and
 * -version. Injection is on only when it is not disabled, an option is known and the probe exits
 * with 0. Factories stand in for file reading and process launching so these can be replaced.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.properties.PropertyResolver;
import com.torrotix.air.plugin_command.properties.PropertyValueScope;
import com.torrotix.commons.util.environment.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Sets up JAVA_OPTS for target-side Java invocations.
 */
public class PluginJavaOpts {
    /** Commonly-used logger. */
    static final Logger log = Logger.getLogger(PluginJavaOpts.class);

    /** Agent JVM property set if quickstart injection is to be disabled. */
    private static final String DISABLE_JAVA_OPTS_INJECTION_KEY = "agent.disablePluginQuickstart";

    /**
     * matches() needs the whole name to match, so the surrounding .* make these case-insensitive
     * substring tests; for example "Eclipse OpenJ9 VM" hits the first pattern and "OpenJDK 64-Bit
     * Server VM" hits the second.
     */
    private static final Pattern OPENJ9_PATTERN = Pattern.compile(".*OpenJ9.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern HOTSPOT_PATTERN = Pattern.compile(".*(HotSpot|OpenJDK).*", Pattern.CASE_INSENSITIVE);

    private static final String OPENJ9_QUICKSTART_OPTION = "-Xquickstart";
    /**
     * Markers are searched for in the loaded options. For OpenJ9 the marker is the option itself.
     * For HotSpot, any option starting "-XX:Tiered", such as "-XX:TieredStopAtLevel=4", stops
     * injection.
     */
    private static final String OPENJ9_QUICKSTART_EXCLUSION_MARKER = "-Xquickstart";
    private static final String HOTSPOT_QUICKSTART_OPTION = "-XX:TieredStopAtLevel=1";
    private static final String HOTSPOT_QUICKSTART_EXCLUSION_MARKER = "-XX:Tiered";

    private final File pluginJavaOptsFile;
    private final PropertyResolver resolver;
    private final FileFactory fileFactory;
    private final ProcessBuilderFactory processBuilderFactory;
    private final Boolean injectQuickstartOption;
    private final Environment environment;
    private final boolean isWindows;
    /**
     * Both stay null when the VM name matches neither pattern, and injection is then off.
     */
    private final String quickstartExclusionMarkerForJVM;
    private final String quickstartOptionForJVM;

    /** Injectable ProcessBuilder factory; see testQuickstartOption() */
    static class ProcessBuilderFactory {
        ProcessBuilderWrapper create() {
            return new ProcessBuilderWrapper();
        }
    }

    /** Injectable ProcessBuilder; see ProcessBuilderFactory */
    static class ProcessBuilderWrapper {
        ProcessBuilder pb = new ProcessBuilder();

        public Process start() throws IOException {
            return pb.start();
        }
        public ProcessBuilderWrapper command(String ... args) {
            pb.command(args);
            return this;
        }
        public ProcessBuilderWrapper redirectOutput(Redirect r) {
            pb.redirectOutput(r);
            return this;
        }
        public ProcessBuilderWrapper redirectError(Redirect r) {
            pb.redirectError(r);
            return this;
        }
    }

    /**
     * @param pluginJavaOptsFile optional plugin-specific JAVA_OPTS file.
     * @param isWindows whether the agent is hosted on Windows.
     */
    public PluginJavaOpts(final File pluginJavaOptsFile, final boolean isWindows) {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case.
        this(pluginJavaOptsFile,
                new PropertyResolver(new PropertyValueScope(System.getProperties())),
                new FileFactory(),
                new ProcessBuilderFactory(),
                Environment.getGlobalInstance(),
                Boolean.getBoolean(DISABLE_JAVA_OPTS_INJECTION_KEY),
                isWindows,
                System.getProperty("java.vm.name")/*OpenJ9 or OpenJDK or HotSpot*/);
    }

    /**
     * (Constructor for testing.)
     * @param pluginJavaOptsFile optional plugin-specific JAVA_OPTS file.
     * @param resolver property resolver.
     * @param fileFactory file factory.
     * @param processBuilderFactory ProcessBuilderWrapper factory.
     * @param quickstartInjectionDisabled if true, disables injection regardless of the results of installation testing.
     * @param isWindows whether the agent is hosted on Windows.
     */
    PluginJavaOpts(final File pluginJavaOptsFile,
                   final PropertyResolver resolver,
                   final FileFactory fileFactory,
                   final ProcessBuilderFactory processBuilderFactory,
                   final Environment environment,
                   final boolean quickstartInjectionDisabled,
                   final boolean isWindows,
                   final String javaVmName) {
        this.pluginJavaOptsFile = pluginJavaOptsFile;
        // Only the options file may be null; every other dependency is required.
        this.resolver = Objects.requireNonNull(resolver);
        this.fileFactory = Objects.requireNonNull(fileFactory);
        this.processBuilderFactory = Objects.requireNonNull(processBuilderFactory);
        this.environment = Objects.requireNonNull(environment);
        this.isWindows = isWindows;
        // Both must be set before the next line, because testQuickstartOption reads
        // quickstartOptionForJVM; the && chain skips launching the probe when injection is
        // disabled or no option is known.
        this.quickstartOptionForJVM = getQuickstartOptionForJVM(javaVmName);
        this.quickstartExclusionMarkerForJVM = getQuickstartExclusionMarkerForJVM(javaVmName);
        this.injectQuickstartOption = !quickstartInjectionDisabled && quickstartOptionForJVM != null && testQuickstartOption();
        if (log.isDebugEnabled()) {
            log.debug("jvm: " + javaVmName);
            log.debug("quickstart option: " + quickstartOptionForJVM);
            log.debug("quickstart exclusion: " + quickstartExclusionMarkerForJVM);
            log.debug("injection disabled: " + quickstartInjectionDisabled);
            log.debug("injection active: " + injectQuickstartOption);
        }
    }

    /**
     * OpenJ9 is checked first, so a name containing both "OpenJ9" and "OpenJDK" is treated as
     * OpenJ9.
     */
    private String getQuickstartOptionForJVM(String javaVmName) {
        if (isOpenJ9(javaVmName)) {
            return OPENJ9_QUICKSTART_OPTION;
        }
        if (isHotspot(javaVmName)) {
            return HOTSPOT_QUICKSTART_OPTION;
        }
        return null;
    }

    private String getQuickstartExclusionMarkerForJVM(String javaVmName) {
        if (isOpenJ9(javaVmName)) {
            return OPENJ9_QUICKSTART_EXCLUSION_MARKER;
        }
        if (isHotspot(javaVmName)) {
            return HOTSPOT_QUICKSTART_EXCLUSION_MARKER;
        }
        return null;
    }

    private boolean isOpenJ9(String javaVmName) {
        return OPENJ9_PATTERN.matcher(javaVmName).matches();
    }

    private boolean isHotspot(String javaVmName) {
        return HOTSPOT_PATTERN.matcher(javaVmName).matches();
    }

    /**
     * The installed java may not support the quickstart option; therefore
     * we run "java -version" with it to test for support.
     */
    private boolean testQuickstartOption() {
        final String javaExe = getJavaExe();
        try {
            final ProcessBuilderWrapper b = processBuilderFactory.create();
            b.command(javaExe, quickstartOptionForJVM, "-version");
            // Both outputs are discarded and stdin is closed below, so the probe does not wait on
            // pipes and only its exit code matters.
            b.redirectError(Redirect.DISCARD);
            b.redirectOutput(Redirect.DISCARD);
            final Process proc = b.start();
            proc.getOutputStream().close();
            final int rc = proc.waitFor();
            // A non-zero exit means this java rejected the option.
            if (rc != 0) {
                return false;
            }
            return true;
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored, and the option counts as unsupported.
            Thread.currentThread().interrupt();
            return false;
        }
        catch (IOException e) {
            // A java missing under JAVA_HOME ends up here; this is logged at debug only.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Quickstart option test threw exception: exe=[%s] option=[%s]", javaExe, quickstartOptionForJVM), e);
            }
            return false;
        }
    }

    /**
     * @return the value of JAVA_OPTS that should be set when invoking Java.
     */
    public String getJavaOpts() {
        // The file is read again on every call, so edits reach later calls, while the injection
        // decision stays fixed from construction.
        String result = loadPluginJavaOptsFile();
        if (injectQuickstartOption) {
            result = appendQuickstartOption(result);
        }
        // Empty only when injection is off and the file gives no options; null is returned instead
        // of an empty string.
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    private String appendQuickstartOption(String currentJavaOpts) {
        // Plain substring test: on HotSpot, "-Xmx512m -XX:TieredStopAtLevel=4" contains
        // "-XX:Tiered" and is returned unchanged.
        if (currentJavaOpts.contains(quickstartExclusionMarkerForJVM)) {
            if (log.isDebugEnabled()) {
                log.debug("Exclusion marker found; not injecting quickstart option: " + quickstartExclusionMarkerForJVM);
            }
            return currentJavaOpts;
        }
        if (log.isDebugEnabled()) {
            log.debug("Exclusion marker not found; injecting quickstart option: " + quickstartOptionForJVM);
        }
        // trim removes the leading space when nothing was loaded, so "" becomes
        // "-XX:TieredStopAtLevel=1" and "-Xmx1g" becomes "-Xmx1g -XX:TieredStopAtLevel=1".
        return (currentJavaOpts + " " + quickstartOptionForJVM).trim();
    }

    /**
     * Calculates the java executable under JAVA_HOME.
     * @return the full path to the java executable.
     */
    private String getJavaExe() {
        // The separator and .exe suffix follow isWindows; a JAVA_HOME of "/jdk" gives
        // "/jdk/bin/java".
        String suffix = "/bin/java";
        if (isWindows) {
            suffix = "\\bin\\java.exe";
        }
        return environment.get("JAVA_HOME") + suffix;
    }

    /**
     * Loads and returns contents of plugin JAVA_OPTS file, with property resolution.
     * @return contents.
     */
    private String loadPluginJavaOptsFile() {
        // A null, missing or non-regular file contributes no options.
        if (pluginJavaOptsFile == null || !pluginJavaOptsFile.isFile()) {
            return "";
        }
        try {
            String opts = fileFactory.readTextFile(pluginJavaOptsFile);
            // Every whitespace run, newlines included, becomes one space before resolution, so
            // "-Xmx1g\n  -Xss2m\n" becomes "-Xmx1g -Xss2m " and is then trimmed.
            opts = opts.replaceAll("\\s+", " ");
            opts = resolver.resolve(opts);
            return opts.trim();
        }
        catch (FileNotFoundException e) {
            return "";
        }
        catch (IOException e) {
            log.debug("Error loading plugin JAVA_OPTS from: " + pluginJavaOptsFile.getAbsolutePath(), e);
            return "";
        }
    }
}
