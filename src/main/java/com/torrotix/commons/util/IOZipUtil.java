package com.torrotix.commons.util;

import com.torrotix.commons.util.archives.ArchiveLimits;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * A utility for interacting with zip streams.
 */
@SuppressWarnings("Duplicates")
class IOZipUtil {

    /** size of buffer used for file I/O */
    private static final int BUFFER_SIZE = 8192;
    private final ArchiveLimits.Builder limitBuilder;

    /**
     * Create an IOZipUtil with default ArchiveLimits
     */
    public IOZipUtil() {
        this(ArchiveLimits.builder());
    }

    /**
     * Create an IOZipUtil with custom ArchiveLimits
     *
     * @param limitBuilder the ArchiveLimits.Builder - cannot be null.
     */
    public IOZipUtil(ArchiveLimits.Builder limitBuilder) {
        this.limitBuilder = Objects.requireNonNull(limitBuilder);
    }

    /**
     * Create a Smart {@link ZipInputStream}.
     *
     * @param in   {@link InputStream} of the zip file
     * @return a {@link ZipInputStream}
     */
    public ZipInputStream createZipInputStream(InputStream in) {
        // build() is called once per stream created.
        return new IOZipInputStream(in, limitBuilder.build());
    }


    /**
     * Extract the contents of the zip file to a given directory
     *
     * @param src  The {@link File} that references the zip
     * @param dst  the destination {@link File} to extract files to
     * @throws IOException if there is a problem during extraction
     */
    public void unzip(File src, File dst) throws IOException {
        Path dstPath = dst.toPath();
        try (ZipFile zip = new ZipFile(src)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Adapts the Enumeration to a supplier that returns null when the entries run out.
            // Each entry stream is closed after use.
            unzipEntries(() -> entries.hasMoreElements() ? entries.nextElement() : null,
                zip::getInputStream,
                this::close, dstPath);
        }
    }


    /**
     * Extract the contents of the zip file to a given directory
     *
     * @param src  the zip {@link InputStream}
     * @param dst  the destination {@link File} to extract files to
     * @throws IOException if there is a problem during extraction
     */
    public void unzip(InputStream src, File dst) throws IOException {
        Path dstPath = dst.toPath();
        // Closing this stream also closes src, including when src is wrapped rather than passed
        // through.
        try (ZipInputStream zin = getZipInputStream(src)) {
            // Every entry reads from zin itself, so after each entry only that entry is closed,
            // not the stream.
            unzipEntries(zin::getNextEntry, e -> zin, i -> zin.closeEntry(), dstPath);
        }
    }

    /**
     * Copy zip archive entries from a generic source to a given directory
     *  @param zipEntries loads next entry of the zipfile
     * @param streams loads InputStream for the given ZipEntry in the zipfile
     * @param afterEntry  fired after each entry is processed, always fired with null if the entry
     *                    was a directory.
     * @param dst  the destination Path to extract files to
     * @throws IOException if there is a problem during extraction
     */
    private void unzipEntries(IOSupplier<ZipEntry> zipEntries, IOFunction<ZipEntry, InputStream> streams,
        IOConsumer<InputStream> afterEntry, Path dst) throws IOException {

        // The destination is created even for an empty archive.
        Files.createDirectories(dst);

        ZipEntry entry;
        // One limits object covers the whole archive, so counts accumulate across entries.
        ArchiveLimits limits = limitBuilder.build();
        while ((entry = zipEntries.get()) != null) {
            String name = limits.startEntry(entry);
            // The path is resolved from the name startEntry returns, not from entry.getName().
            Path file = dst.resolve(name);
            if (entry.isDirectory()) {
                Files.createDirectories(file);
                // Directories pass null; close() tolerates it, and closeEntry ignores its
                // argument.
                afterEntry.accept(null);
            } else {
                InputStream in = streams.apply(entry);
                try {
                    copyZipEntry(limits, in, file);
                } finally {
                    afterEntry.accept(in);
                }
            }
        }
    }

    private void copyZipEntry(ArchiveLimits limits, InputStream in, Path dst) throws IOException{
        // Parents are created because a file entry may come before its directory entry, or without
        // one. An existing file is truncated and overwritten.
        try (OutputStream out = createFileOutputStream(dst)) {
            //copy the data from the zip file entry
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Bytes are counted before they are written.
                limits.countBytes(count);
                out.write(buffer, 0, count);
            }
        }
    }




    /**
     * Get a {@link ZipInputStream} from the given {@link InputStream}.
     * If in is a {@link ZipInputStream}, it will be cast as a {@link ZipInputStream}
     * and returned.
     *
     * @param in   {@link InputStream} of the zip file
     * @return a {@link ZipInputStream}
     */
    private ZipInputStream getZipInputStream(InputStream in) {
        // A stream from createZipInputStream is used as is, so each entry also goes through that
        // stream's own startEntry and countBytes.
        if (in instanceof ZipInputStream) {
            return (ZipInputStream) in;
        } else {
            return new ZipInputStream(in);
        }
    }

    /**
     * Create a FileOutputStream and create the parent directories if they don't exist.
     *
     * @param path the {@link Path} of the file to open
     * @return an {@link OutputStream}
     * @throws IOException if an I/O error occurs
     */
    private OutputStream createFileOutputStream(Path path) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        return Files.newOutputStream(path);
    }

    /**
     * Null friendly close method to safely close support InputStream's that may be null.
     * @param entryStream if not null, the stream to close
     */
    private void close(final InputStream entryStream) {
        // Errors on close are ignored so they never hide the result of the extraction.
        if (entryStream != null) {
            try {
                entryStream.close();
            } catch (IOException e) {
                // dont care
            }
        }
    }

    // Java standard library does not have an IOFunction or IOSupplier.

    /** A {@link Function} variant that allows throwing {@link IOException}. */
    @FunctionalInterface
    interface IOFunction<T, R> {
        R apply(T value) throws IOException;
    }

    /** A {@link Supplier} variant that allows throwing {@link IOException}. */
    @FunctionalInterface
    interface IOSupplier<R> {
        R get() throws IOException;
    }

    /** A {@link Consumer} variant that allows throwing {@link IOException}. */
    @FunctionalInterface
    interface IOConsumer<T> {
        void accept(T value) throws IOException;
    }
}
