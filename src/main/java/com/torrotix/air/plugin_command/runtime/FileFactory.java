/*
 * Routes file operations through one instance. Moving and reading go through IO, creating files,
 * streams and directories goes through java.io and java.nio.file, and POSIX permissions are read
 * or set there as well.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

class FileFactory {
    
    // Thin wrapper around some interactions with the file system.
    
    public void move(File source, File destination) throws IOException {
        IO.move(source, destination);
    }
    
    public String readTextFile(File file) throws IOException {
        return IO.readTextFile(file);
    }

    public File newFile(File parent, String name) {
        return new File(parent, name);
    }

    public FileOutputStream outputStream(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }

    /**
     * Opens in truncate mode, replacing any existing content.
     */
    public FileOutputStream outputStream(File file) throws FileNotFoundException {
        return outputStream(file, false);
    }

    /**
     * Asks the file store holding path, which must exist, whether it supports the named attribute
     * view, such as "posix".
     */
    public boolean supportsFileAttributeView(Path path, String view) throws IOException {
        FileStore fs = Files.getFileStore(path);
        return fs.supportsFileAttributeView(view);
    }

    /**
     * Applies perms at creation only when they are given and the parent's file store supports
     * POSIX; otherwise the directory gets default permissions. Like Files.createDirectory, it
     * fails if path already exists.
     */
    public Path createNewDirectory(Path path, Set<PosixFilePermission> perms) throws IOException {
        if (perms != null && supportsFileAttributeView(path.getParent(), "posix")) {
            return Files.createDirectory(path, PosixFilePermissions.asFileAttribute(perms));
        }
        else {
            return Files.createDirectory(path);
        }
    }

    /**
     * Follows the same permission rule as createNewDirectory, and fails if the file already
     * exists.
     */
    public Path createNewFile(Path path, Set<PosixFilePermission> perms) throws IOException {
        if (perms != null && supportsFileAttributeView(path.getParent(), "posix")) {
            return Files.createFile(path, PosixFilePermissions.asFileAttribute(perms));
        }
        else {
            return Files.createFile(path);
        }
    }

    /**
     * Does no POSIX support check; on file systems without it, Files throws
     * UnsupportedOperationException.
     */
    public Path setPosixFilePermissions(Path path, Set<PosixFilePermission> perms) throws IOException {
        return Files.setPosixFilePermissions(path, perms);
    }

    public Set<PosixFilePermission> getPosixFilePermissions(Path path) throws IOException {
        return Files.getPosixFilePermissions(path);
    }

}
