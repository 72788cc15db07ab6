package com.torrotix.air.agent.javahome.archive;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.archives.ArchiveLimits;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Passes directories, symlinks and regular files to the writer and ignores other entry types.
 * Subclasses only change the decompression layer.
 */
class ScannerTar extends Scanner {

    private final Path source;

    private final FileMetadataFactory fileMetadataFactory;


    ScannerTar(Path source, FileMetadataFactory fileMetadataFactory) {
        this.source = Objects.requireNonNull(source);
        this.fileMetadataFactory = Objects.requireNonNull(fileMetadataFactory);
    }


    @Override
    public void scan(Writer writer) throws IOException {
        // The streams close in reverse order, so closing the tar stream also closes the whole
        // chain down to the file.
        try (
            InputStream sourceIn = Files.newInputStream(source);
            InputStream bufferedIn = new BufferedInputStream(sourceIn);
            InputStream decompressIn = getDecompressionStream(bufferedIn);
            TarArchiveInputStream tar = new TarArchiveInputStream(decompressIn);
        ) {
            // Each scan gets a fresh ArchiveLimits, shared by all entries of this archive.
            ArchiveLimits limits = ArchiveLimits.defaultLimits();
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                String name = getEntryName(entry);
                FileMetadata metadata = fileMetadataFactory.create(entry);
                // Runs for every entry before anything is written for it, including directories
                // and symlinks.
                limits.startEntry(name, entry.getSize(), -1);

                if (entry.isDirectory()) {
                    writer.createDirectory(name, metadata);
                }
                else if (entry.isSymbolicLink()) {
                    writer.createSymlink(name, metadata, entry.getLinkName());
                }
                else if (entry.isFile()) {
                    // the tar stream must stay open for the following entries
                    try (
                        InputStream in = IO.noClose(tar);
                    ) {
                        // getNextTarEntry skips any bytes of this entry the writer left unread, so
                        // the next entry is still read correctly.
                        writer.createFile(name, metadata, limits.countStream(in));
                    }
                }
            }
        }
    }

    /**
     * Provide the archive decompression stream that appropriately wraps
     * the given stream of the archive bytes. The returned stream should
     * return the de-archived and de-compressed bytes when read from.
     *
     * By default, we return the input stream passed in. This base class
     * represents handling of non-compressed tar archives.
     */
    protected InputStream getDecompressionStream(InputStream in)
        throws IOException {
        // no-op for uncompressed tar files
        return in;
    }
}
