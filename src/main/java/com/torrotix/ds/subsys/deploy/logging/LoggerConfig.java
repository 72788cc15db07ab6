/*
 * Persistent binding of one named logger to a log, with the level it logs at and flags saying
 * whether it may be deleted and whether it may move to another log. Its LogConfig owns it through
 * that log's loggers list, and the log field here is the owning side that fills the log_id column.
 * setLog enforces the move rule, and the copying constructor lets LoggingConfig rebind a copy to a
 * copied log.
 */
package com.torrotix.ds.subsys.deploy.logging;

import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.persistence.IDGenerator;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * Native representation of a logger.
 */
@Entity
@Table(name = "ds_logger")
public class LoggerConfig implements HasLastModified, Comparable<LoggerConfig> {

    // Database-only

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * JPA optimistic-lock counter; saving a stale copy fails rather than overwriting a newer row.
     */
    @Version
    @Column(name = "version")
    private int version;

    // Logger configuration

    @Column(name = "name", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.LoggerNameType")
    private LoggerName name;

    /**
     * Stored as the LevelMode constant name.
     */
    @Column(name = "log_level", nullable = false)
    @Enumerated(EnumType.STRING)
    private LevelMode level;

    // Logger configuration metadata

    @Column(name = "deletable")
    @Type(type = "yes_no")
    private boolean deletable;

    /**
     * When false, setLog refuses to bind this logger to a different LogConfig instance.
     */
    @Column(name = "log_id_mutable")
    @Type(type = "yes_no")
    private boolean logMutable;

    // Metadata

    @Column(name = "created_date")
    private long createdDate;

    /**
     * Also exposed as getLastModified.
     */
    @Column(name = "modified_date")
    private long modifiedDate;

    // Bindings

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "log_id", nullable = false)
    private LogConfig log;

    /**
     * Constructs a new, uninitialized instance.
     */
    protected LoggerConfig() {}

    /**
     * Constructs a new, initialized instance, copying the settings of
     * <code>config</code> but bound to <code>log</code>.
     *
     * @param log
     * @param config
     */
    protected LoggerConfig(LogConfig log, LoggerConfig config) {
        // Binds to the log argument, not config's own log, which lets a copy point at a copied
        // LogConfig; the new instance gets a fresh id.
        this(log, config.getName(), config.getLevel());

        // Dates are copied after delegation because the delegated constructor set them to now.
        setCreatedDate(config.getCreatedDate());
        setModifiedDate(config.getModifiedDate());
        setDeletable(config.isDeletable());
        // The flag is copied last; the log was assigned directly by the constructor, so no
        // mutability check applies to it.
        setLogMutable(config.isLogMutable());
    }

    /**
     * Constructs a new, initialized instance.
     *
     * @param log
     * @param name
     * @param level
     */
    public LoggerConfig(LogConfig log, LoggerName name, LevelMode level) {
        // Every instance, copies included, gets its own id, and equals ignores it.
        this.id = IDGenerator.createID();

        // The log, name and level are all required; any null throws NullPointerException.
        this.log = Objects.requireNonNull(log);

        // Configuration

        this.name = Objects.requireNonNull(name);
        this.level = Objects.requireNonNull(level);

        // Defaults

        this.modifiedDate = this.createdDate = System.currentTimeMillis();

        // New loggers may be deleted and moved to another log.
        this.deletable = true;
        this.logMutable = true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof LoggerConfig) {
            var rhs = (LoggerConfig) obj;
            // The log is compared with LogConfig.equals, which is value-based, so loggers bound to
            // two equal but separate logs can be equal; ids and dates are ignored.
            return this.getLog().equals(rhs.getLog())
                    && this.getName().equals(rhs.getName())
                    && this.getLevel().equals(rhs.getLevel())
                    && this.isDeletable() == rhs.isDeletable()
                    && this.isLogMutable() == rhs.isLogMutable();
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 13;

        // Includes the log's hash, which contains an enum identity hash, so values differ between
        // JVM runs.
        hash = 31 * hash + this.getLog().hashCode();
        hash = 31 * hash + this.getName().hashCode();
        hash = 31 * hash + this.getLevel().hashCode();
        hash = 31 * hash + Boolean.hashCode(this.isDeletable());
        hash = 31 * hash + Boolean.hashCode(this.isLogMutable());

        return hash;
    }

    @Override
    public String toString() {
        // Shows only name and level; the log and flags are left out.
        return String.format("LoggerConfig{name=%s level=%s}",
                this.getName(), this.getLevel());
    }

    @Override
    public int compareTo(LoggerConfig o) {
        // Orders by logger name only, which is how LoggingConfig.toMap sorts each log's loggers.
        return this.getName().compareTo(o.getName());
    }

    // Database-only

    UUID getId() {
        return this.id;
    }

    void setId(UUID id) {
        this.id = Objects.requireNonNull(id);
    }

    int getVersion() {
        return this.version;
    }

    void setVersion(int version) {
        this.version = version;
    }

    // Configuration

    public LoggerName getName() {
        return this.name;
    }

    /**
     * Package-private, so public callers cannot rename a logger.
     */
    void setName(LoggerName name) {
        this.name = Objects.requireNonNull(name);
    }

    public LevelMode getLevel() {
        return this.level;
    }

    public void setLevel(LevelMode level) {
        // Level may change freely; no flag guards it.
        Objects.requireNonNull(level);
        this.level = level;
    }

    // Configuration metadata

    public boolean isDeletable() {
        return this.deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isLogMutable() {
        return this.logMutable;
    }

    public void setLogMutable(boolean logMutable) {
        this.logMutable = logMutable;
    }

    // Bindings

    public LogConfig getLog() {
        return this.log;
    }

    public void setLog(LogConfig log) {
        Objects.requireNonNull(log);

        // Uses instance identity: reassigning the same object passes even when logMutable is
        // false, but a different object throws IllegalStateException even if it equals the current
        // one.
        if (this.log != log && !this.isLogMutable()) {
            throw new IllegalStateException(
                    String.format("log is not mutable: logger=[%s]",
                            this.getName()));
        }

        this.log = log;
    }

    // Metadata

    public long getCreatedDate() {
        return this.createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    // Revisions

    @Override
    public long getLastModified() {
        return this.getModifiedDate();
    }

    @Override
    public void setLastModified(long lastModified) {
        this.setModifiedDate(lastModified);
    }

    // Conveniences

    public boolean isRootLogger() {
        // True when the name equals LoggingConfig.ROOT_LOGGER_NAME.
        return this.getName().equals(LoggingConfig.ROOT_LOGGER_NAME);
    }
}
