/*
 * Supplies log4j 2 with an XML configuration chosen by the factory itself, ignoring whatever name,
 * location or source log4j passes in. getConfiguration first fills in the console charset
 * property. getConfigurationSource then tries four candidates in turn: a classpath resource named
 * by a property, a file named by a property, the default log4j2.xml resource, and a default file.
 * The first that loads is kept. A found source is wrapped in DeployXmlConfiguration together with
 * the optional console appender name and the doCustomConfiguration hook, and the logger context
 * gets a single listener that calls onReconfigured on later config changes. Subclasses change
 * behaviour by overriding the protected getters, and all settings are read from the injected
 * Properties, which default to the system properties.
 */
package com.torrotix.commons.util.logging;

import com.torrotix.commons.util.IO;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;

public abstract class BaseDeployXmlConfigurationFactory
extends XmlConfigurationFactory {
    private static final String LOGGING_CONFIG_RESOURCE = "logging.config.resource";
    private static final String LOGGING_CONFIG_RESOURCE_DEFAULT = "log4j2.xml";
    private static final String LOGGING_CONFIG_FILE = "logging.config.file";
    private static final String LOGGING_CONSOLE_CHARSET = "logging.console.charset";
    private static final String UCD_LOG_TO_CONSOLE_PROPERTY = "ucdLogToConsole";
    private static final String CONSOLE_APPENDER_NAME = "STDOUT";
    
    /**
     * Every setting lookup reads from here, and configureConsoleCharset also writes into it, so
     * with the default constructor it changes the JVM-wide system properties.
     */
    private final Properties properties;
    /**
     * Holds the logger contexts that already have a listener; weak keys let a discarded context be
     * collected, and the synchronized wrapper lets concurrent getConfiguration calls share the
     * set.
     */
    private final Set<LoggerContext> registrations;
    /**
     * Set by the first qualifying change event, which is then swallowed instead of reported; see
     * onReconfigured0.
     */
    private final AtomicBoolean firstEventFired;
    
    protected BaseDeployXmlConfigurationFactory() {
        this(System.getProperties());
    }

    /**
     * Lets callers supply their own Properties instead of the system ones; null is rejected at
     * once.
     */
    BaseDeployXmlConfigurationFactory(Properties properties) {
        this.properties = Objects.requireNonNull(properties);
        registrations = Collections.synchronizedSet(
                Collections.newSetFromMap(new WeakHashMap<>()));
        firstEventFired = new AtomicBoolean();
    }
    
    @Override
    public Configuration getConfiguration(LoggerContext loggerContext,
            ConfigurationSource source) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Point of configuration",
                    new Exception("POINT OF CONFIGURATION"));
        }
        
        // Runs before any source is searched and even when none is found, so the charset property
        // is always filled afterwards.
        configureConsoleCharset(properties);
        
        // The source log4j offers is discarded and replaced by this factory's own search.
        source = getConfigurationSource();

        if (source != null) {
            // The listener is registered only when a configuration is produced, and the
            // registrations set limits it to one per context.
            registerReconfigListener(loggerContext);
            String consoleAppenderName = null;
            
            boolean consoleLoggingEnabled = isConsoleAppenderEnabled();
            
            LOGGER.debug("Console logging: enabled={}", consoleLoggingEnabled);
            if (consoleLoggingEnabled) {
                // The name stays null unless console logging is enabled, and that null is what
                // DeployXmlConfiguration receives.
                consoleAppenderName = getConsoleAppenderName();
            }
            
            return new DeployXmlConfiguration(loggerContext, source,
                    consoleAppenderName, this::doCustomConfiguration);
        }
        else {
            LOGGER.debug("Using log4j default logging config");
            // The log message treats this null result as falling back to log4j's default
            // configuration.
            return null;
        }
    }
    
    @Override
    public Configuration getConfiguration(LoggerContext loggerContext,
            String name, URI configLocation) {
        // Ignore name and configLocation
        return getConfiguration(loggerContext, null);
    }
    
    @Override
    public Configuration getConfiguration(final LoggerContext loggerContext,
            final String name, final URI configLocation,
            final ClassLoader loader) {
        // Ignore name, configLocation, and loader
        return getConfiguration(loggerContext, null);
    }
    
    protected boolean isConsoleAppenderEnabled() {
        // Only presence matters: any non-blank value enables the console appender because the
        // value itself is never parsed, and a blank value counts as absent through getProperty.
        return getProperty(UCD_LOG_TO_CONSOLE_PROPERTY) != null;
    }

    protected ConfigurationSource getConfigurationSource() {
        ConfigurationSource config = null;
        
        // Candidates are tried in priority order and the first non-null wins. For example, with
        // logging.config.resource unset and logging.config.file=/tmp/a.xml readable, the second
        // step returns and the log4j2.xml resource is never tried.
        config = tryLoadLogConfigResource(
                getLogConfigResourceSystemProperty(), 
                "from system property");
        if (config == null) {
            config = tryLoadLogConfigFile(
                    getLogConfigFileSystemProperty(),
                    "from system property");
        }
        if (config == null) {
            config = tryLoadLogConfigResource(
                    getLogConfigResource(),
                    "default");
        }
        // getLogConfigFile returns null by default, so this step only does something in subclasses
        // that override it.
        if (config == null) {
            config = tryLoadLogConfigFile(
                    getLogConfigFile(),
                    "default");
        }
        
        return config;
    }

    private ConfigurationSource
    tryLoadLogConfigResource(String origin, String description) {
        ConfigurationSource config = null;
        
        if (origin == null) {
            LOGGER.debug("No definition for classpath resource {}",
                    description);
        }
        else {
            LOGGER.debug("Trying config file {}: {}", 
                    description, origin);
            // IO failures are logged and left as null, so the caller moves on to the next
            // candidate instead of failing configuration.
            try {
                config = loadLogConfigResource(origin);
            }
            catch (IOException e) {
                LOGGER.debug("Error loading classpath resource: {}", 
                        origin, e);
            }
            if (config != null) {
                LOGGER.debug("Found classpath resource: {}", origin);
            }
        }
        
        return config;
    }

    private ConfigurationSource
    tryLoadLogConfigFile(Path origin, String description) {
        ConfigurationSource config = null;
        
        if (origin == null) {
            LOGGER.debug("No definition for config file {}", description);
        }
        else {
            LOGGER.debug("Trying config file {}: {}", 
                    description, origin);
            try {
                config = loadLogConfigFile(origin);
            }
            catch (IOException e) {
                LOGGER.debug("Error loading config file: {}", 
                        origin, e);
            }
            if (config != null) {
                LOGGER.debug("Found config file: {}", origin);
            }
        }
        
        return config;
    }
    
    private ConfigurationSource
    loadLogConfigResource(String resource) throws IOException {
        Objects.requireNonNull(resource);
        ConfigurationSource config = null;
        ClassLoader loader = getClassLoader();
        
        LOGGER.debug("Trying to locate classpath resource in file system: {}",
                resource);
        // A real file is preferred so the resulting ConfigurationSource is tied to that File; if
        // the file is missing, loadLogConfigFile returns null and the class loader stream below is
        // tried instead.
        Path file = getLogConfigResourceAsFile(loader, resource);
        if (file != null) {
            LOGGER.debug("Classpath resource found in file system: {}",
                    resource);
            config = loadLogConfigFile(file);
            if (config != null) {
                return config;
            }
        }
        else {
            // file == null
            LOGGER.debug("Classpath resource not found in file system: {}",
                    resource);
        }
        
        // Resource may be in a jar... load it as a stream if necessary
        LOGGER.debug("Trying to locate classpath resource in class loader: {}",
                resource);
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in != null) {
                LOGGER.debug(
                        "Classpath resource found in class loader: {}",
                        resource);
                // The whole stream is copied into memory so try-with-resources can close it while
                // log4j still reads the bytes.
                byte[] bytes = IO.read(in);
                return new ConfigurationSource(new ByteArrayInputStream(bytes));
            }
            else {
                LOGGER.debug(
                        "Classpath resource not found in class loader: {}",
                        resource);
            }
        }
        // Null here means neither the file system nor the class loader had the resource.
        return null;
    }

    private Path
    getLogConfigResourceAsFile(ClassLoader loader, String resource) {
        URL url = loader.getResource(resource);
        // a resource inside a jar is no file: loadLogConfigResource reads it as a stream
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }

        Path file;
        try {
            // toURI decodes escapes such as %20 in the path; url.getPath is the fallback when the
            // URL is not a valid URI, and it keeps escapes as they are.
            file = new File(url.toURI()).toPath();
        }
        catch (URISyntaxException e) {
            file = Paths.get(url.getPath());
        }
        return file.toAbsolutePath().normalize();
    }

    private ConfigurationSource loadLogConfigFile(Path file) throws IOException {
        try {
            // The file is read fully up front so no file handle stays open; the File is also
            // passed so the source records where it came from.
            byte[] bytes = Files.readAllBytes(file);
            return new ConfigurationSource(new ByteArrayInputStream(bytes),
                    file.toFile());
        }
        catch (NoSuchFileException e) {
            // A missing file is an expected miss and yields null. Any other IOException propagates
            // to the try methods, which log it.
            LOGGER.debug("No such file: {}", file, e);
            return null;
        }
    }
    
    /**
     * Overridable so subclasses can search resources with another loader; by default it uses the
     * loader of the concrete runtime class.
     */
    protected ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }
    
    protected String getLogConfigResourceSystemProperty() {
        return getProperty(LOGGING_CONFIG_RESOURCE);
    }
    
    protected Path getLogConfigFileSystemProperty() {
        // getProperty has already turned blank values into null, so only non-blank paths become a
        // Path.
        String path = getProperty(LOGGING_CONFIG_FILE);
        if (path != null) {
            return Paths.get(path);
        }
        else {
            return null;
        }
    }
    
    protected String getLogConfigResource() {
        return LOGGING_CONFIG_RESOURCE_DEFAULT;
    }
    
    protected Path getLogConfigFile() {
        return null;
    }
    
    protected String getConsoleAppenderName() {
        return CONSOLE_APPENDER_NAME;
    }
    
    protected Properties getProperties() {
        return properties;
    }
    
    protected String getProperty(String key) {
        // Trim and check for empty
        String prop = getProperties().getProperty(key);
        // For example, "  log4j2.xml " yields "log4j2.xml", while "   " or a missing key yields
        // null, so callers treat blank as unset.
        if (prop != null && !(prop = prop.trim()).isEmpty()) {
            return prop;
        }
        else {
            return null;
        }
    }
    
    /**
     * Reached only from onReconfigured0, after the initial configuration event has been skipped;
     * it uses the log4j 1.x Logger API.
     */
    protected void onReconfigured() {
        Logger.getLogger(getClass()).info("Logging reconfigured");
    }

    /**
     * Handed to DeployXmlConfiguration as a callback, so overriding it gives subclasses access to
     * each configuration this factory builds.
     */
    protected void
    doCustomConfiguration(final DeployXmlConfiguration config) {
        // Default implementation does nothing
    }
    
    protected void configureConsoleCharset(final Properties properties) {
        String charset =
                properties.getProperty(LOGGING_CONSOLE_CHARSET);

        if (charset != null) {
            charset = charset.trim();
        }
        
        // A blank or missing value falls back to console.encoding, then file.encoding, then UTF-8,
        // and the result is written back. For example, if only file.encoding=Cp1252 is set, Cp1252
        // is stored.
        if (charset == null || charset.isEmpty()) {
            charset = getConsoleEncoding();
        }
        
        properties.setProperty(LOGGING_CONSOLE_CHARSET, charset);
    }
    
    private String getConsoleEncoding() {
        return System.getProperty("console.encoding",
                System.getProperty("file.encoding", "UTF-8"));
    }
    
    private void onReconfigured0(PropertyChangeEvent evt) {
        LOGGER.debug("Received property change event: {}", evt.getPropertyName());
        // onReconfigured fires only for a "config" change to a different object, and never for the
        // first such event. On the first event, compareAndSet succeeds, so the negated test is
        // false; from then on get() is true.
        if ("config".equals(evt.getPropertyName())
                && evt.getOldValue() != evt.getNewValue()
                && (firstEventFired.get()
                        || (! firstEventFired.compareAndSet(false, true)))) {
            // This prevents an event from firing when log4j sets the
            // configuration for the first time.
            LOGGER.debug("Property change event interpreted as reconfigure event");
            onReconfigured();
        }
    }

    private void registerReconfigListener(LoggerContext loggerContext) {
        if (registrations.add(loggerContext)) {
            // The method reference is bound to this factory, so every registered context shares
            // one firstEventFired flag, and only the first event across all of them is skipped.
            loggerContext.addPropertyChangeListener(this::onReconfigured0);
        }
    }

}
