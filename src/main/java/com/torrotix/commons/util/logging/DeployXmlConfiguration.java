/*
 * The XML configuration built by BaseDeployXmlConfigurationFactory: the configuration read from its
 * source, plus an optional console appender on the root logger and a hook that lets the factory
 * adjust each configuration (also each one made by a reconfigure).
 */
package com.torrotix.commons.util.logging;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class DeployXmlConfiguration
extends XmlConfiguration {

    /** The event template for JSON logs, a classpath resource beside this class. */
    public static final String PREFERRED_JSON_TEMPLATE_URI =
            "classpath:com/torrotix/commons/util/logging/deploy-json-template.json";

    private static final String CONSOLE_CHARSET_PROPERTY = "logging.console.charset";
    private static final String CONSOLE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n";

    private final String consoleAppenderName;
    private final Consumer<DeployXmlConfiguration> customizer;

    /**
     * @param consoleAppenderName name of the console appender to add to the root logger, or null for none
     * @param customizer called at the end of each configuration, or null
     */
    public DeployXmlConfiguration(final LoggerContext loggerContext,
            final ConfigurationSource configSource,
            final String consoleAppenderName,
            final Consumer<DeployXmlConfiguration> customizer) {
        super(loggerContext, configSource);
        this.consoleAppenderName = consoleAppenderName;
        this.customizer = customizer;
    }

    public String getConsoleAppenderName() {
        return consoleAppenderName;
    }

    @Override
    protected void doConfigure() {
        super.doConfigure();
        if (consoleAppenderName != null) {
            addConsoleAppender(consoleAppenderName);
        }
        if (customizer != null) {
            customizer.accept(this);
        }
    }

    private void addConsoleAppender(String name) {
        Appender appender = getAppender(name);
        if (appender == null) {
            PatternLayout layout = PatternLayout.newBuilder()
                    .withConfiguration(this)
                    .withPattern(CONSOLE_PATTERN)
                    .withCharset(getConsoleCharset())
                    .build();
            appender = ConsoleAppender.newBuilder()
                    .setName(name)
                    .setConfiguration(this)
                    .setLayout(layout)
                    .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                    .build();
            appender.start();
            addAppender(appender);
        }
        if (!getRootLogger().getAppenders().containsKey(name)) {
            getRootLogger().addAppender(appender, null, null);
        }
    }

    private static Charset getConsoleCharset() {
        String name = System.getProperty(CONSOLE_CHARSET_PROPERTY);
        if (name != null && Charset.isSupported(name.trim())) {
            return Charset.forName(name.trim());
        }
        return Charset.defaultCharset();
    }

    @Override
    public Configuration reconfigure() {
        try {
            final ConfigurationSource source = getConfigurationSource().resetInputStream();
            if (source == null) {
                return null;
            }
            return new DeployXmlConfiguration(getLoggerContext(), source, consoleAppenderName, customizer);
        }
        catch (final IOException ex) {
            LOGGER.error("Cannot locate file {}", getConfigurationSource(), ex);
        }
        return null;
    }
}
