/*
 * Persistent settings for one log file: its name, rotation mode, how many files to keep and how
 * large each may grow, plus flags that say whether the log may be deleted and whether its enabled
 * state or rotation may change. setEnabled and setRotation check those flags, so when copying,
 * values must be written before the flags. Each log owns its LoggerConfig rows through the loggers
 * list, which cascades every operation and deletes loggers removed from it. The file helpers build
 * the log's file name and the regex patterns that match its current and rotated files.
 */
package com.torrotix.ds.subsys.deploy.logging;

import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * Native representation of a log.
 */
@Entity
@Table(name = "ds_log")
public class LogConfig implements HasLastModified, Comparable<LogConfig> {

    // Database-only

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * JPA optimistic-lock counter; an update made from a stale copy, whose version no longer
     * matches the row, fails instead of overwriting.
     */
    @Version
    @Column(name = "version")
    private int version;

    // Log configuration

    @Column(name = "name", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.LogNameType")
    private LogName name;

    /**
     * Stored as the RotationMode constant name, so renaming a constant leaves old rows unreadable.
     */
    @Column(name = "rotation", nullable = false)
    @Enumerated(EnumType.STRING)
    private RotationMode rotation;

    @Column(name = "file_count")
    private int fileCount;

    /**
     * setFileMegabytes requires at least 1 and sets no upper limit.
     */
    @Column(name = "file_megabytes")
    private int fileMegabytes;

    // Log configuration metadata

    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled;

    /**
     * Stored and copied here but not checked by any setter in this class.
     */
    @Column(name = "deletable")
    @Type(type = "yes_no")
    private boolean deletable;

    /**
     * When false, setEnabled rejects any change to enabled.
     */
    @Column(name = "enabled_mutable")
    @Type(type = "yes_no")
    private boolean enabledMutable;

    /**
     * When false, setRotation rejects any change to rotation.
     */
    @Column(name = "rotation_mutable")
    @Type(type = "yes_no")
    private boolean rotationMutable;

    // Metadata

    @Column(name = "created_date")
    private long createdDate;

    /**
     * Also exposed as getLastModified for HasLastModified.
     */
    @Column(name = "modified_date")
    private long modifiedDate;

    // Bindings

    @OneToMany(mappedBy = "log", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<LoggerConfig> loggers;

    /**
     * Constructs a new, uninitialized instance.
     */
    protected LogConfig() {}

    /**
     * Constructs a new, initialized instance.
     *
     * @param config
     */
    protected LogConfig(LogConfig config) {
        // Delegating gives the copy a fresh id, version 0 and an empty loggers list; the source's
        // loggers are not carried over by this constructor.
        this(config.getName());

        // The delegated constructor left both mutability flags true, so these setters cannot
        // throw; the flags are copied last so a source whose rotation or enabled state is locked
        // can still be copied.
        setEnabled(config.isEnabled());
        setRotation(config.getRotation());
        setFileCount(config.getFileCount());
        setFileMegabytes(config.getFileMegabytes());
        setCreatedDate(config.getCreatedDate());
        setModifiedDate(config.getModifiedDate());
        setDeletable(config.isDeletable());
        setEnabledMutable(config.isEnabledMutable());
        setRotationMutable(config.isRotationMutable());
    }

    /**
     * Constructs a new, initialized instance.
     *
     * @param name
     */
    public LogConfig(LogName name) {
        // Every new instance, copies included, gets its own id, and equals ignores it.
        this.id = IDGenerator.createID();

        // A null name fails at once with NullPointerException.
        this.name = Objects.requireNonNull(name);
        this.loggers = new ArrayList<>();

        // Defaults

        this.modifiedDate = this.createdDate = System.currentTimeMillis();

        // New logs rotate by size, keeping 10 files of 50 megabytes each.
        this.rotation = RotationMode.SIZE;
        this.fileCount = 10;
        this.fileMegabytes = 50;

        // New logs start enabled, deletable and fully changeable.
        this.enabled = true;
        this.deletable = true;
        this.enabledMutable = true;
        this.rotationMutable = true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof LogConfig) {
            var rhs = (LogConfig) obj;
            // Compares the name and settings only; id, version, dates and loggers are ignored, so
            // two separately created logs with the same settings are equal.
            return this.getName().equals(rhs.getName())
                    && this.isEnabled() == rhs.isEnabled()
                    && this.getRotation() == rhs.getRotation()
                    && this.getFileCount() == rhs.getFileCount()
                    && this.getFileMegabytes() == rhs.getFileMegabytes()
                    && this.isDeletable() == rhs.isDeletable()
                    && this.isEnabledMutable() == rhs.isEnabledMutable()
                    && this.isRotationMutable() == rhs.isRotationMutable();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals uses with the usual multiply-by-31 scheme; the rotation
        // term is the enum's identity hash, so results differ between JVM runs and should not be
        // stored.
        int hash = 13;

        hash = 31 * hash + this.getName().hashCode();
        hash = 31 * hash + Boolean.hashCode(this.isEnabled());
        hash = 31 * hash + this.getRotation().hashCode();
        hash = 31 * hash + Integer.hashCode(this.getFileCount());
        hash = 31 * hash + Integer.hashCode(this.getFileMegabytes());
        hash = 31 * hash + Boolean.hashCode(this.isDeletable());
        hash = 31 * hash + Boolean.hashCode(this.isEnabledMutable());
        hash = 31 * hash + Boolean.hashCode(this.isRotationMutable());

        return hash;
    }

    @Override
    public String toString() {
        // size is the per-file limit in megabytes.
        return String.format("LogConfig{name=%s"
                + " enabled=%s rotation=%s count=%d size=%d"
                + " deletable=%s enabledmut=%s rotationmut=%s}",
                this.getName(), isEnabled(), this.getRotation(),
                this.getFileCount(), this.getFileMegabytes(),
                isDeletable(), isEnabledMutable(), isRotationMutable());
    }

    @Override
    public int compareTo(LogConfig o) {
        // Orders by name only, so in a TreeMap two logs with the same name but different settings
        // count as one key.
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

    // Log configuration

    public LogName getName() {
        return this.name;
    }

    /**
     * Package-private; public callers cannot rename a log.
     */
    void setName(LogName name) {
        this.name = Objects.requireNonNull(name);
    }

    public RotationMode getRotation() {
        return this.rotation;
    }

    public void setRotation(RotationMode rotation) {
        // Null is rejected before the mutability check.
        Objects.requireNonNull(rotation);

        // Only a real change is blocked: with rotationMutable false and rotation SIZE,
        // setRotation(SIZE) succeeds while any other mode throws IllegalStateException.
        if (this.rotation != rotation && !this.isRotationMutable()) {
            throw new IllegalStateException(
                    String.format("rotation is not mutable: log=[%s]",
                            this.getName()));
        }

        this.rotation = rotation;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public void setFileCount(int fileCount) {
        // Accepts 1 to 99: 0 fails as non-positive, 100 as too large, and the field stays
        // unchanged on failure.
        if (fileCount < 1) {
            throw new IllegalArgumentException(
                    String.format("fileCount non-positive: log=[%s] count=%d",
                            this.getName(), fileCount));
        }
        if (fileCount > 99) {
            throw new IllegalArgumentException(
                    String.format("fileCount too large: log=[%s] count=%d",
                            this.getName(), fileCount));
        }

        this.fileCount = fileCount;
    }

    public int getFileMegabytes() {
        return this.fileMegabytes;
    }

    public void setFileMegabytes(int fileMegabytes) {
        // Only zero and negatives are rejected, so any positive value passes.
        if (fileMegabytes < 1) {
            throw new IllegalArgumentException(
                    String.format(
                            "fileMegabytes non-positive: log=[%s] megabytes=%d",
                            this.getName(), fileMegabytes));
        }

        this.fileMegabytes = fileMegabytes;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        // As with rotation, setting the current value again passes even when enabledMutable is
        // false.
        if (this.enabled != enabled && !this.isEnabledMutable()) {
            throw new IllegalStateException(
                    String.format("enabled is not mutable: log=[%s]",
                            this.getName()));
        }

        this.enabled = enabled;
    }

    // Log configuration metadata

    public boolean isDeletable() {
        return this.deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isEnabledMutable() {
        return this.enabledMutable;
    }

    public void setEnabledMutable(boolean enabledMutable) {
        this.enabledMutable = enabledMutable;
    }

    public boolean isRotationMutable() {
        return this.rotationMutable;
    }

    public void setRotationMutable(boolean rotationMutable) {
        this.rotationMutable = rotationMutable;
    }

    // Bindings

    List<LoggerConfig> getLoggers() {
        // Returns the live mapped list, so adding or removing entries changes what is saved
        // through the cascade.
        return this.loggers;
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

    public boolean isMainLog() {
        // True when the name equals LoggingConfig.MAIN_LOG_NAME.
        return this.getName().equals(LoggingConfig.MAIN_LOG_NAME);
    }

    public String getFileName() {
        // Appends ".out" to the name's string form, e.g. a log named deployserver writes
        // deployserver.out.
        return this.getName().toString() + ".out";
    }

    public String getRotationFilePattern() {
        // The file name followed by the rotation mode's format string.
        return this.getFileName() + this.getRotation().getFormatString();
    }

    public Pattern getAllFileNamesPattern() {
        // The trailing "?" makes the rotation suffix group optional, so this matches the current
        // file as well as rotated ones.
        return Pattern.compile(this.getRotationFileNamesRegex() + "?");
    }

    public Pattern getRotatedFileNamesPattern() {
        // Requires the rotation suffix, so the current file without a suffix does not match.
        return Pattern.compile(this.getRotationFileNamesRegex());
    }

    private String getRotationFileNamesRegex() {
        // \Q and \E quote the file name so its dot matches only a literal dot; the suffix regex is
        // wrapped in group 1 so callers can pull it out of a match.
        return "\\Q" + this.getFileName() + "\\E"
                + "(" + this.getRotation().getFormatRegex() + ")";
    }
}
