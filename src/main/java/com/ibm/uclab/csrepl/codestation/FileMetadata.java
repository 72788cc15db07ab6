/*
 * Metadata of one artifact of an artifact set: type, path, length, content hash (lower-case hex
 * SHA-256), modification time, Unix owner, group and mode, text charset, the metadata-only flag
 * and the z/OS attributes (deploy type, deploy action, container type and free-form user
 * attributes). Paths are kept in sanitized form. Converts to and from the aggregate's item
 * metadata, where the fields without their own slot travel as item properties, and to and from
 * JSON for the metadata-only upload. Identity equality: two objects are the same entry only when
 * they are the same object.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FileMetadata {
    public enum Type {
        FILE(AggregateItemMeta.TYPE_FILE),
        DIRECTORY(AggregateItemMeta.TYPE_DIRECTORY),
        SYMLINK(AggregateItemMeta.TYPE_SYMLINK);

        private final int itemType;

        Type(int itemType) {
            this.itemType = itemType;
        }

        /** The aggregate item type code. */
        public int getItemType() {
            return itemType;
        }

        public static Type fromItemType(int itemType) {
            int t = itemType & ~AggregateItemMeta.META_ONLY_FLAG;
            for (Type type : values()) {
                if (type.itemType == t) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown item type: " + itemType);
        }
    }

    /** Item property names of the fields without their own slot in the item metadata. */
    static final String PROP_CHARSET = "charset";
    static final String PROP_ZOS_DEPLOY_TYPE = "zos.deployType";
    static final String PROP_ZOS_DEPLOY_ACTION = "zos.deployAction";
    static final String PROP_ZOS_CONTAINER_TYPE = "zos.containerType";
    static final String PROP_USER_ATTRIBUTES = "userAttributes";

    private final Type type;
    private final String path;
    private long length;
    private String hash;
    private long lastModified;
    private String unixUser;
    private String unixGroup;
    private Integer unixMode;
    private String charset;
    private boolean metaOnly;
    private String zosDeployType;
    private String zosDeployAction;
    private String zosContainerType;
    private JSONObject userAttributes;

    public FileMetadata(Type type, String path, long length) {
        this.type = Objects.requireNonNull(type);
        this.path = sanitizePath(path);
        this.length = length;
    }

    /**
     * Normalizes an artifact path: backslashes become slashes, empty and "." segments and leading
     * and trailing slashes are dropped, so "./a//b/" becomes "a/b". A ".." segment would leave
     * the set and throws IllegalArgumentException.
     */
    public static String sanitizePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Null path");
        }
        String p = path.replace('\\', '/');
        List<String> segments = new ArrayList<>();
        for (String s : p.split("/")) {
            if (s.isEmpty() || ".".equals(s)) {
                continue;
            }
            if ("..".equals(s)) {
                throw new IllegalArgumentException("Path leaves the artifact set: " + path);
            }
            segments.add(s);
        }
        return String.join("/", segments);
    }

    /**
     * Metadata of an aggregate item, with the item's length.
     */
    public static FileMetadata fromAggregateItem(AggregateItem item) {
        FileMetadata m = new FileMetadata(Type.fromItemType(item.getRawType()), item.getPath(), item.getLength());
        m.copyItemMeta(item);
        return m;
    }

    /**
     * Reads the JSON form written by toJSON.
     */
    public static FileMetadata fromJSON(JSONObject json) throws JSONException {
        Type type = Type.valueOf(json.getString("type"));
        FileMetadata m = new FileMetadata(type, json.getString("path"), json.optLong("length", 0L));
        m.hash = optString(json, "hash");
        m.lastModified = json.optLong("lastModified", 0L);
        m.unixUser = optString(json, "unixUser");
        m.unixGroup = optString(json, "unixGroup");
        if (json.has("unixMode") && !json.isNull("unixMode")) {
            m.unixMode = json.getInt("unixMode");
        }
        m.charset = optString(json, "charset");
        m.metaOnly = json.optBoolean("metaOnly", false);
        m.zosDeployType = optString(json, "zosDeployType");
        m.zosDeployAction = optString(json, "zosDeployAction");
        m.zosContainerType = optString(json, "zosContainerType");
        if (json.has("userAttributes") && !json.isNull("userAttributes")) {
            m.userAttributes = new JSONObject(json.getJSONObject("userAttributes").toString());
        }
        return m;
    }

    /**
     * The JSON form: every set field under its own name, type as the enum name.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type.name());
            json.put("path", path);
            json.put("length", length);
            putIfSet(json, "hash", hash);
            json.put("lastModified", lastModified);
            putIfSet(json, "unixUser", unixUser);
            putIfSet(json, "unixGroup", unixGroup);
            if (unixMode != null) {
                json.put("unixMode", unixMode.intValue());
            }
            putIfSet(json, "charset", charset);
            if (metaOnly) {
                json.put("metaOnly", true);
            }
            putIfSet(json, "zosDeployType", zosDeployType);
            putIfSet(json, "zosDeployAction", zosDeployAction);
            putIfSet(json, "zosContainerType", zosContainerType);
            if (userAttributes != null) {
                json.put("userAttributes", new JSONObject(userAttributes.toString()));
            }
            return json;
        }
        catch (JSONException e) {
            throw new IllegalStateException("Cannot build JSON for " + path, e);
        }
    }

    /**
     * The aggregate item metadata of this entry. With metadataOnly (a metadata-only build) or when
     * this entry is metadata-only, the item is marked metadata-only.
     */
    public AggregateItemMeta toAggregateItemMeta(boolean metadataOnly) {
        AggregateItemMeta meta = new AggregateItemMeta(type.getItemType(), path);
        meta.setMetaOnly(metadataOnly || metaOnly);
        meta.setLastModified(lastModified);
        meta.setUnixUser(unixUser);
        meta.setUnixGroup(unixGroup);
        meta.setUnixMode(unixMode);
        meta.setHash(hash);
        meta.setProperty(PROP_CHARSET, charset);
        meta.setProperty(PROP_ZOS_DEPLOY_TYPE, zosDeployType);
        meta.setProperty(PROP_ZOS_DEPLOY_ACTION, zosDeployAction);
        meta.setProperty(PROP_ZOS_CONTAINER_TYPE, zosContainerType);
        meta.setProperty(PROP_USER_ATTRIBUTES, (userAttributes == null) ? null : userAttributes.toString());
        return meta;
    }

    /** A copy with every field, including a copy of the user attributes. */
    public FileMetadata copy() {
        return withLength(length);
    }

    /** A copy with every field except the length, which is the given one. */
    public FileMetadata withLength(long newLength) {
        FileMetadata m = new FileMetadata(type, path, newLength);
        m.hash = hash;
        m.lastModified = lastModified;
        m.unixUser = unixUser;
        m.unixGroup = unixGroup;
        m.unixMode = unixMode;
        m.charset = charset;
        m.metaOnly = metaOnly;
        m.zosDeployType = zosDeployType;
        m.zosDeployAction = zosDeployAction;
        m.zosContainerType = zosContainerType;
        m.userAttributes = copyJSON(userAttributes);
        return m;
    }

    public Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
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

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isMetaOnly() {
        return metaOnly;
    }

    public void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    public String getZosDeployType() {
        return zosDeployType;
    }

    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }

    public String getZosDeployAction() {
        return zosDeployAction;
    }

    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    public String getZosContainerType() {
        return zosContainerType;
    }

    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
    }

    /** The user attributes object itself (not a copy), or null. */
    public JSONObject getUserAttributes() {
        return userAttributes;
    }

    public void setUserAttributes(JSONObject userAttributes) {
        this.userAttributes = userAttributes;
    }

    @Override
    public String toString() {
        return String.format("FileMetadata[type=%s path=%s length=%d hash=%s metaOnly=%s]",
                type, path, length, hash, metaOnly);
    }

    private void copyItemMeta(AggregateItemMeta item) {
        hash = item.getHash();
        lastModified = item.getLastModified();
        unixUser = item.getUnixUser();
        unixGroup = item.getUnixGroup();
        unixMode = item.getUnixMode();
        metaOnly = item.isMetaOnly();
        charset = item.getProperty(PROP_CHARSET);
        zosDeployType = item.getProperty(PROP_ZOS_DEPLOY_TYPE);
        zosDeployAction = item.getProperty(PROP_ZOS_DEPLOY_ACTION);
        zosContainerType = item.getProperty(PROP_ZOS_CONTAINER_TYPE);
        String attrs = item.getProperty(PROP_USER_ATTRIBUTES);
        if (attrs != null) {
            try {
                userAttributes = new JSONObject(attrs);
            }
            catch (JSONException e) {
                throw new IllegalStateException("Corrupt user attributes at " + item.getPath(), e);
            }
        }
    }

    private static JSONObject copyJSON(JSONObject o) {
        if (o == null) {
            return null;
        }
        try {
            return new JSONObject(o.toString());
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.getString(key);
    }

    private static void putIfSet(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }
}
