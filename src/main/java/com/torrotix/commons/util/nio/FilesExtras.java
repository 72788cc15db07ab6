package com.torrotix.commons.util.nio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

/**
 * Extra methods for {@link java.nio.file.Files}.
 */
public class FilesExtras {

    /**
     * The class holds no state, so one shared instance can serve every caller.
     */
    public static final FilesExtras INSTANCE = new FilesExtras();

    /**
     * See {@link Files#newDirectoryStream(Path, DirectoryStream.Filter)}.
     *
     * <p> If the {@code dir} (or part of it) doesn't exist, this will
     * return an empty stream.
     *
     * @param dir The path to the directory
     * @param filter The directory stream filter
     * @return A new and open {@code DirectoryStream} object
     * @throws NotDirectoryException if the file would have been a directory
     *                               but cannot be opened for reading because it is not a directory
     * @throws IOException if an I/O error occurs
     * @throws SecurityException In the case of the default provider, and a security manager is
     *                           installed, the {@link SecurityManager#checkRead(String) checkRead} method is invoked
     *                           to check read access to the directory.
     */
    public DirectoryStream<Path> newDirectoryStreamIfExists(Path dir, DirectoryStream.Filter<? super Path> filter)
            throws IOException {
        // Only NoSuchFileException becomes an empty stream. NotDirectoryException, access errors
        // and other I/O failures still reach the caller.
        try {
            return Files.newDirectoryStream(dir, filter);
        }
        catch (NoSuchFileException e) {
            // The returned stream holds no resources, so closing it or leaving it unclosed makes
            // no difference.
            return emptyDirectoryStream();
        }
    }

    /**
     * See {@link Files#newDirectoryStream(Path, String)}.
     *
     * <p> If the {@code dir} (or part of it) doesn't exist, this will
     * return an empty stream.
     *
     * @param dir The path to the directory
     * @param glob The glob pattern
     * @return A new and open {@code DirectoryStream} object
     * @throws java.util.regex.PatternSyntaxException if the pattern is invalid
     * @throws NotDirectoryException if the file could not otherwise be opened
     *                               because it is not a directory <i>(optional specific exception)</i>
     * @throws IOException if an I/O error occurs
     * @throws SecurityException In the case of the default provider, and a security manager is
     *                           installed, the {@link SecurityManager#checkRead(String) checkRead} method is invoked
     *                           to check read access to the directory.
     */
    public DirectoryStream<Path> newDirectoryStreamIfExists(Path dir, String glob)
            throws IOException {
        try {
            return Files.newDirectoryStream(dir, glob);
        }
        catch (NoSuchFileException e) {
            return emptyDirectoryStream();
        }
    }

    /**
     * See {@link Files#newDirectoryStream(Path)}.
     *
     * <p> If the {@code dir} (or part of it) doesn't exist, this will
     * return an empty stream.
     *
     * @param dir The path to the directory
     * @return A new and open {@code DirectoryStream} object
     * @throws NotDirectoryException if the file could not otherwise be opened
     *                               because it is not a directory <i>(optional specific exception)</i>
     * @throws IOException if an I/O error occurs
     * @throws SecurityException In the case of the default provider, and a security manager is
     *                           installed, the {@link SecurityManager#checkRead(String) checkRead} method is invoked
     *                           to check read access to the directory.
     */
    public DirectoryStream<Path> newDirectoryStreamIfExists(Path dir)
            throws IOException {
        try {
            return Files.newDirectoryStream(dir);
        }
        catch (NoSuchFileException e) {
            return emptyDirectoryStream();
        }
    }

    /**
     * Creates a directory stream that contains no entries.
     * @return an empty directory stream
     */
    public DirectoryStream<Path> emptyDirectoryStream() {
        // Every caller gets the same instance. This works because close does nothing and each
        // iterator call builds a new empty iterator.
        return EmptyDir.INSTANCE;
    }

    /**
     * A directory stream that contains no entries.
     */
    private static class EmptyDir
            implements DirectoryStream<Path> {

        /**
         * Shared singleton. It carries no state that close or iteration could change.
         */
        static final EmptyDir INSTANCE = new EmptyDir();

        @Override
        public void close() {
        }

        @Override
        public Iterator<Path> iterator() {
            // Unlike streams opened by Files, this one may be iterated any number of times, even
            // after close, and always yields nothing.
            return Collections.emptyListIterator();
        }

    }

}
