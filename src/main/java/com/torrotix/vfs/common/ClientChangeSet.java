/*
 * The client-side (transfer) form of a repository change set: repository id, author, comment,
 * creation time, its own and its parent's hash, and its path entries.
 */
package com.torrotix.vfs.common;

public class ClientChangeSet {

    private final String repositoryId;
    private final String creator;
    private final String comment;
    private final ClientPathEntry[] entries;
    private final Hash hash;
    private final Hash parentHash;
    private final long createdDate;

    public ClientChangeSet(String repositoryId, String creator, String comment,
            ClientPathEntry[] entries, Hash hash, Hash parentHash, long createdDate) {
        this.repositoryId = repositoryId;
        this.creator = creator;
        this.comment = comment;
        this.entries = (entries == null) ? new ClientPathEntry[0] : entries.clone();
        this.hash = hash;
        this.parentHash = parentHash;
        this.createdDate = createdDate;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getCreator() {
        return creator;
    }

    public String getComment() {
        return comment;
    }

    /**
     * @return a copy of the entries
     */
    public ClientPathEntry[] getEntries() {
        return entries.clone();
    }

    /**
     * @return the entry for the path, or null
     */
    public ClientPathEntry getEntry(String path) {
        for (ClientPathEntry entry : entries) {
            if (entry.getPath().equals(path)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * @return the hash of this change set, or null while it has none
     */
    public Hash getHash() {
        return hash;
    }

    /**
     * @return the parent change set's hash, or null for the first change set
     */
    public Hash getParentHash() {
        return parentHash;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    @Override
    public String toString() {
        return "ClientChangeSet[" + repositoryId + " " + hash + ", " + entries.length + " entries]";
    }
}
