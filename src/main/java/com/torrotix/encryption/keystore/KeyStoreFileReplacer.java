/*
 * Replaces a keystore file by having a caller-supplied writer fill a temporary file beside it,
 * then moving that file over the target, while keeping a copy of the old content as a backup.
 * replace runs fixed steps in order: checkTarget, createBackupFile, prepareTempFile, write and
 * move. The fields dir, backup and temp carry state between these private steps. The returned path
 * is the backup, or null when the target did not exist.
 */
package com.torrotix.encryption.keystore;

import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.util.UUID;

class KeyStoreFileReplacer {
    private final FilesWrapper files;
    private final Path target;

    private Path dir;
    private Path backup;
    private Path temp;

    KeyStoreFileReplacer(Path target) {
        this(new FilesWrapper(), target);
    }

    KeyStoreFileReplacer(FilesWrapper files, Path target) {
        this.files = files;
        this.files.getClass();
        this.target = target;
        this.target.getClass();
    }

    /**
     * The temp file is deleted in finally: after a successful move it no longer exists, so
     * deletion does nothing, while on failure it removes the partial file and leaves the target as
     * it was.
     */
    Path replace(KeyStoreWriter writer) throws IOException, GeneralSecurityException {
        checkTarget();
        createBackupFile();

        prepareTempFile();

        try {
            writer.write(temp);
            moveTempFile();
        } finally {
            files.deleteIfExists(temp);
        }

        return backup;
    }

    /**
     * Unreadable attributes, as for a missing target, are tolerated here; an existing directory or
     * other non-regular file is rejected before any backup is made.
     */
    private void checkTarget() throws IOException {
        BasicFileAttributes attrs;
        try {
            attrs = files.readAttributes(target, BasicFileAttributes.class);
        } catch (IOException ignore) {
            // let it fail later, when writing the keystore
            return;
        }

        if (!attrs.isRegularFile()) {
            throw createTargetNotFileException();
        }

        getBaseDirectory();
    }

    private void createBackupFile() throws IOException {
        backup = findFreeBackupFile();
        try {
            files.copy(target, backup, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (NoSuchFileException ignore) {
            // target didn't exist - leave backup as 'null' to indicate that
            backup = null;
        }
    }

    private void prepareTempFile() throws IOException {
        Path d = getBaseDirectory();
        String name = getBaseFileName();
        // Placed in the target's own directory with a random UUID suffix, so the later move is a
        // rename within one directory and the name does not collide with existing files.
        temp = d.resolve(name + "." + UUID.randomUUID());
        try {
            // Copying the target first carries its file attributes over to the replacement.
            files.copy(target, temp, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (NoSuchFileException e) {
            files.createFile(temp);
        }
    }

    private void moveTempFile() throws IOException {
        try {
            files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback when the file system cannot move atomically; the target is then overwritten
            // without atomicity.
            files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Tries name.backup, then name.backup.1, name.backup.2 and so on; with keys.jceks and
     * keys.jceks.backup present, it returns keys.jceks.backup.1.
     */
    private Path findFreeBackupFile() throws IOException {
        Path d = getBaseDirectory();
        String name = getBaseFileName();
        Path b = d.resolve(name + ".backup");
        for (int i = 1;; i++) {
            if (!files.exists(b)) {
                return b;
            }

            b = d.resolve(name + ".backup." + i);
        }
    }

    private Path getBaseDirectory() throws IOException {
        // Cached after the first call; a target with no parent, such as the bare relative name
        // keys.jceks, is reported as not a file.
        if (dir == null) {
            dir = target.getParent();
            if (dir == null) {
                throw createTargetNotFileException();
            }
        }

        return dir;
    }

    private String getBaseFileName() {
        return target.getFileName().toString();
    }

    private IOException createTargetNotFileException() {
        return new IOException(String.format(
            "target is not a file: path=[%s]",
            target.toAbsolutePath().normalize()));
    }

    interface KeyStoreWriter {
        void write(Path file) throws IOException, GeneralSecurityException;
    }
}
