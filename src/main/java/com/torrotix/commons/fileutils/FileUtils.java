package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.apache.log4j.Logger;

/**
 * File helpers that report failure by result or unchecked exception.
 */
public final class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Makes sure the directory exists, creating it and its parents if needed.
     *
     * @throws UncheckedIOException if it cannot be created or a non-directory is in the way
     */
    public static File assertDirectory(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("directory must not be null");
        }
        if (!dir.isDirectory()) {
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new UncheckedIOException(new IOException("Could not create directory " + dir));
            }
        }
        return dir;
    }

    /**
     * Deletes the file, or the directory with all its content. Symbolic links are deleted, not
     * followed. Failures are logged and deletion goes on with the other entries.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        try {
            Files.deleteIfExists(file.toPath());
        }
        catch (IOException e) {
            log.warn("Could not delete " + file + ": " + e);
        }
        return !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }
}
