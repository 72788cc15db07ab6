/*
 * Mutable bean naming one plugin by id, version and hash, with value equality over all three
 * fields and two string forms: a readable one for logs and an underscore-joined directory name.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Objects;

public class PluginInfo {
    
    
    private String id;
    
    private long version;
    
    private String hash;
    
    
    /**
     * Leaves id and hash null and version 0; the fields are then filled through the setters.
     */
    public PluginInfo() {
    }
    
    public PluginInfo(String id, long version, String hash) {
        setId(id);
        setVersion(version);
        setHash(hash);
    }

    
    /**
     * @returns true if the provided object is an equivalent PluginInfo.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        // Compares all three fields, with null ids or hashes equal to each other, and accepts
        // subclasses through instanceof.
        if (obj instanceof PluginInfo) {
            PluginInfo rhs = (PluginInfo) obj;
            return Objects.equals(getId(), rhs.getId())
                    && getVersion() == rhs.getVersion()
                    && Objects.equals(getHash(), rhs.getHash());
        }
        
        return false;
    }

    
    @Override
    public int hashCode() {
        // Starts at 13 and folds in each field with multiplier 31, using the same fields as equals
        // so equal objects hash alike; null fields add 0.
        int h = 13;
        h = 31 * h + Objects.hashCode(getId());
        h = 31 * h + Long.hashCode(getVersion());
        h = 31 * h + Objects.hashCode(getHash());
        return h;
    }


    /**
     * @returns the human-readable plugin info string; NOT the plugin's directory name.
     */
    @Override
    public String toString() {
        return String.format("%s{id=%s ver=%d hash=%s}",
                getClass().getSimpleName(), getId(), getVersion(), getHash());
    }
    
    
    // property getters/setters


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    
    public long getVersion() {
        return version;
    }
    
    public void setVersion(long version) {
        this.version = version;
    }
    

    public String getHash() {
        return hash;
    }
    
    public void setHash(String hash) {
        this.hash = hash;
    }
    
    
    /**
     * Example: id "x", version 3, hash "ab" gives "x_3_ab"; a null field prints as "null".
     */
    public String toPluginDirectoryName() {
        return String.format("%s_%d_%s", getId(), getVersion(), getHash());
    }
}
