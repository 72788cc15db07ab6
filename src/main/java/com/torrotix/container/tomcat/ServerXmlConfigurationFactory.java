/*
 * A log4j configuration-factory plugin that builds the server's XML logging configuration through
 * the base factory. When the shared ServerLoggingInfo has HA logging enabled, it adds HA copies of
 * the deployserver and cleanup rolling appenders. It also lets ServerLoggingInfo override the
 * config file location, and it records back whether HA logging became active and that the first
 * configuration pass ran.
 */
package com.torrotix.container.tomcat;

import com.torrotix.commons.util.logging.BaseDeployXmlConfigurationFactory;
import com.torrotix.commons.util.logging.DeployXmlConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.plugins.Plugin;

@Plugin(name = "ServerXmlConfigurationFactory", category = "ConfigurationFactory")
@Order(1)
public class ServerXmlConfigurationFactory extends BaseDeployXmlConfigurationFactory {

    private static final String DEPLOYSERVER_LOGGER = "";
    private static final String DEPLOYSERVER_APPENDER = "deployserver";

    private static final String CLEANUP_LOGGER = "com.torrotix.ds.cleanup";
    private static final String CLEANUP_APPENDER = "cleanup";

    private final ServerLoggingInfo serverLoggingInfo;

    /**
     * log4j calls this no-argument constructor when it creates the plugin; it binds the factory to
     * the process-wide ServerLoggingInfo.
     */
    public ServerXmlConfigurationFactory() {
        this(ServerLoggingInfoLookup.INSTANCE.get());
    }

    ServerXmlConfigurationFactory(ServerLoggingInfo serverLoggingInfo) {
        this.serverLoggingInfo = Objects.requireNonNull(serverLoggingInfo);
    }

    @Override
    protected void doCustomConfiguration(DeployXmlConfiguration config) {
        ServerLoggingInfo info = getServerLoggingInfo();
        // A null config skips HA setup but still marks the initial configuration complete; if
        // configureHALogging throws, neither flag is set.
        if (config != null && info.isHaLoggingEnabled()) {
            configureHALogging(config);
            if (Files.isDirectory(info.getHaLogDirectory())) {
                info.setHaLoggingActive(true);
            }
        }
        info.setInitialConfigComplete(true);
    }

    protected void configureHALogging(Configuration config) {
        Objects.requireNonNull(config);

        Path haLogDirectory = getServerLoggingInfo().getHaLogDirectory();
        if (haLogDirectory == null) {
            throw new RuntimeException("HA log directory not set");
        }

        try {
            // The directory is created before any appender points at it; an IOException here is
            // logged, and no HA appender is added.
            Files.createDirectories(haLogDirectory);

            // Each logger and appender pair is handled on its own: a null helper, returned when
            // that pair is not configured as expected, just skips it.
            HAAppenderHelper deployserverHelper = HAAppenderHelper.create(config, haLogDirectory, DEPLOYSERVER_LOGGER,
                    DEPLOYSERVER_APPENDER);
            if (deployserverHelper != null) {
                deployserverHelper.createAndAddAppender();
            }

            HAAppenderHelper cleanupHelper = HAAppenderHelper.create(config, haLogDirectory, CLEANUP_LOGGER,
                    CLEANUP_APPENDER);
            if (cleanupHelper != null) {
                cleanupHelper.createAndAddAppender();
            }
        }
        catch (IOException e) {
            LOGGER.error("Error configuring HA appenders", e);
        }
    }

    @Override
    protected Path getLogConfigFile() {
        // A config file path set in ServerLoggingInfo takes precedence over the base factory's
        // choice.
        Path file = getServerLoggingInfo().getLogConfigFile();
        if (file != null) {
            return file;
        }
        return super.getLogConfigFile();
    }

    @Override
    protected String getLogConfigResource() {
        return null;
    }

    protected ServerLoggingInfo getServerLoggingInfo() {
        return serverLoggingInfo;
    }
}
