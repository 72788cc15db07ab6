/*
 * Loads the stored log and logger settings through the Hibernate session from the transaction
 * manager reference, and saves an edited configuration by comparing it with the stored one. Saving
 * builds a ConfigUpdater that pairs old and new entries by name. It rejects duplicate names and
 * any change the stored flags forbid, then updates, deletes or inserts entities and records
 * whether anything changed. File work, such as deleting log files and rewriting the logging config
 * file, is queued as post-commit work on the transaction manager instead of running inline. A
 * separate check compares the newest modification date in either table against a caller's
 * timestamp.
 */
package com.torrotix.ds.subsys.deploy.logging;

import static java.util.Objects.requireNonNull;

import com.torrotix.persistence.hibernate.TxManagerReference;

import io.netty.util.internal.shaded.org.jctools.queues.MessagePassingQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class LoggingConfigFactory {

    /**
     * Supplies the Hibernate session for every query and save, and the post-commit queue used for
     * all file side effects.
     */
    private final TxManagerReference txman;

    /**
     * Does file-level work: rewriting the logging config file and deleting log files. Here it is
     * only called from queued post-commit tasks.
     */
    private final LoggingSystemManager loggingSystemManager;

    public LoggingConfigFactory(
            TxManagerReference txman,
            LoggingSystemManager loggingSystemManager) {
        this.txman = requireNonNull(txman);
        this.loggingSystemManager = requireNonNull(loggingSystemManager);
    }

    public LoggingConfig getLoggingConfig() {
        // Passes the loaded config through the LoggingConfig constructor that takes another
        // LoggingConfig, rather than returning the entity-backed instance directly.
        return new LoggingConfig(getLoggingConfig0());
    }

    public void saveLoggingConfig(LoggingConfig newConfig) throws LoggingConfigException {
        // These are the entities managed by the current session. ConfigUpdater changes them
        // through setters and never saves them explicitly, so Hibernate's dirty checking picks up
        // those edits.
        LoggingConfig currentConfig = getLoggingConfig0();
        // Validation finishes before any entity is touched, so a LoggingConfigException leaves
        // everything unchanged. The file rewrite is queued only when something changed.
        if (updateCurrentConfig(currentConfig, newConfig)) {
            // Reloads after the updates, so the queued rewrite gets the post-update state rather
            // than the state that existed before the save.
            updateLoggingConfigFile(getLoggingConfig());
        }
    }

    public boolean isLoggingConfigChangedSince(long t) {
        // With newest log 1000, newest logger 1500 and t=1200, mod is 1500 and the result is true.
        // With both tables empty, mod is 0.
        long mod = Math.max(getLoggerModifiedDate(), getLogModifiedDate());
        return mod > t;
    }

    private LoggingConfig getLoggingConfig0() {
        List<LogConfig> logs = loadLogs();
        List<LoggerConfig> loggers = loadLoggers();

        // An empty list yields Long.MAX_VALUE so it never wins the min below. If both lists are
        // empty, the created date stays Long.MAX_VALUE and the modified date is 0.
        long logCreate = logs.stream().mapToLong(LogConfig::getCreatedDate).min().orElse(Long.MAX_VALUE);
        long loggerCreate = loggers.stream().mapToLong(LoggerConfig::getCreatedDate).min().orElse(Long.MAX_VALUE);
        long logMod = logs.stream().mapToLong(LogConfig::getModifiedDate).max().orElse(0L);
        long loggerMod = loggers.stream().mapToLong(LoggerConfig::getModifiedDate).max().orElse(0L);

        return new LoggingConfig(logs, loggers, Math.min(logCreate, loggerCreate), Math.max(logMod, loggerMod));
    }

    private void updateLoggingConfigFile(LoggingConfig config) {
        // The lambda captures config, and loggingSystemManager only sees it when the queued work
        // runs.
        txman.queuePostCommitWork(() -> loggingSystemManager.updateLoggingConfigFile(config));
    }

    private List<LogConfig> loadLogs() {
        // Returns every row, in no defined order since there is no order by.
        return getSession().createQuery("from LogConfig", LogConfig.class).list();
    }

    private List<LoggerConfig> loadLoggers() {
        return getSession().createQuery("from LoggerConfig", LoggerConfig.class).list();
    }

    private long getLogModifiedDate() {
        // coalesce turns the null max of an empty table into 0, so uniqueResult yields a value and
        // unboxing to long does not hit null.
        Query<Long> q = getSession().createQuery(
                "select coalesce(max(modifiedDate), 0) from LogConfig",
                Long.class);
        return q.uniqueResult();
    }

    private long getLoggerModifiedDate() {
        Query<Long> q = getSession().createQuery(
                "select coalesce(max(modifiedDate), 0) from LoggerConfig",
                Long.class);
        return q.uniqueResult();
    }

    private void deleteLog(LogConfig log) {
        // Removes the entity from the session first, then queues deletion of all its files for
        // after commit.
        getSession().delete(log);
        deleteAllLogFiles(log);
    }

    private void deleteAllLogFiles(LogConfig log) {
        deleteLogFiles(log, loggingSystemManager::deleteAllLogFiles);
    }

    private void deleteRotatedLogFiles(LogConfig log) {
        deleteLogFiles(log, loggingSystemManager::deleteRotatedLogFiles);
    }

    /**
     * deletionFunc is only used as a one-argument callback. The shaded JCTools Consumer type plays
     * no queue role here.
     */
    private void deleteLogFiles(LogConfig log, MessagePassingQueue.Consumer<LogConfig> deletionFunc) {
        // The queued task gets this new instance rather than the session entity, which later steps
        // in the transaction may change or delete.
        LogConfig copy = new LogConfig(log);
        txman.queuePostCommitWork(() -> deletionFunc.accept(copy));
    }

    private void deleteLogger(LoggerConfig logger) {
        getSession().delete(logger);
    }

    private void saveLog(LogConfig log) {
        getSession().save(log);
    }

    private void saveLogger(LoggerConfig logger) {
        getSession().save(logger);
    }

    private Session getSession() {
        return txman.getSession();
    }

    private boolean updateCurrentConfig(
            LoggingConfig currentConfig,
            LoggingConfig otherConfig) throws LoggingConfigException {
        return new ConfigUpdater(currentConfig, otherConfig).update();
    }

    /**
     * One slot per side of the name join. After fullOuterJoin at least one slot is always
     * non-null.
     */
    private static class Pair<T> {
        T current;
        T other;
    }

    /**
     * Single-use: update() fills the pair lists and normalized map in a fixed order, so it must be
     * called once per instance.
     */
    private class ConfigUpdater {

        private final LoggingConfig currentConfig;
        private final LoggingConfig otherConfig;

        private final List<Pair<LogConfig>> logPairs;
        private final List<Pair<LoggerConfig>> loggerPairs;

        /**
         * Maps each name to the LogConfig that loggers must end up pointing at. That is the
         * current entity when one exists, otherwise the incoming one.
         */
        private final Map<LogName,LogConfig> normalizedLogs;

        /**
         * Membership is by reference, matching the exact current entities found in logPairs rather
         * than relying on LogConfig equality.
         */
        private final Set<LogConfig> removedLogs;

        /**
         * Set by every update step that changes, deletes or inserts something. update() returns
         * it.
         */
        private boolean mutated;

        ConfigUpdater(LoggingConfig currentConfig, LoggingConfig otherConfig) {
            this.currentConfig = requireNonNull(currentConfig);
            this.otherConfig = requireNonNull(otherConfig);

            this.logPairs = new ArrayList<>();
            this.loggerPairs = new ArrayList<>();

            this.normalizedLogs = new HashMap<>();

            this.removedLogs = Collections.newSetFromMap(new IdentityHashMap<>());
        }

        boolean update() throws LoggingConfigException {
            // Only the incoming config is checked here. A duplicate in the current config is
            // instead reported by fullOuterJoin as an internal error.
            checkNameUniqueness(otherConfig.getLogs(), LogConfig::getName, "log");
            checkNameUniqueness(otherConfig.getLoggers(), LoggerConfig::getName, "logger");

            fullOuterJoin(logPairs, currentConfig.getLogs(), otherConfig.getLogs(), LogConfig::getName);
            fullOuterJoin(loggerPairs, currentConfig.getLoggers(), otherConfig.getLoggers(), LoggerConfig::getName);

            // Must run before the constraint checks, because the logger checks resolve log
            // references through normalizedLogs.
            normalizeLogs();

            // Every check runs before any mutation, so a failure in the middle of a save applies
            // nothing.
            checkConfigConstraints();

            updateLoggingConfig();

            return mutated;
        }

        private <T,N> void checkNameUniqueness(List<T> c, Function<T,N> nameFunc, String type) throws LoggingConfigException {
            Set<N> names = new HashSet<>();
            for (T e : c) {
                N name = nameFunc.apply(e);
                // For names [a, b, a], the second add of a returns false and the message is
                // "duplicate log: name=[a]".
                if (!names.add(name)) {
                    throw new LoggingConfigException(String.format("duplicate %s: name=[%s]", type, name));
                }
            }
        }

        private void normalizeLogs() {
            Map<LogName,LogConfig> map = new HashMap<>();
            for (LogConfig c : otherConfig.getLogs()) {
                map.put(c.getName(), c);
            }
            // Current logs are put second so they overwrite incoming ones with the same name. If
            // both configs have "main", the current entity wins.
            for (LogConfig c : currentConfig.getLogs()) {
                map.put(c.getName(), c);
            }
            // Logs present only in the current config, which are about to be deleted, are still in
            // this map. That is why removedLogs is checked separately.
            normalizedLogs.putAll(map);
        }

        private void checkConfigConstraints() throws LoggingConfigException {
            checkLogConstraints();
            checkLoggerConstraints();
        }

        private void checkLogConstraints() throws LoggingConfigException {
            for (Pair<LogConfig> pair: logPairs) {
                LogConfig current = pair.current;
                LogConfig other = pair.other;
                // fullOuterJoin only creates a Pair when it sets one side, so both sides cannot be
                // null.
                assert (current != null || other != null);
                if (current != null && other != null) { // mutating log
                    checkLogEnabledConstraint(current, other);
                    checkLogRotationConstraint(current, other);
                } else if (current != null) { // deleting log
                    checkLogDeletableConstraint(current);
                    // Recorded here because the logger checks run only after all log checks, and
                    // they reject references to logs removed in the same save.
                    removedLogs.add(current);
                } else { // adding log
                    // nop
                }
            }
        }

        private void checkLogEnabledConstraint(LogConfig current, LogConfig other) throws LoggingConfigException {
            // Only an actual change is checked. Resubmitting the same enabled value passes even
            // when isEnabledMutable is false.
            if (current.isEnabled() != other.isEnabled()) {
                if (!current.isEnabledMutable()) {
                    throw new LoggingConfigException(String.format("cannot change log enable state: log=[%s] enabled:old=%s enabled:new=%s", current.getName(), current.isEnabled(), other.isEnabled()));
                }
            }
        }

        private void checkLogRotationConstraint(LogConfig current, LogConfig other) throws LoggingConfigException {
            if (current.getRotation() != other.getRotation()) {
                if (!current.isRotationMutable()) {
                    throw new LoggingConfigException(String.format("cannot change log rotation state: log=[%s] rotation:old=%s rotation:new=%s", current.getName(), current.getRotation(), other.getRotation()));
                }
            }
        }

        private void checkLogDeletableConstraint(LogConfig current) throws LoggingConfigException {
            if (!current.isDeletable()) {
                throw new LoggingConfigException(String.format("cannot delete log: log=[%s]", current.getName()));
            }
        }

        private void checkLoggerConstraints() throws LoggingConfigException {
            for (Pair<LoggerConfig> pair : loggerPairs) {
                LoggerConfig current = pair.current;
                LoggerConfig other = pair.other;
                assert (current != null || other != null);
                if (current != null && other != null) { // mutating logger
                    checkLoggerLogConstraint(current, other);
                } else if (current != null) { // deleting logger
                    checkLoggerDeletableConstraint(current);
                } else { // adding logger
                    // New loggers have no mutability flag to check, only a reference to a log that
                    // exists and is not being removed.
                    checkNewLoggerLogConstraint(other);
                }
            }
        }

        private void checkLoggerLogConstraint(LoggerConfig current, LoggerConfig other) throws LoggingConfigException {
            LogConfig currentLog = current.getLog();
            LogConfig otherLog = other.getLog();
            // The incoming logger may hold any object with the right name, so it is resolved by
            // name. The result is null when neither config has such a log.
            LogConfig normalLog = getNormalLog(otherLog);
            if (normalLog == null) {
                throw new LoggingConfigException(String.format("logger references unknown log: logger=[%s] log=[%s]", current.getName(), otherLog.getName()));
            }
            if (removedLogs.contains(normalLog)) {
                throw new LoggingConfigException(String.format("logger references removed log: logger=[%s] log=[%s]", current.getName(), otherLog.getName()));
            }
            // Compared by reference: normalization yields the same current entity for the same
            // name, so this detects a move to a differently named log, for example from "main" to
            // "audit".
            if (currentLog != normalLog) {
                if (!current.isLogMutable()) {
                    throw new LoggingConfigException(String.format("cannot change log for logger: logger=[%s] log:old=[%s] log:new=[%s]", current.getName(), currentLog.getName(), normalLog.getName()));
                }
            }
        }

        private void checkLoggerDeletableConstraint(LoggerConfig current) throws LoggingConfigException {
            if (!current.isDeletable()) {
                throw new LoggingConfigException(String.format("cannot delete logger: logger=[%s]", current.getName()));
            }
        }

        private void checkNewLoggerLogConstraint(LoggerConfig other) throws LoggingConfigException {
            LogConfig otherLog = other.getLog();
            LogConfig normalLog = getNormalLog(otherLog);
            if (normalLog == null) {
                throw new LoggingConfigException(String.format("logger references unknown log: logger=[%s] log=[%s]", other.getName(), otherLog.getName()));
            }
            if (removedLogs.contains(normalLog)) {
                throw new LoggingConfigException(String.format("logger references removed log: logger=[%s] log=[%s]", other.getName(), otherLog.getName()));
            }
        }

        private void updateLoggingConfig() {
            // Logs go first, so new logs are saved before any new logger that references them.
            updateLogConfigs();
            updateLoggerConfigs();
        }

        private void updateLogConfigs() {
            for (Pair<LogConfig> pair : logPairs) {
                LogConfig current = pair.current;
                LogConfig other = pair.other;
                assert (current != null || other != null);
                if (current != null && other != null) { // mutating log
                    updateLogEnabled(current, other);
                    updateLogRotation(current, other);
                    updateLogFileCount(current, other);
                    // Rotation was already updated above, so this reads the new mode. A log
                    // switched to SIZE in the same save also gets its new size, while other modes
                    // keep the old megabytes.
                    if (current.getRotation() == RotationMode.SIZE) {
                        updateLogFileMegabytes(current, other);
                    }
                } else if (current != null) { // deleting log
                    updateDeletedLog(current);
                } else { // adding log
                    updateNewLog(other);
                }
            }
        }

        private void updateLogEnabled(LogConfig current, LogConfig other) {
            if (current.isEnabled() != other.isEnabled()) {
                current.setEnabled(other.isEnabled());
                mutated = true;
            }
        }

        private void updateLogRotation(LogConfig current, LogConfig other) {
            if (current.getRotation() != other.getRotation()) {
                // Queued before setRotation, so the copy taken for the deletion task still carries
                // the old rotation mode.
                deleteRotatedLogFiles(current);
                current.setRotation(other.getRotation());
                mutated = true;
            }
        }

        private void updateLogFileCount(LogConfig current, LogConfig other) {
            if (current.getFileCount() != other.getFileCount()) {
                current.setFileCount(other.getFileCount());
                mutated = true;
            }
        }

        private void updateLogFileMegabytes(LogConfig current, LogConfig other) {
            if (current.getFileMegabytes() != other.getFileMegabytes()) {
                current.setFileMegabytes(other.getFileMegabytes());
                mutated = true;
            }
        }

        private void updateDeletedLog(LogConfig current) {
            deleteLog(current);
            mutated = true;
        }

        private void updateNewLog(LogConfig other) {
            // New logs always get every mutability flag set to true, whatever the incoming object
            // carried.
            other.setDeletable(true);
            other.setEnabledMutable(true);
            other.setRotationMutable(true);
            // The incoming object becomes the persisted entity. It is the same instance
            // normalizedLogs holds for a new name, so new or re-pointed loggers reference the
            // saved log.
            saveLog(other);
            mutated = true;
        }

        private void updateLoggerConfigs() {
            for (Pair<LoggerConfig> pair : loggerPairs) {
                LoggerConfig current = pair.current;
                LoggerConfig other = pair.other;
                assert (current != null || other != null);
                if (current != null && other != null) { // mutating logger
                    updateLoggerLog(current, other);
                    updateLoggerLevel(current, other);
                } else if (current != null) { // deleting logger
                    updateDeletedLogger(current);
                } else { // adding logger
                    updateNewLogger(other);
                }
            }
        }

        private void updateLoggerLog(LoggerConfig current, LoggerConfig other) {
            LogConfig currentLog = current.getLog();
            // For a log added in this save, this is the object just saved by updateLogConfigs.
            LogConfig normalLog = getNormalLog(other.getLog());
            if (currentLog != normalLog) {
                current.setLog(normalLog);
                mutated = true;
            }
        }

        private void updateLoggerLevel(LoggerConfig current, LoggerConfig other) {
            if (current.getLevel() != other.getLevel()) {
                current.setLevel(other.getLevel());
                mutated = true;
            }
        }

        private void updateDeletedLogger(LoggerConfig current) {
            deleteLogger(current);
            mutated = true;
        }

        private void updateNewLogger(LoggerConfig other) {
            other.setDeletable(true);
            other.setLogMutable(true);
            // Replaces the caller's log reference with the normalized instance, so the saved
            // logger points at a persisted log entity.
            other.setLog(getNormalLog(other.getLog()));
            saveLogger(other);
            mutated = true;
        }

        // Maps a log by name to its instance in the current config, or to the new one if it is not there yet.
        private LogConfig getNormalLog(LogConfig log) {
            // Returns null for a name found in neither config. The constraint checks throw on that
            // case before any update step calls this.
            return normalizedLogs.get(log.getName());
        }

        /**
         * Builds one Pair per key across both sides. With current {a,b} and other {b,c}, the pairs
         * are (a,null), (b,b) and (null,c). Their order follows HashMap iteration and is
         * unspecified.
         */
        private <T,K> void fullOuterJoin(List<Pair<T>> pairs, Collection<T> current, Collection<T> other, Function<T,K> keyFunc) {
            Map<K,Pair<T>> map = new HashMap<>();

            for (T v : current) {
                K key = keyFunc.apply(v);
                Pair<T> pair = map.computeIfAbsent(key, ignore -> new Pair<>());
                if (pair.current != null) {
                    throw new RuntimeException("BUG: current config contains duplicate: " + key);
                }
                pair.current = v;
            }

            for (T v : other) {
                K key = keyFunc.apply(v);
                Pair<T> pair = map.computeIfAbsent(key, ignore -> new Pair<>());
                if (pair.other != null) {
                    throw new RuntimeException("BUG: other config contains duplicate: " + key);
                }
                pair.other = v;
            }

            // Pairs are appended, so each target list must be empty before this call for one entry
            // per name.
            pairs.addAll(map.values());
        }
    }
}
