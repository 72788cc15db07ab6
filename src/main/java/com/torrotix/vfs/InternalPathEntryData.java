/*
 * The client form of a server PathEntry, built by PathEntry.toClientObject.
 */
package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientPathEntryBuilder;
import com.torrotix.vfs.common.Hash;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

/**
 * Final and package-private, with no fields of its own; all state is held by ClientPathEntry.
 */
final class InternalPathEntryData extends ClientPathEntry {

    InternalPathEntryData(String path, FileType type, Charset charset, Hash contentHash, long length,
            Long lastModified, String linkPath, Set<?> permissionViews, List<Hash> additionalHashes,
            int version) {
        // Each argument is copied into a new ClientPathEntryBuilder, which is handed to the parent
        // constructor. contentHash is set through the builder's hash method and permissionViews
        // through its permissionsViews method. lastModified is a Long and may be null.
        super(new ClientPathEntryBuilder().path(path).type(type).charset(charset).hash(contentHash)
                .length(length).lastModified(lastModified).linkPath(linkPath)
                .permissionsViews(permissionViews).additionalHashes(additionalHashes).version(version));
    }
}
