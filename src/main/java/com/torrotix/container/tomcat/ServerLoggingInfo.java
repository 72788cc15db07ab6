/*
 * Mutable holder for server logging paths and flags, shared through ServerLoggingInfoLookup
 * between the code that sets them and the log4j configuration factory that reads and updates them.
 * Every accessor is synchronized on the instance, so each single read or write sees the latest
 * value, but a sequence of calls is not atomic.
 */
package com.torrotix.container.tomcat;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.nio.file.Path;

public class ServerLoggingInfo  {
    private Path logConfigFile;
    private Path localLogDirectory;
    /**
     * This is the directory the HA appenders write into; the configuration factory throws when HA
     * logging is enabled and this is null.
     */
    private Path haLogDirectory;
    private Path haLogRootDirectory;
    private ServerId serverId;
    private boolean haLoggingEnabled;
    /**
     * The configuration factory sets this true only after HA appender setup runs for an enabled
     * configuration.
     */
    private boolean haLoggingActive;
    /**
     * The configuration factory sets this true at the end of each custom configuration pass,
     * whether HA logging was enabled or not.
     */
    private boolean initialConfigComplete;

    public synchronized Path getLogConfigFile() {
        return logConfigFile;
    }
    public synchronized void setLogConfigFile(Path logConfigFile) {
        this.logConfigFile = logConfigFile;
    }
    public synchronized Path getLocalLogDirectory() {
        return localLogDirectory;
    }
    public synchronized void setLocalLogDirectory(Path localLogDirectory) {
        this.localLogDirectory = localLogDirectory;
    }
    public synchronized Path getHaLogRootDirectory() {
        return haLogRootDirectory;
    }
    public synchronized void setHaLogRootDirectory(Path haLogRootDirectory) {
        this.haLogRootDirectory = haLogRootDirectory;
    }
    public synchronized Path getHaLogDirectory() {
        return haLogDirectory;
    }
    public synchronized void setHaLogDirectory(Path haLogDirectory) {
        this.haLogDirectory = haLogDirectory;
    }
    public synchronized ServerId getServerId() {
        return serverId;
    }
    public synchronized void setServerId(ServerId serverId) {
        this.serverId = serverId;
    }
    public synchronized boolean isHaLoggingEnabled() {
        return haLoggingEnabled;
    }
    public synchronized void setHaLoggingEnabled(boolean haLoggingEnabled) {
        this.haLoggingEnabled = haLoggingEnabled;
    }
    public synchronized boolean isHaLoggingActive() {
        return haLoggingActive;
    }
    public synchronized void setHaLoggingActive(boolean haLoggingActive) {
        this.haLoggingActive = haLoggingActive;
    }
    public synchronized boolean isInitialConfigComplete() {
        return initialConfigComplete;
    }
    public synchronized void setInitialConfigComplete(boolean initialConfigComplete) {
        this.initialConfigComplete = initialConfigComplete;
    }
}
