/*
 * The client-side (transfer) form of a repository: its id and the hash of its latest change set.
 */
package com.torrotix.vfs.common;

public class ClientRepository {

    private final String id;
    private final String latestHash;

    /**
     * @param latestHash the latest change set's hash as text, or null for an empty repository
     */
    public ClientRepository(String id, String latestHash) {
        this.id = id;
        this.latestHash = latestHash;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the latest change set's hash as text, or null for an empty repository
     */
    public String getLatestHash() {
        return latestHash;
    }

    @Override
    public String toString() {
        return "ClientRepository[" + id + " " + latestHash + "]";
    }
}
