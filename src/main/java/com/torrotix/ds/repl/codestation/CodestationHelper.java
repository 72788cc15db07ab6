/*
 * Converts a VFS PathEntry into a FileMetadata record that the database-backed file factory
 * creates. getMeta maps the entry type through convertType and renders the content hash with
 * getHashHex. It then turns absent or empty fields into 0 or null and sets each value on the new
 * metadata object.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.Hash;

import java.nio.charset.Charset;
import java.util.Formatter;

/**
 * Helps convert VFS metadata objects to CRE file metadata objects.
 */
public class CodestationHelper {

    /**
     * Helper method to produce a lowercase hex string from a hash.
     */
    public static String getHashHex(Hash h) {
        // Each byte becomes two lowercase hex digits, and for a Byte argument %x adds 256 to
        // negative values, so the bytes {0x0A, -1} give "0aff". toString produces the result
        // before try-with-resources closes the Formatter.
        try (Formatter fmt = new Formatter()) {
            for (byte b : h.getBytes()) {
                fmt.format("%02x", b);
            }
            return fmt.toString();
        }
    }

    private static FileMetadata.Type convertType(FileType t) {
        switch (t) {
        case DIRECTORY:
            return FileMetadata.Type.DIRECTORY;
        case REGULAR:
            return FileMetadata.Type.FILE;
        case SYMLINK:
            return FileMetadata.Type.SYMLINK;
        // Any other FileType value is rejected, so getMeta throws for entries that are not
        // directories, regular files or symlinks.
        default:
            throw new RuntimeException("Unsupported file type: " + t);
        }
    }

    /**
     * Gets the metadata object for this entry (file, directory, or symlink).
     */
    public static FileMetadata getMeta(PathEntry entry) {
        FileMetadata.Type type = convertType(entry.getType());
        String path = FileMetadata.sanitizePath(entry.getPath());
        long length = entry.getLength();
        // A missing last-modified time is stored as 0, not left null.
        long lastModified = 0;
        Long lm = entry.getLastModified();
        if (lm != null) {
            lastModified = lm;
        }
        Hash h = entry.getContentHash();
        String hash = null;
        if (h != null) {
            hash = getHashHex(h);
        }
        String unixUser = null;
        String unixGroup = null;
        Integer unixMode = null;
        UnixPermissions perms = entry.getPermissionView(UnixPermissions.class);
        if (perms != null) {
            unixUser = perms.getUser();
            unixGroup = perms.getGroup();
            unixMode = perms.getMode();
            // An empty user or group name is stored as null, the same as when the entry has no
            // Unix permission view, while the mode is passed through as given.
            if (unixUser != null && unixUser.length() == 0) {
                unixUser = null;
            }
            if (unixGroup != null && unixGroup.length() == 0) {
                unixGroup = null;
            }
        }
        String charset = null;
        Charset ch = entry.getCharset();
        if (ch != null) {
            charset = ch.name();
        }
        // The factory builds the object from type, path and length only; the remaining fields are
        // set afterwards and may be null.
        FileMetadata meta = getFileFactory().createFileMetadata(type, path, length);
        meta.setHash(hash);
        meta.setLastModified(lastModified);
        meta.setUnixUser(unixUser);
        meta.setUnixGroup(unixGroup);
        meta.setUnixMode(unixMode);
        meta.setCharset(charset);
        return meta;
    }

    private static FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
