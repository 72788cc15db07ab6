/*
 * Turns a LoggingConfig into the server's logging configuration file and deletes log files for a
 * given log, with the file work delegated to LoggingConfigIOHelper. The compiler produces the
 * file's bytes and the helper writes them. Deletion asks the LogConfig for either its all-files
 * pattern or its rotated-files pattern and passes it to the helper. IO failures are logged and
 * never reach the caller.
 */
package com.torrotix.ds.subsys.deploy.logging;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LoggingSystemManager {

    private final static Logger log = Logger.getLogger(LoggingSystemManager.class);
    private final LoggingConfigIOHelper helper;
    private final LoggingConfigFileCompiler compiler;

    public LoggingSystemManager() {
        this(new LoggingConfigIOHelper(),
             new LoggingConfigFileCompiler());
    }

    /**
     * Package-private so the helper and compiler can be injected; getClass() makes a null argument
     * fail immediately with NullPointerException.
     */
    LoggingSystemManager(LoggingConfigIOHelper helper, LoggingConfigFileCompiler compiler) {
        this.helper = helper;
        helper.getClass();
        this.compiler = compiler;
        compiler.getClass();
    }

    public void updateLoggingConfigFile(LoggingConfig config) {
        log.debug("Will update log config file");
        // Compilation runs outside the try block, so only write failures are caught; anything
        // thrown by compile reaches the caller.
        byte[] compiled = compiler.compile(config);
        try {
            helper.writeConfigFile(compiled);
        } catch (IOException e) {
            // The failure is logged and swallowed, so callers cannot tell whether the file on disk
            // was updated.
            log.error("Unable to write logging config file", e);
        }
        log.debug("Did update log config file");
    }

    public void deleteAllLogFiles(LogConfig logConfig) {
        // The all-files pattern covers current and rotated files; deleteRotatedLogFiles passes the
        // narrower rotated pattern, leaving the active file in place.
        deleteLogFiles(logConfig.getName(), logConfig.getAllFileNamesPattern(), "all");
    }

    public void deleteRotatedLogFiles(LogConfig logConfig) {
        deleteLogFiles(logConfig.getName(), logConfig.getRotatedFileNamesPattern(), "rotated");
    }

    /**
     * The label "all" or "rotated" is used only in log messages; which files are removed depends
     * entirely on the pattern.
     */
    private void deleteLogFiles(LogName name, Pattern pattern, String which) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Will delete %s log files: log=[%s]", which, name));
        }
        try {
            helper.deleteLogFiles(pattern);
        }
        catch (IOException e) {
            String msg = String.format(
                                    "Unable to delete all targeted log files: log=[%s]", name);
            // The stack trace is logged only at debug level; otherwise just the warning message is
            // written.
            if (log.isDebugEnabled()) {
                log.warn(msg, e);
            }
            else {
                log.warn(msg);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("Did delete %s log files: log=[%s]", which, name));
        }
    }

}
