/*
 * Sends java.util.logging records to log4j, so libraries that log through JUL end up in the same
 * appenders as the rest of the program.
 */
package com.torrotix.commons.util.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Logger;

public final class JULBridgeInit {

    private static boolean installed;

    private JULBridgeInit() {
    }

    /**
     * Replaces the handlers of the JUL root logger with one that forwards to log4j. The JUL root
     * level is opened fully, so log4j's configuration decides what is written. Calling it again does
     * nothing.
     */
    public static synchronized void initJavaLoggingBridge() {
        if (installed) {
            return;
        }
        java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Log4jHandler());
        root.setLevel(Level.ALL);
        installed = true;
    }

    /** Forwards each JUL record to the log4j logger of the same name. */
    static final class Log4jHandler extends Handler {

        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (record == null) {
                return;
            }
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            Logger logger = name.isEmpty() ? Logger.getRootLogger() : Logger.getLogger(name);
            org.apache.log4j.Level level = toLog4j(record.getLevel());
            if (!logger.isEnabledFor(level)) {
                return;
            }
            String message = formatter.formatMessage(record);
            logger.log(level, message, record.getThrown());
        }

        static org.apache.log4j.Level toLog4j(Level level) {
            int value = level.intValue();
            if (value >= Level.SEVERE.intValue()) {
                return org.apache.log4j.Level.ERROR;
            }
            if (value >= Level.WARNING.intValue()) {
                return org.apache.log4j.Level.WARN;
            }
            if (value >= Level.INFO.intValue()) {
                return org.apache.log4j.Level.INFO;
            }
            if (value >= Level.FINE.intValue()) {
                return org.apache.log4j.Level.DEBUG;
            }
            return org.apache.log4j.Level.TRACE;
        }

        @Override
        public void flush() {
            // log4j appenders flush on their own
        }

        @Override
        public void close() {
            // nothing held
        }
    }
}
