/*
 * Applies the metadata stored in a ClientPathEntry to a file on disk: last-modified time, Unix
 * mode and ownership, and charset conversion of the file's text. It can also create symlinks. The
 * two flags given at construction decide how much permission data is applied, and the optional
 * charset is the target for conversion. Each apply method works on its own; applyEntryMetadata
 * covers only the timestamp, so callers must call the permission and charset methods themselves.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixCommandUnavailableException;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileMetadataHelper {

    private static final Logger log = Logger.getLogger(FileMetadataHelper.class);

    /**
     * One Unix helper is shared by every instance and is used for the platform check and for
     * chmod, chown, chgrp and symlink creation.
     */
    private static final Unix unix = new Unix();

    /**
     * setPermissions applies full mode and ownership, while setExecuteOnly only adds execute bits;
     * when both are true, setUnixPermissions uses execute-only.
     */
    private final boolean setPermissions;
    private final boolean setExecuteOnly;

    /**
     * Left null by the two-argument constructors, which turns applyCharsetMetadata into a no-op.
     */
    private Charset charset;

    public FileMetadataHelper(boolean setPermissions, boolean setExecuteOnly, Charset charset) {
        this.setPermissions = setPermissions;
        this.setExecuteOnly = setExecuteOnly;
        this.charset = charset;
    }

    public FileMetadataHelper(boolean setPermissions, boolean setExecuteOnly) {
        this.setPermissions = setPermissions;
        this.setExecuteOnly = setExecuteOnly;
    }

    public FileMetadataHelper() {
        this(false, false);
    }

    public void applyEntryMetadata(ClientPathEntry entry, File file) {
        applyEntryLastModified(entry, file);
    }

    public void applyEntryLastModified(ClientPathEntry entry, File file) {
        // A null timestamp means none was recorded, and the file keeps its current time; the
        // boolean result of setLastModified is ignored.
        if (entry.getLastModified() != null) {
            if (log.isTraceEnabled()) {
                log.trace("Setting " + file + " last modified to " + entry.getLastModified());
            }
            file.setLastModified(entry.getLastModified());
        }
        else if (log.isTraceEnabled()) {
            log.trace(file + " does not have a last modified metadata.");
        }
    }

    public void applyEntryPermissions(ClientPathEntry entry, File file) {
        Set<?> permissionViews = entry.getPermissionViews();

        // With both flags false the entry's permissions are not read at all.
        if (setPermissions || setExecuteOnly) {
            // When either flag is set, the entry must return a non-null set, because isEmpty() is
            // called on it directly.
            if (!permissionViews.isEmpty()) {
                for (Object permissionView : permissionViews) {
                    if (permissionView instanceof UnixPermissions) {
                        UnixPermissions unixPermissions = (UnixPermissions) permissionView;
                        if (unix.isUnix()) {
                            try {
                                setUnixPermissions(file, unixPermissions);
                            }
                            catch (UnixCommandUnavailableException e) {
                                // Wrapped in an unchecked exception so the method declares none;
                                // any remaining views are not processed.
                                throw new RuntimeException("Error occurred setting Unix permissions/ownership", e);
                            }
                        }
                        else if (log.isTraceEnabled()) {
                            log.trace("Ignoring Unix permissions/ownership on non-Unix platform for " + file);
                        }
                    }
                    else {
                        log.warn(file + " has unrecognized permissions of type " + permissionView.getClass());
                    }
                }
            }
            else if (log.isTraceEnabled()) {
                log.trace(file + " does not have permission metadata.");
            }
        }
    }

    /**
     * Call mksymlink with the provided path and link. If the platform does not support symlinks, it will throw
     * an UnsupportedOperationException.
     */
    public void createSymlink(File path, String link) throws IOException, UnsupportedOperationException {
        if (unix.isUnix()) {
            unix.mksymlink(path, link);
        }
        else {
            throw new UnsupportedOperationException("Symlink creation not supported on this platform.");
        }
    }

    private void setUnixPermissions(File file, UnixPermissions permissions) throws UnixCommandUnavailableException {
        // A null permission object or a missing file is skipped without a log message.
        if (permissions != null && file.exists()) {
            if (setExecuteOnly) {
                // Only regular files with some execute bit get changed, and bits are only added,
                // never cleared. Example: user-only execute gives ownerOnly true; if group or
                // other execute is set, ownerOnly is false and File.setExecutable grants execute
                // to everybody.
                if (file.isFile()
                        && (permissions.isUserExecutable() || permissions.isGroupExecutable() || permissions.isOtherExecutable())) {
                    boolean ownerOnly = !permissions.isGroupExecutable() && !permissions.isOtherExecutable();
                    file.setExecutable(true, ownerOnly);
                }
            }
            else if (setPermissions) {
                if (log.isTraceEnabled()) {
                    log.trace("Setting Unix permissions/ownership on " + file.getAbsolutePath() + " to " + permissions);
                }

                try {
                    // A failed chmod is only logged, so ownership is still tried afterwards.
                    unix.chmod(file, permissions.getMode());
                }
                catch (UnixCommandUnavailableException e) {
                    // Rethrown here so that a missing command reaches applyEntryPermissions
                    // instead of falling into the IOException branch, which only logs.
                    throw e;
                }
                catch (IOException e) {
                    String message = "Unable to set file mode of " + file + ": " + e.getMessage();
                    log.warn(message);
                    log.trace(message, e);
                }

                try {
                    String user = trimToNull(permissions.getUser());
                    String group = trimToNull(permissions.getGroup());

                    // Blank names count as absent. Both present runs chown user:group, only a user
                    // runs chown, only a group runs chgrp, and neither changes nothing.
                    if (user != null && group != null) {
                        unix.chown(file, user, group);
                    }
                    else if (user != null) {
                        unix.chown(file, user);
                    }
                    else if (group != null) {
                        unix.chgrp(file, group);
                    }
                }
                catch (UnixCommandUnavailableException e) {
                    throw e;
                }
                catch (IOException e) {
                    String message = "Unable to set ownership of " + file + ": " + e.getMessage();
                    log.warn(message);
                    log.trace(message, e);
                }
            }
        }
    }

    /**
     * Example: "  " gives null, and " wheel " gives "wheel".
     */
    private String trimToNull(String str) {
        String result = null;
        if (str != null) {
            str = str.trim();
            if (str.length() != 0) {
                result = str;
            }
        }
        return result;
    }

    public void applyCharsetMetadata(ClientPathEntry entry, File file) {
        File tempFile = null;
        boolean rewriting = false;
        // Converts only when both charsets are known and differ; with the same charset on both
        // sides the file is left as it is.
        if (entry.getCharset() != null && charset != null && !entry.getCharset().equals(charset))  {
            try {
                log.info("Changing Charset of " + file.getName() + " from: " + entry.getCharset().name() + " to: " + charset.name());
                tempFile = File.createTempFile("temp", entry.getCharset().name());
                // The original bytes are copied to a temp file first, so the source can be read in
                // the entry's charset while the original file is overwritten in the target
                // charset.
                IO.copy(file, tempFile);
                Reader reader = IO.reader(tempFile, entry.getCharset());
                rewriting = true;
                IO.copy(reader, file, charset);
            } 
            catch (IOException e) {
                // I/O failures are logged and not propagated to the caller.
                log.error("Failed to change character coding of: " + file.getName(), e);
                if (rewriting) {
                    try {
                        IO.copy(tempFile, file);
                    }
                    catch (IOException restoreError) {
                        log.error("Failed to restore original content of: " + file.getName() + "; original bytes kept in " + tempFile, restoreError);
                        tempFile = null;
                    }
                }
            }
            finally {
                // The temp file is deleted unless it holds the only copy of the original bytes.
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
        }
        else if (log.isTraceEnabled()) {
            log.debug("No Charset conversion necessary source: " + entry.getCharset() + " dest: " + charset);
        }
    }
}
