/*
 * Models a repository change set: repository id, parent and metadata hashes, an optional label
 * hash, author details and a map of path entries keyed by path. fromJSON and toJSON convert to and
 * from the stored JSON form, and toClientObject builds the client view. The query methods look up
 * entries by path, by directory or by content hash. The change set's own hash is not set by either
 * constructor and stays null until setHash is called.
 */
package com.torrotix.vfs;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ChangeSet implements ServerObject {

    public static final String SEARCH_FIELD_REPO_ID = "repoId";
    public static final String SEARCH_FIELD_CHANGE_SET = "changeSet";

    /**
     * Required fields are read with getString or getLong, which throw JSONException when missing;
     * parent and labels are optional and stay null when absent. Any JSONException becomes an
     * IOException carrying only its message.
     */
    static ChangeSet fromJSON(JSONObject json, FileStore fileStore)
            throws IOException {
        
        try {
            UUID repoId = 
                UUIDUtil.fromString(json.getString("repoId"));
            
            Hash parentHash = null;
            if (json.has("parent")) {
                parentHash =
                    Hash.hashForString(json.getString("parent"));
            }
            
            String creator =
                json.getString("creator");
            
            long createdDate =
                json.getLong("createdDate");
            
            String comment =
                json.getString("comment");
            
            Hash metadataHash =
                Hash.hashForString(json.getString("metadata"));
            
            Hash labelHash = null;
            if (json.has("labels")) {
                labelHash =
                    Hash.hashForString(json.getString("labels"));
            }
            
            // The change set is built before its entries because each PathEntry is parsed with a
            // reference to it; the entries are then attached through setEntries.
            ChangeSet changeSet =
                new ChangeSet(repoId, parentHash, creator,
                        createdDate, comment, metadataHash, labelHash);
            
            JSONArray entryArray =
                json.getJSONArray("entries");
            
            PathEntry[] entries =
                new PathEntry[entryArray.length()];
            
            for (int i = 0; i < entryArray.length(); i++) {
                JSONObject jsonEntry =
                    entryArray.getJSONObject(i);
                
                PathEntry pathEntry =
                    PathEntry.fromJSON(changeSet, jsonEntry, fileStore);
                
                entries[i] = pathEntry;
            }
            
            changeSet.setEntries(entries);
            
            return changeSet;
        }
        catch (JSONException e) {
            throw new IOException("Unable to convert change set metadata " +
                "from JSON: " + e.getMessage());
        }
    }


    /**
     * Not final and not set by the constructors; it is null until setHash, so getHash and
     * toClientObject can yield null before then.
     */
    private Hash hash;
    private final UUID repositoryId;
    private final Hash parentHash;
    private final String creator;
    private final long createdDate;
    private final String comment;
    private final Hash metadataHash;
    private final Hash labelHash;
    /**
     * Keyed by entry path; when two entries share a path, the later one replaces the earlier.
     */
    private final Map<String, PathEntry> entryMap =
            new HashMap<String, PathEntry>();


    private ChangeSet(UUID repositoryId, Hash parentHash, String creator,
            long createdDate, String comment, Hash metadataHash,
            Hash labelHash) {

        this.repositoryId = repositoryId;
        this.parentHash = parentHash;
        this.creator = creator;
        this.createdDate = createdDate;
        this.comment = comment;
        this.metadataHash = metadataHash;
        this.labelHash = labelHash;
    }


    /**
     * Unlike the private constructor, this one fills the entry map directly; a null array leaves
     * it empty.
     */
    ChangeSet(UUID repositoryId, Hash parentHash, String creator,
            long createdDate, String comment, Hash metadataHash,
            PathEntry[] entries,
            Hash labelHash) {

        this.repositoryId = repositoryId;
        this.parentHash = parentHash;
        this.creator = creator;
        this.createdDate = createdDate;
        this.comment = comment;
        this.metadataHash = metadataHash;
        
        if (entries != null) {
            for (PathEntry entry : entries) {
                entryMap.put(entry.getPath(), entry);
            }
        }
        
        this.labelHash = labelHash;
    }

    public Hash getHash() {
        return this.hash;
    }

    public UUID getRepositoryId() {
        return this.repositoryId;
    }


    public Hash getParentHash() {
        return this.parentHash;
    }


    public String getCreator() {
        return this.creator;
    }


    public long getCreatedDate() {
        return this.createdDate;
    }


    public String getComment() {
        return this.comment;
    }


    /**
     * Order follows the HashMap, not the order in which entries were added.
     */
    public String[] getEntryPaths() {
        return entryMap.keySet().toArray(new String[0]);
    }


    public PathEntry getEntry(String path) {
        return this.entryMap.get(path);
    }


    /**
     * Returns entries directly inside path, by string prefix. For "lib/", "lib/a.jar" is kept and
     * "lib/x/b.jar" is dropped because a slash follows the prefix. An entry equal to "lib/" itself
     * is also kept.
     */
    public PathEntry[] getEntriesInPath(String path) {
        List<PathEntry> resultList = new ArrayList<PathEntry>();
        
        for (PathEntry fileEntry : getEntries()) {
            String filePath = fileEntry.getPath();
            if (filePath.startsWith(path)) {
                String pathAfterSearch = filePath.substring(path.length());
                int nextSlashIndex = pathAfterSearch.indexOf('/');
                if (nextSlashIndex == -1) {
                    resultList.add(fileEntry);
                }
            }
        }
        
        return resultList.toArray(new PathEntry[0]);
    }


    public PathEntry[] getEntries() {
        return entryMap.values().toArray(new PathEntry[0]);
    }


    public boolean hasEntry(String path) {
        return getEntry(path) != null;
    }


    /**
     * Linear scan over all entries comparing content hashes; a null hash is never reported as
     * present.
     */
    public boolean hasEntry(Hash hash) {
        if (hash == null) {
            return false;
        }

        for (PathEntry entry : entryMap.values()) {
            if (hash.equals(entry.getContentHash())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Unlike getEntry, a missing path is reported as FileNotFoundException instead of null.
     */
    public Hash getHash(String path)
            throws FileNotFoundException {
        
        PathEntry manifestEntry = getEntry(path);
        if (manifestEntry == null) {
            throw new FileNotFoundException(path + " not found.");
        }
        
        return manifestEntry.getContentHash();
    }
    
    /**
     * Converts each entry to its client form and packages them with the change set fields; the
     * metadata and label hashes are not part of the client view.
     */
    @Override
    public ClientChangeSet toClientObject() {
        PathEntry[] entries = getEntries();
        
        ClientPathEntry[] sharedEntries = new ClientPathEntry[entries.length];
        for (int i = 0; i < entries.length; i++) {
            sharedEntries[i] = entries[i].toClientObject();
        }
        
        return new InternalChangeSetData(
                getRepositoryId().toString(),
                getCreator(),
                getComment(),
                sharedEntries,
                getHash(),
                getParentHash(),
                getCreatedDate());
    }


    Hash getMetadataHash() {
        return metadataHash;
    }
    
    
    Hash getLabelHash() {
        return labelHash;
    }
    
    void setHash(Hash hash) {
        this.hash = hash;
    }
    

    /**
     * Clears before filling, so a call replaces all existing entries; null leaves the change set
     * empty.
     */
    void setEntries(PathEntry[] entries) {
        this.entryMap.clear();
        if (entries != null) {
            for (PathEntry entry : entries) {
                this.entryMap.put(entry.getPath(), entry);
            }
        }
    }


    /**
     * Inverse of fromJSON using the same keys. Parent and labels are written only when set, and
     * the metadata hash must be non-null since its toString is called.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());
        if (getParentHash() != null) {
            json.put("parent", getParentHash().toString());
        }
        json.put("creator", getCreator());
        json.put("createdDate", getCreatedDate());
        json.put("comment", getComment());
        json.put("metadata", getMetadataHash().toString());
        if (getLabelHash() != null) {
            json.put("labels", getLabelHash().toString());
        }
        
        JSONArray entryArray = new JSONArray();
        
        // Entries are written in map order, so the array order may differ from the order in which
        // they were read.
        for (String entryPath : getEntryPaths()) {
            PathEntry versionEntry = getEntry(entryPath);
            
            JSONObject jsonEntry = versionEntry.toJSON();
            
            entryArray.put(jsonEntry);
        }
        
        json.put("entries", entryArray);
        
        return json;
    }
}
