package com.torrotix.air.devilfish.log;

import com.torrotix.air.devilfish.agentcomm.api.IOHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.config.Configuration;

public class Log4jLogFileRetriever {
    private IOHelper ioHelper;
    private Logger rootLogger;
    
    public Log4jLogFileRetriever() {
        ioHelper = new IOHelper();
        rootLogger = LogManager.getRootLogger();
    }
    
    public Log4jLogFileRetriever(IOHelper ioHelper, Logger rootLogger) {
        this.ioHelper = ioHelper;
        this.rootLogger = rootLogger;
    }

    /**
     * Get all log files defined for the logger, including getting all
     * rolled-over log files
     * 
     * @return the combined set of log file paths
     */
    public Set<File> getAllLogFiles() {
        // Returns an empty set when the root logger is not a log4j core logger or has no
        // configuration.
        Set<File> activeLogFiles = getActiveLogFiles();
        // The set drops duplicates when several appenders point at the same file or their
        // rolled-file patterns overlap.
        Set<File> allLogFiles = new HashSet<>(activeLogFiles);

        for (File activeLogFile : activeLogFiles) {
            allLogFiles.addAll(getRolledLogFilesForFile(activeLogFile));
        }
        
        return allLogFiles;
    }
    
    /** 
     * Get all active log file paths defined for the logger
     * 
     * @return the set of active log files
     */
    private Set<File> getActiveLogFiles() {
        // Keeps only appenders whose manager is a FileManager, so console and other non-file
        // appenders add nothing. Rolling file managers are FileManagers, so their current files
        // are included.
        return getAppenders().stream()
                .filter(AbstractOutputStreamAppender.class::isInstance)
                .map(AbstractOutputStreamAppender.class::cast)
                .map(AbstractOutputStreamAppender::getManager)
                .filter(FileManager.class::isInstance)
                .map(FileManager.class::cast)
                .map(FileManager::getFileName)
                .map(ioHelper::createFile)
                .collect(Collectors.toSet());
    }
    
    private Collection<Appender> getAppenders() {
        Configuration config = getConfig();
        if (config != null) {
            return config.getAppenders().values();
        } else {
            return Collections.emptyList();
        }
    }
    
    private Configuration getConfig() {
        // Only the core Logger exposes a LoggerContext. Any other Logger implementation yields no
        // configuration.
        if (rootLogger instanceof org.apache.logging.log4j.core.Logger) {
            org.apache.logging.log4j.core.Logger rl = (org.apache.logging.log4j.core.Logger) rootLogger;
            LoggerContext ctx = rl.getContext();
            if (ctx != null) {
                return ctx.getConfiguration();
            }
        }
        return null;
    }
    
    /**
     * Get a list of rolled over log file paths for a given log file.
     * 
     * @param logFile the log that may have been rolled over
     * @return the list of rolled over files (if they exist)
     */
    private List<File> getRolledLogFilesForFile(File logFile) {
        // A file named "agent.log" matches "agent.log.1" and "agent.log.2.gz", or any other
        // sibling whose name starts with "agent.log.".
        final String rolledOverFileNamePrefix = logFile.getName() + ".";
        FileFilter rolledFilesFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(rolledOverFileNamePrefix);
            }
        };
        
        File logFileDir = logFile.getAbsoluteFile().getParentFile();
        File[] fileArray = logFileDir.listFiles(rolledFilesFilter);
        // listFiles returns null when the directory is missing or cannot be read, so that case
        // gives an empty list.
        if (fileArray != null && fileArray.length != 0) {
            return Arrays.asList(fileArray);
        }
        else {
            return Collections.emptyList();
        }
    }
}
