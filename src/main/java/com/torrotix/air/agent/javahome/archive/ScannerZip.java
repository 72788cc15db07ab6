/*
 * Walks a ZIP file's entries and replays each one on a Writer as a directory, symlink or regular
 * file. For every entry it builds metadata through the factory and registers the entry with one
 * ArchiveLimits instance shared by the whole scan. File and link contents reach the writer only
 * through that instance's counting stream. The archive stays open for the whole loop, and each
 * entry's stream is read and closed before the next entry is taken.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.commons.util.archives.ArchiveLimits;
import com.torrotix.commons.util.archives.UnsafeArchiveException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Objects;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.log4j.Logger;

class ScannerZip extends Scanner {

    private static final Logger log = Logger
            .getLogger(ScannerZip.class);    
    
    private final Path source;
    private final FileMetadataFactory fileMetadataFactory;
    
    ScannerZip(Path source, FileMetadataFactory fileMetadataFactory) {
        this.source = Objects.requireNonNull(source);
        this.fileMetadataFactory = Objects.requireNonNull(fileMetadataFactory);
    }
    
    @Override
    public void scan(Writer writer) throws IOException {
        try (ZipFile zip = new ZipFile(source.toFile())) {
            ArchiveLimits limits = ArchiveLimits.defaultLimits();
            // Entries come sorted by where their data lies in the file rather than in central
            // directory order, so the writer sees them as the archive laid them out.
            Enumeration<ZipArchiveEntry> entries = zip.getEntriesInPhysicalOrder();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                
                String name = getEntryName(entry);
                FileMetadata metadata = fileMetadataFactory.create(entry);

                // Registered before any content stream is opened, so the limits know the entry
                // before its bytes are counted.
                limits.startEntry(entry);

                if (entry.isDirectory()) {
                    writer.createDirectory(name, metadata);
                }
                else if (entry.isUnixSymlink()) {
                    // the entry content is the symlink target
                    try (InputStream in = zip.getInputStream(entry)) {
                        // The symlink target is read into memory through the limits counter.
                        writer.createSymlink(name, metadata, readSymlink(limits.countStream(in)));
                    }
                }
                else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // The writer consumes the stream while it is open, and the try block
                        // closes it afterwards whether or not the copy succeeded.
                        writer.createFile(name, metadata, limits.countStream(in)); 
                    }
                }
            }
        }
    }

    /**
     * Decodes the whole stream as UTF-8. A read error does not stop the scan: the link is still
     * created, with the literal target "BROKEN". A broken archive limit stops it.
     */
    private String readSymlink(InputStream in) throws UnsafeArchiveException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[512];
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Reads in 512-char chunks until end of stream, so an empty entry yields an empty
                // target string.
                for (int n; (n = reader.read(buf)) != -1; ) {
                    sb.append(buf, 0, n);
                }
            }
            return sb.toString();
        }
        catch (UnsafeArchiveException e) {
            // Rethrown ahead of the IOException handler so that a limit violation ends the scan
            // instead of becoming a BROKEN target.
            throw e;
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reading symlink", e);
            }
            return "BROKEN";
        }
    }
}
