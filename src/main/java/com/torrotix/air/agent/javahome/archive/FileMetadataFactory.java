/*
 * Binds a FilesWrapper once, so scanners can turn zip or tar entries into FileMetadata without
 * holding the wrapper themselves. Each create forwards to the matching static FileMetadata.create.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.commons.util.nio.FilesWrapper;

import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

class FileMetadataFactory {

    private final FilesWrapper filesWrapper;


    FileMetadataFactory(FilesWrapper filesWrapper) {
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }


    FileMetadata create(ZipArchiveEntry entry) {
        return FileMetadata.create(entry, filesWrapper);
    }

    FileMetadata create(TarArchiveEntry entry) {
        return FileMetadata.create(entry, filesWrapper);
    }
}
