/*
 * In-memory logging setup: a list of logs, a list of loggers each bound to one of those logs, and
 * created and modified times. The copying constructor rebuilds both lists so each copied logger
 * points at the copy of its own log. Equality and hashing treat the two lists as sets and ignore
 * the dates. The find helpers look up entries by name, and toMap groups loggers under their logs.
 */
package com.torrotix.ds.subsys.deploy.logging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Logging configuration.
 * <p>
 * This class is a an abstract representation of the logging configuration.
 * That is, it's a POJO, not intended to be persisted.
 */
public class LoggingConfig {

    /**
     * {@link LoggerName} that matches the global logger.
     */
    public static final LoggerName ROOT_LOGGER_NAME = new LoggerName("*");

    /**
     * {@link LogName} that matches the default deploy-server log.
     */
    public static final LogName MAIN_LOG_NAME = new LogName("deployserver");

    /**
     * The constructor keeps the given lists as they are, so changes through getLogs or getLoggers
     * change this object and whoever else holds those lists.
     */
    private final List<LogConfig> logs;
    private final List<LoggerConfig> loggers;
    private long createdDate;
    private long modifiedDate;

    /**
     * Constructs a new instance.
     */
    public LoggingConfig() {
        // The two clock reads are separate, so created and modified may differ by a millisecond.
        this(new ArrayList<>(), new ArrayList<>(),
                System.currentTimeMillis(), System.currentTimeMillis());
    }

    /**
     * Constructs a new instance.
     *
     * @param logs
     * @param loggers
     * @param createdDate
     * @param modifiedDate
     */
    public LoggingConfig(
            List<LogConfig> logs,
            List<LoggerConfig> loggers,
            long createdDate,
            long modifiedDate) {
        this.logs = Objects.requireNonNull(logs);
        this.loggers = Objects.requireNonNull(loggers);

        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
    }

    /**
     * Deep copy.
     *
     * @param config
     */
    LoggingConfig(LoggingConfig config) {
        // Keyed by instance because LogConfig.equals is value-based; an ordinary map would merge
        // two equal logs and could bind a logger to the wrong copy.
        var logCopies = new IdentityHashMap<LogConfig, LogConfig>();
        var logs = new ArrayList<LogConfig>();
        for (var c : config.getLogs()) {
            var copy = new LogConfig(c);
            logCopies.put(c, copy);
            logs.add(copy);
        }

        var loggers = new ArrayList<LoggerConfig>();
        for (var c : config.getLoggers()) {
            // If a logger's log is not one of config's logs, this lookup gives null and the
            // LoggerConfig constructor throws NullPointerException.
            var log = logCopies.get(c.getLog());
            var copy = new LoggerConfig(log, c);
            loggers.add(copy);
        }

        logs.trimToSize();
        loggers.trimToSize();

        this.logs = logs;
        this.loggers = loggers;
        this.createdDate = config.getCreatedDate();
        this.modifiedDate = config.getModifiedDate();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof LoggingConfig) {
            var rhs = (LoggingConfig) obj;
            // Order and duplicates do not matter, and the dates are not compared.
            return this.equalsAsSet(this.getLogs(), rhs.getLogs())
                    && this.equalsAsSet(this.getLoggers(), rhs.getLoggers());
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 13;

        // Matches equals by hashing each list as a set.
        hash = 31 * hash + this.hashAsSet(this.getLogs());
        hash = 31 * hash + this.hashAsSet(this.getLoggers());

        return hash;
    }

    @Override
    public String toString() {
        // Prints the two set hashes as hex rather than the entries.
        return String.format("LogginConfig{"
                + "logs=%08x loggers=%08x"
                + "}",
                this.hashAsSet(this.getLogs()), this.hashAsSet(this.getLoggers()));
    }

    // Data

    public List<LoggerConfig> getLoggers() {
        return this.loggers;
    }

    public List<LogConfig> getLogs() {
        return this.logs;
    }

    public long getCreatedDate() {
        return this.createdDate;
    }

    void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getModifiedDate() {
        return this.modifiedDate;
    }

    void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    // Conveniences

    public Optional<LogConfig> findLog(LogName name) {
        // Returns the first log with that name, or empty if none.
        return this.getLogs().stream()
                .filter(l -> l.getName().equals(name))
                .findFirst();
    }

    public Optional<LoggerConfig> findLogger(LoggerName name) {
        return this.getLoggers().stream()
                .filter(l -> l.getName().equals(name))
                .findFirst();
    }

    public LoggerConfig getRootLogger() {
        // Throws NoSuchElementException when no logger is named "*".
        return this.findLogger(ROOT_LOGGER_NAME)
                .orElseThrow(() -> new NoSuchElementException("no root logger"));
    }

    public LogConfig getMainLog() {
        return this.findLog(MAIN_LOG_NAME)
                .orElseThrow(() -> new NoSuchElementException("no main logger"));
    }

    public Map<LogConfig, List<LoggerConfig>> toMap() {
        // The TreeMap orders keys by LogConfig.compareTo, so logs come out by name and two logs
        // sharing a name become one key.
        var map = new TreeMap<LogConfig, List<LoggerConfig>>();
        for (var c : this.getLogs()) {
            map.put(c, new ArrayList<LoggerConfig>());
        }

        for (var c : this.getLoggers()) {
            var log = c.getLog();
            // Looked up by name through compareTo; a logger whose log name is missing gets null
            // here and fails with NullPointerException, and each list is sorted by logger name
            // below.
            var e = map.get(log);
            e.add(c);
        }

        // Sort.
        map.forEach((k, v) -> v.sort(null));

        return map;
    }

    private boolean equalsAsSet(List<?> a, List<?> b) {
        // The same list is equal without building sets.
        if (a == b) {
            return true;
        }

        // Duplicates collapse, so [A, A, B] equals [B, A].
        var s1 = new HashSet<Object>(a);
        var s2 = new HashSet<Object>(b);
        return s1.equals(s2);
    }

    private int hashAsSet(List<?> c) {
        return new HashSet<Object>(c).hashCode();
    }
}
