/*
 * The client form of a server Repository, built by Repository.toClientObject.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientRepository;

final class InternalRepositoryData extends ClientRepository {

    InternalRepositoryData(String id, String latestHash) {
        super(id, latestHash);
    }
}
