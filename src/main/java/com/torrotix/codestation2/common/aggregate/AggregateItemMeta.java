/*
 * The metadata of one aggregate item apart from where its bytes are: type, path, modification
 * time, Unix owner, group and mode, content hash (lower-case hex) and free-form string properties
 * (charset, z/OS attributes, user attributes). The type is 1 for a file, 2 for a directory and 3
 * for a symlink, with the high bit set for a metadata-only item whose bytes were never stored.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class AggregateItemMeta {
    public static final int TYPE_FILE = 1;
    public static final int TYPE_DIRECTORY = 2;
    public static final int TYPE_SYMLINK = 3;
    public static final int META_ONLY_FLAG = 0x80000000;

    private int type;
    private String path;
    private long lastModified;
    private String unixUser;
    private String unixGroup;
    private Integer unixMode;
    private String hash;
    private final Map<String, String> properties = new TreeMap<>();

    public AggregateItemMeta(int type, String path) {
        this.type = type;
        this.path = Objects.requireNonNull(path);
    }

    /**
     * Copies every field of another item's metadata.
     */
    public AggregateItemMeta(AggregateItemMeta other) {
        this.type = other.type;
        this.path = other.path;
        this.lastModified = other.lastModified;
        this.unixUser = other.unixUser;
        this.unixGroup = other.unixGroup;
        this.unixMode = other.unixMode;
        this.hash = other.hash;
        this.properties.putAll(other.properties);
    }

    /** The raw type, including the meta-only bit. */
    public int getRawType() {
        return type;
    }

    /** The item type without the meta-only bit: 1 file, 2 directory, 3 symlink. */
    public int getType() {
        return type & ~META_ONLY_FLAG;
    }

    public void setRawType(int type) {
        this.type = type;
    }

    public boolean isMetaOnly() {
        return (type & META_ONLY_FLAG) != 0;
    }

    public void setMetaOnly(boolean metaOnly) {
        if (metaOnly) {
            type |= META_ONLY_FLAG;
        }
        else {
            type &= ~META_ONLY_FLAG;
        }
    }

    public boolean isFile() {
        return getType() == TYPE_FILE;
    }

    public boolean isDirectory() {
        return getType() == TYPE_DIRECTORY;
    }

    public boolean isSymlink() {
        return getType() == TYPE_SYMLINK;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = Objects.requireNonNull(path);
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getUnixUser() {
        return unixUser;
    }

    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    public String getUnixGroup() {
        return unixGroup;
    }

    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    public Integer getUnixMode() {
        return unixMode;
    }

    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /** A null value removes the property. */
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        }
        else {
            properties.put(name, value);
        }
    }

    /** Read-only view of all properties, sorted by name. */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
}
