/*
 * Materializes archive entries under one destination directory. Each entry name is normalized to
 * the platform separator, stripped of any root and resolved against the destination, and missing
 * parent directories are made on the way. Directory metadata is held back in a sorted set and
 * applied only when end() is called, so end() must run after the last entry. Symlink targets are
 * replaced by a placeholder when they resolve outside the destination. Symlink creation switches
 * itself off for the rest of the run the first time the platform refuses it.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.log4j.Logger;

class Writer {

    private static final Logger log = Logger.getLogger(Writer.class);
    
    /**
     * Relative placeholder target given to any symlink whose real target would resolve outside the
     * destination.
     */
    private static final Path OUTSIDE_DESTINATION = Paths.get("OUTSIDE-DESTINATION");
    
    private static final String TYPE_FILE = "file";
    private static final String TYPE_DIRECTORY = "directory";
    private static final String TYPE_SYMLINK = "symlink";

    private final FilesWrapper filesWrapper;

    private final PathUtils.Directory destination;

    /**
     * When true, a plain FileSystemException from link creation is read as a missing symlink
     * privilege instead of an error.
     */
    private final boolean windows;
    
    private final TreeSet<SavedDirMetadata> dirMetadata;

    /**
     * Starts true and is only ever cleared, by the first unsupported or refused symlink; after
     * that every createSymlink call returns without doing anything.
     */
    private boolean createSymlinks;
    
    Writer(PathUtils.Directory destination, FilesWrapper filesWrapper, boolean windows) {
        this.destination = Objects.requireNonNull(destination);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.windows = windows;

        dirMetadata = new TreeSet<>();
        
        createSymlinks = true;
    }

    public void createFile(
            String name, FileMetadata metadata, InputStream in) throws IOException {
        Path path = createPath(name, TYPE_FILE);
        
        createParents(path);

        writeFileContent(in, path);
        
        // Applied only after the copy has finished, so a failed copy leaves no metadata change;
        // createSymlink passes true here where this passes false.
        metadata.apply(path, false);
    }
    
    /**
     * Protected hook so a subclass can replace how file bytes are written; the default copies the
     * stream through the files wrapper.
     */
    protected void writeFileContent(InputStream in, Path path) 
            throws IOException {
        getFilesWrapper().copy(in, path);
    }

    public void createDirectory(String name, FileMetadata metadata) throws IOException {
        Path path = createDirectoryPath(name);
        // A null path means the entry names the destination itself, which is neither recorded nor
        // created.
        if (path != null) {
            // metadata is applied in end(), deepest directories first
            dirMetadata.add(new SavedDirMetadata(path, metadata));

            mkdirs(path); 
        }
    }

    public void createSymlink(String name, FileMetadata metadata, String target) throws IOException {
        if (!createSymlinks) {
            return;
        }
        Path path = createPath(name, TYPE_SYMLINK);
        // The target is checked and possibly replaced before any parent directory is made, so a
        // bad target fails without side effects.
        Path targetPath = createSymlinkTargetPath(name, path, target);
        
        createParents(path);
        
        try {
            getFilesWrapper().createSymbolicLink(path, targetPath);
        }
        catch (UnsupportedOperationException | FileSystemException  ex) {
            throwFileSystemExceptionExceptForWindowsSymlinkLackOfPrivilege(ex);
            if (log.isDebugEnabled()) log.debug(String.format(
                    "Symlink not created: symlinks not supported: path=[%s] target=[%s]", path, target), ex);
            // No further links are attempted after this, and this link gets no metadata.
            createSymlinks = false;
            return;
        }

        metadata.apply(path, true);
    }

    public void end() {
        for (SavedDirMetadata dm : dirMetadata.descendingSet()) {
            dm.apply();
        }
    }

    protected FilesWrapper getFilesWrapper() {
        return filesWrapper;
    }

    /**
     * Either rethrows or returns, and only a return reaches the caller's code that turns symlinks
     * off.
     */
    private void throwFileSystemExceptionExceptForWindowsSymlinkLackOfPrivilege(
            Exception ex) throws FileSystemException {
        // Compares the exact class, so subclasses such as FileAlreadyExistsException or
        // AccessDeniedException are still rethrown on Windows.
        if (windows && ex.getClass() == FileSystemException.class) {
            log.debug("User does not have privilege to create symlinks on Windows");
            return;
        }
        
        // An UnsupportedOperationException is not a FileSystemException and falls through, so the
        // caller disables symlinks for it on every platform.
        if (ex instanceof FileSystemException) {
            throw (FileSystemException) ex;
        }
    }

    private void mkdirs(Path path) throws IOException {
        getFilesWrapper().createDirectories(path);
    }
    
    private Path createPath(String entryName, String type) throws IOException {
        Objects.requireNonNull(type);
        // Stays null until toRelativePath succeeds, so the error message shows path=[null] when
        // the name itself could not be parsed.
        Path path = null;
        try {
            path = toRelativePath(entryName);
            // Example: the entry /opt/app/bin loses its root, becomes opt/app/bin and is resolved
            // under the destination.
            return destination.resolve(path);
        }
        catch (IOException ex) {
            throw createPathConstructionException(entryName, type, path, ex);
        }
    }

    private Path createDirectoryPath(String entryName) throws IOException {
        Path path = null;
        try {
            path = toRelativePath(entryName);
            if (isSameAsDestination(path)) {
                if (log.isDebugEnabled()) log.debug(String.format(
                        "Skipping extraction of destination directory: entry=[%s]", entryName));
                return null;
            }
            return destination.resolve(path);
        }
        catch (IOException ex) {
            throw createPathConstructionException(entryName, TYPE_DIRECTORY, path, ex);
        }
    }

    private boolean isSameAsDestination(Path path) throws IOException {
        // Resolves against the destination's plain Path rather than through destination.resolve
        // before asking whether both name the same location.
        return destination.isSamePath(destination.getPath().resolve(path));
    }

    private PathConstructionException createPathConstructionException(String entryName, String type,
            Path path, Throwable ex) {
        return new PathConstructionException(String.format(
                "path construction failed: entry=[%s] type=%s path=[%s] dest=[%s]",
                entryName, type, path, destination), ex);
    }

    private Path toRelativePath(String entryName) throws IOException {
        // Separators are unified before parsing so the platform parser sees only one kind, and the
        // root is stripped last.
        return toRelative(toPath(switchPathSeparators(entryName)));
    }

    private Path toPath(String input) throws IOException {
        try {
            return Paths.get(input);
        }
        catch (InvalidPathException ex) {
            // Turns the unchecked InvalidPathException into an IOException, which the callers then
            // wrap in a PathConstructionException.
            throw new IOException("path invalid for this platform", ex);
        }
    }

    private String switchPathSeparators(String entryName) {
        // Example: on a '/' platform a\b/c becomes a/b/c, and on Windows a/b becomes a\b.
        switch(File.separatorChar) {
        case '/':
            return entryName.replace('\\', File.separatorChar);
        case  '\\':
            return entryName.replace('/', File.separatorChar);
        default:
            return entryName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        }
    }

    private Path createSymlinkTargetPath(String entryName, Path linkPath, String target) 
            throws IOException {
        Path targetPath = null;
        try {
            // An absolute target loses its root and so becomes relative to the link's directory:
            // target /usr/lib for link dest/x/l is checked as dest/x/usr/lib.
            targetPath = toRelative(toPath(target));
            // The check uses this resolved location, but the link itself is created with the
            // relative targetPath.
            Path fullTarget = linkPath.getParent().resolve(targetPath);
            
            if (!destination.isDescendantPath(fullTarget)) {
                // Don't want the target path pointing outside of destination
                targetPath = OUTSIDE_DESTINATION;
            }
            
            return targetPath;
        }
        catch (IOException ex) {
            throw new PathConstructionException(String.format(
                    "path construction failed: entry=[%s] link=[%s] target=[%s] dest=[%s]",
                    entryName, linkPath, targetPath, destination), ex);
        }
    }

    /**
     * Converts the given {@code path} to a relative path. If the given {@code path} has a
     * root, its root is removed.
     */
    private Path toRelative(Path path) {
        // On Windows a root such as C:\ is removed as well, so C:\a becomes a.
        Path root = path.getRoot();
        if (root != null) {
            path = root.relativize(path);
        }
        return path;
    }

    private void createParents(Path path) throws IOException {
        // Every file and symlink gets its parent chain created, even when no directory entry came
        // before it in the archive.
        mkdirs(path.getParent());
    }
}
