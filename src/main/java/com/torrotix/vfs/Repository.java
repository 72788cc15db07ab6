/*
 * Tracks one repository's history of change sets: its id, a tip file holding the hash of the
 * latest change set, and a label map read from a label file in the FileStore. init must be called
 * after construction. When the tip file exists, init loads that change set into latest and
 * latestHash and then reads the label file that change set references, so the label read depends
 * on the tip read. Change sets are read by hash as UTF-8 JSON files from the FileStore, and only
 * the latest one is served from memory.
 */
package com.torrotix.vfs;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A Repository represents a historical tree of files
 */
public class Repository implements ServerObject {
    /*
     * Tip File Format
     *
     * This file stores the hash for the last ChangeSet in the format
     * [hash of last change set]
     *
     */
    
    /**
     * The delimiter used to separate the hash from the label name in each
     * label map entry in the Label Metadata File.  Each entry is on its own line.
     */
    private static final String VERSION_HISTORY_ENTRY_SEPARATOR = "=";

    
    /**
     * The character set used to store and retrieve Repository metadata in file
     * storage, including the Tip File and the Label Metadata File.
     */
    private static final Charset metadataCharset = StandardCharsets.UTF_8;

    /** The id of the repository */
    private final UUID id;

    /** The tip file for this repository - managed by each instance */
    private final File tipFile;
    
    /** The file store for this repository */
    private final FileStore fileStore;

    /** The latest change set */
    private final AtomicReference<ChangeSet> latest;

    /** The latest change set hash */
    private final AtomicReference<Hash> latestHash;

    /**
     * The repository's Label Map, mapping label names to change set hashes
     */
    private final Map<String, Hash> labelMap;

    /**
     * Constructor
     */
    Repository(
            UUID id,
            File tipFile,
            FileStore fileStore) {
        // Null arguments are rejected before any field is set.
        Check.nonNull(id, "id");
        Check.nonNull(tipFile, "tip file");
        Check.nonNull(fileStore, "file store");

        this.id = id;
        this.tipFile = tipFile;
        this.fileStore = fileStore;

        // These stay empty until init reads a tip file, so a new repository reports a null latest
        // hash.
        this.latest = new AtomicReference<>();
        this.latestHash = new AtomicReference<>();
        this.labelMap = new HashMap<>();
    }

    /**
     * Initialize the repository
     */
    void init()
    throws IOException {
        // read in the tip file if it exists
        if (tipFile.exists()) {
            // The tip must be read first, because readLabelFile finds the label file through the
            // latest change set.
            readTipFile();
            readLabelFile();
        }
    }

    /**
     * @return the id
     */
    public UUID getId() {
        return id;
    }

    /**
     * @return the latest change set hash
     */
    public Hash getLatestHash() {
        return latestHash.get();
    }

    /**
     * Get an array of all label names.
     * @return an array of all label names, or an empty array if there are none.
     */
    public String[] getLabels() {
        // Returns a snapshot array that is empty, not null, when no labels exist.
        return labelMap.keySet().toArray(new String[0]);
    }
    
    /**
     * Get the ChangeSet corresponding with the provided label name, from
     * the currently loaded in-memory label map.
     * @param labelName
     * @return the ChangeSet corresponding with the provided label name, or null if none.
     * @throws IOException 
     */
    public ChangeSet getChangeSetByLabel(String labelName) throws IOException {
        ChangeSet changeSet = null;
        // Uses only the in-memory map, which is filled by init and not reread here.
        Hash hash = labelMap.get(labelName);
        if (hash != null) {
            changeSet = getChangeSetByHash(hash);
        }
        return changeSet;
    }
    
    /**
     * Get the ChangeSet corresponding with this Repository that has the provided hash,
     * from file storage.
     * @param hash
     * @return a ChangeSet associated with this Repository, or null if the hash is null.
     * @throws IOException if the ChangeSet could not be read
     */
    public ChangeSet getChangeSetByHash(Hash hash) throws IOException {
        ChangeSet changeSet = null;
        if (hash != null) {
            //check to see if the hash is for the latest change set, and if so
            //return that immediately.
            if (hash.equals(latestHash.get())) {
                // Only the latest change set is cached; any other hash is read from storage again,
                // giving a new instance on each call.
                changeSet = latest.get();
            }
            else {
                //read the change set data from file storage.
                changeSet = readChangeSetFromFile(hash);
            }
        }
        return changeSet;
    }

    /**
     * toClientObject() creates and returns a new instance of the
     * corresponding ClientRepository object (which is its DTO representation)
     */
    @Override
    public ClientRepository toClientObject() {
        Hash latestHash = getLatestHash();

        // The latest hash is passed as a string, or null for a repository with no tip.
        return new InternalRepositoryData(getId().toString(),
                (latestHash == null ? null : latestHash.toString()));
    }
    
    
    /**
     * Get the ChangeSet associated with this Repository that has the provided hash,
     * from file storage.
     * @param hash
     * @return a ChangeSet associated with this Repository.
     * @throws FileNotFoundException if there is no change set file for the hash
     * @throws IOException 
     */
    ChangeSet readChangeSetFromFile(Hash hash) throws IOException {
        ChangeSet changeSet = null;
        // The change set file is looked up in the store by its hash. A missing file throws
        // FileNotFoundException rather than returning null, so getChangeSetByHash returns null
        // only for a null hash.
        File changeSetFile = fileStore.getFile(hash);
        if (changeSetFile != null && changeSetFile.exists()) {
            try {
                JSONObject json = new JSONObject(IO.readTextFile(changeSetFile, metadataCharset));
                changeSet = ChangeSet.fromJSON(json, fileStore);
            }
            catch (JSONException e) {
                throw new IOException("Unable to restore ChangeSet from '" 
                        + changeSetFile + "' to JSON: " + e.getMessage());
            }
            // The hash that located the file is set on the change set after it has been parsed.
            changeSet.setHash(hash);
        } else {
            throw new FileNotFoundException("Change Set file not found in file store for hash " + hash);
        }
        return changeSet;
    }

    /**
     * Read in the tip file to find the last change set
     * Make sure the change set exists
     */
    private void readTipFile()
    throws IOException {
        Hash tipHash = Hash.hashForString(
                IO.readTextFile(tipFile, metadataCharset));
        ChangeSet tipChangeSet = getChangeSetByHash(tipHash);

        // latest and latestHash are set only after the tip change set has been read, so a failed
        // read leaves them unchanged.
        if (tipChangeSet == null) {
            throw new IOException("Tip file for repository " + getId()
                    + " contains a reference to a ChangeSet that was not found "
                    + "in file storage: " + tipHash);
        }
        latestHash.set(tipHash);
        latest.set(tipChangeSet);
    }
    
    /**
     * Read the Label Map File from file storage, based on the metadata hash found in
     * the ChangeSet instance corresponding with this Repository's tip file, if present.
     * If not, do nothing.
     */
    private void readLabelFile() throws IOException {
        // Cleared first so that a reread replaces the map instead of merging into it.
        labelMap.clear();
        ChangeSet changeSet = latest.get();
        if (changeSet != null) {
            Hash labelHash = changeSet.getLabelHash();
            if (labelHash != null) {
                Hash hash;
                Path labelFile = fileStore.getFile(labelHash).toPath();
                try (BufferedReader labelFileReader = Files.newBufferedReader(
                        labelFile, metadataCharset)) {
                    String labelEntry = labelFileReader.readLine();
                    while(labelEntry != null) {
                        // Each line is hash=label, split at the first '=', so a label may itself
                        // contain '='. For example "<hash>=release-1" maps "release-1" to that
                        // hash. A line with no '=' makes substring throw, and a repeated label
                        // name keeps the last hash read.
                        int sep = labelEntry.indexOf(VERSION_HISTORY_ENTRY_SEPARATOR);
                        hash = Hash.hashForString(labelEntry.substring(0, sep));
                        String labelName = labelEntry.substring(sep + 1);
                        labelMap.put(labelName, hash);
                        labelEntry = labelFileReader.readLine();
                    }
                }
            }
        }
    }
}
