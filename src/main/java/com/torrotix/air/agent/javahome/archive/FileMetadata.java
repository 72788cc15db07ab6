package com.torrotix.air.agent.javahome.archive;

import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.log4j.Logger;

/**
 * Permission bits and modification time read from an archive entry and applied to the extracted
 * path. Failures while applying are logged at debug level and do not stop extraction.
 */
class FileMetadata {

    private static final Logger log = Logger.getLogger(FileMetadata.class);

    /**
     * Mode of an entry that recorded no permissions; apply then keeps the default permissions.
     */
    private static final int NO_MODE = -1;

    /**
     * <code>ZipArchiveEntry.getUnixMode()</code> does not actually
     * return a Unix mode, it can in fact return values very outside
     * what POSIX mode values are allowed to be.
     */
    static FileMetadata create(ZipArchiveEntry entry, FilesWrapper filesWrapper) {
        int unixMode = entry.getUnixMode();
        // A zip made without Unix attributes gives 0: no permissions were recorded.
        if (unixMode == 0) {
            unixMode = NO_MODE;
        }
        FileTime lastModified = entry.getLastModifiedTime();
        // Fall back to getTime(). A value of -1 means no time was recorded, which leaves
        // lastModified null, so apply sets no modification time.
        if (lastModified == null) {
            long time = entry.getTime();
            if (time != -1) {
                lastModified = FileTime.fromMillis(time);
            }
        }

        return new FileMetadata(unixMode, lastModified, filesWrapper);
    }

    static FileMetadata create(TarArchiveEntry entry, FilesWrapper filesWrapper) {
        int mode = entry.getMode();
        FileTime lastModified =
            FileTime.fromMillis(entry.getLastModifiedDate().getTime());

        return new FileMetadata(mode, lastModified, filesWrapper);
    }


    private final FilesWrapper filesWrapper;

    private final int mode;

    private final FileTime lastModified;


    /**
     * Constructs a new instance of {@link FileMetadata}.
     *
     * @param mode Posix file mode, as returned by supported file
     * archive formats. <em>Very</em> few mode values will translate to
     * actual <code>PosixFilePermission</code> values. No Windows mode
     * values will translate to <code>PosixFilePermission</code>
     * values. Mode values such as these should still be accepted for
     * future use.
     *
     * @param lastModified Last modification time to be applied to
     * files being written on disk.
     *
     * @param filesWrapper I/O implementation to use for accessing
     * the file system.
     */
    FileMetadata(int mode, FileTime lastModified, FilesWrapper filesWrapper) {
        this.mode = mode;
        this.lastModified = lastModified;
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }

    /**
     * NOFOLLOW_LINKS targets a symlink itself, never its target. Symlinks get no permission
     * change, only a timestamp where the view allows it.
     */
    public void apply(Path path, boolean symlink) {
        PosixFileAttributeView posixView =
            filesWrapper.getFileAttributeView(
                path,
                PosixFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS
            );

        BasicFileAttributeView basicView;
        // A POSIX view is also a basic view, so it is reused here. On file systems without POSIX
        // attributes, such as Windows, it is null and the basic view is fetched instead.
        if (posixView != null) {
            basicView = posixView;
        }
        else {
            basicView = filesWrapper.getFileAttributeView(
                path,
                BasicFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS
            );
        }

        if (!symlink && posixView != null && mode != NO_MODE) {
            // these failing isn't a big deal, so don't kill the extraction if one does
            try {
                posixView.setPermissions(getPermissions());
            }
            catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format("Unable to set file permissions: path=[%s]", path),
                        e
                    );
                }
            }
        }

        if (basicView != null) {
            try {
                // Only the modification time is set. The null values leave the access and creation
                // times unchanged.
                basicView.setTimes(lastModified, null, null);
            }
            catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format("Unable to set file timestamp: path=[%s]", path),
                        e
                    );
                }
            }
        }
    }

    /**
     * Keeps only the nine low permission bits; setuid, setgid, sticky and file-type bits are
     * dropped. For example, 0100755 gives owner rwx, group r-x and others r-x. A mode of 0 gives
     * an empty set.
     */
    Set<PosixFilePermission> getPermissions() {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);

        // These literals are octal: 0400 is 256 and 0001 is 1.
        if ((mode & (0400)) != 0) {
            perms.add(PosixFilePermission.OWNER_READ);
        }
        if ((mode & (0200)) != 0) {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }
        if ((mode & (0100)) != 0) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }
        if ((mode & (0040)) != 0) {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((mode & (0020)) != 0) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }
        if ((mode & (0010)) != 0) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }
        if ((mode & (0004)) != 0) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((mode & (0002)) != 0) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }
        if ((mode & (0001)) != 0) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        return perms;
    }
}
