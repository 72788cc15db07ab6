/*
 * The client form of a server ChangeSet, built by ChangeSet.toClientObject.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

/**
 * Final and package-private, so only this package creates it; it adds no state to ClientChangeSet.
 */
final class InternalChangeSetData extends ClientChangeSet {

    InternalChangeSetData(String repositoryId, String creator, String comment,
            ClientPathEntry[] entries, Hash hash, Hash parentHash, long createdDate) {
        // All seven values go to the parent constructor unchanged and in the same order.
        super(repositoryId, creator, comment, entries, hash, parentHash, createdDate);
    }
}
