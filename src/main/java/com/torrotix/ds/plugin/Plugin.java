/*
 * Persistent base for every plugin kind, keyed by a generated UUID and identified in practice by
 * the pair pluginId and pluginVersion. That pair also names the plugin's zip and hash files in the
 * shared plugin repository directory. Deletion is soft: a nonzero ghostedDate hides the row from
 * the factory queries without removing it.
 */
package com.torrotix.ds.plugin;

import com.torrotix.ds.util.Validate;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@MappedSuperclass
public abstract class Plugin 
extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @Column(name="name")
    @Length(max=255)
    private String name;

    @Column(name="description")
    @Length(max=4000)
    private String description;

    @NotNull
    @Column(name="plugin_id")
    @Length(max=255)
    private String pluginId;

    @NotNull
    @Column(name="plugin_version")
    private Long pluginVersion;

    @Column(name="release_version")
    @Length(max=255)
    private String releaseVersion;

    @Column(name="plugin_hash")
    @Length(max=255)
    private String pluginHash;
    
    /**
     * Zero means live. Deletion stores a millisecond timestamp here, and the factory lookups
     * filter on ghostedDate = 0.
     */
    @Basic
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;
    
    /**
     * Example: id "my.plugin" with version 3 gives "my.plugin_3.zip". getPluginZip and
     * pluginFilesExist rebuild this same name from pluginId and pluginVersion, so the two must
     * stay in step.
     */
    public static String getPluginFileName(String id, Long version) {
        return id + "_" + version + ".zip";
    }

    /**
     * Same naming pattern as the zip, but with a .hash suffix, so "my.plugin" with version 3 gives
     * "my.plugin_3.hash".
     */
    public static String getPluginHashName(String id, Long version) {
        return id + "_" + version + ".hash";
    }

    /**
     * mkdir creates only the last directory level, so this works only when the parent directories
     * already exist.
     */
    public static File getPluginDir() {
        File pluginDir = ServerLayoutService.getInstance().getPluginRepoDir().toFile();

        if (!pluginDir.exists()) {
            pluginDir.mkdir();
        }

        return pluginDir;
    }
    
    /**
     * Leaves every field unset, including the id. It is used when the persistence layer builds
     * instances from rows.
     */
    protected Plugin() {
    }
    
    /**
     * The name argument goes into pluginId, not into the display name field. A fresh UUID is
     * assigned, while the display name, description, release version and hash stay null until they
     * are set.
     */
    protected Plugin(String name, Long version) {
        this.id = IDGenerator.createID();
        this.pluginId = name;
        this.pluginVersion = version;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public String getPluginId() {
        return this.pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public Long getPluginVersion() {
        return this.pluginVersion;
    }

    public String getReleaseVersion() {
        return this.releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public String getPluginHash() {
        return this.pluginHash;
    }

    public void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Control characters are checked before the value is stored. The outcome of a rejection
        // depends on Validate.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGhostedDate(long ghosted) {
        this.ghostedDate = ghosted;
    }

    public long getGhostedDate() {
        return this.ghostedDate;
    }

    /**
     * Any nonzero timestamp counts as ghosted.
     */
    public boolean isGhosted() {
        return this.ghostedDate != 0;
    }
    
    /**
     * Returns false for plugin IDs that start with the fixed prefix checked here. A null pluginId
     * causes a NullPointerException on this call.
     */
    public boolean isDeletable() {
        return !getPluginId().startsWith("com.torrotix.");
    }

    /**
     * Both a missing zip and a failure to resolve the canonical path become unchecked exceptions.
     * Callers therefore get an existing file or an exception, never null.
     */
    public File getPluginZip() {
        try {
            File baseDir = Plugin.getPluginDir();
            String pluginFileName = Plugin.getPluginFileName(this.pluginId, this.pluginVersion);
            File result = new File(baseDir, pluginFileName);
            if (!result.exists()) {
                throw new RuntimeException("Plugin file not found at " + result.getCanonicalPath());
            }
            return result;
        } catch (IOException e) {
            throw new RuntimeException("Failed to find plugin file for " + this, e);
        }
    }

    /**
     * Uses the same lookup as getPluginZip but returns false instead of throwing. Only the zip is
     * checked, not the hash file.
     */
    public boolean pluginFilesExist() {
        File baseDir = Plugin.getPluginDir();
        String pluginFileName = Plugin.getPluginFileName(this.pluginId, this.pluginVersion);
        File pluginFile = new File(baseDir, pluginFileName);
        return pluginFile.exists();
    }
}
