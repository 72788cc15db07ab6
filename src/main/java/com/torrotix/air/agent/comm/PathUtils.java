/*
 * Builds Directory objects that hold an absolute, normalized path, with every file access going
 * through an injected FilesWrapper. Directory checks whether another path is the same as it, a
 * child of it or a descendant of it by comparing real paths. Its resolve methods return a path
 * only when it lies strictly below the directory and throw NotInDirectoryException otherwise.
 * TempDirectory is a Directory created with a fresh temporary path and deleted recursively on
 * close. toRealPath resolves the longest existing prefix of a path and appends the missing names,
 * so paths that do not exist yet can still be compared.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class PathUtils {
    private final static Logger log = Logger.getLogger(PathUtils.class);
    
    public final static PathUtils INSTANCE = new PathUtils();

    private final FilesWrapper filesWrapper;

    public PathUtils() {
        this(com.torrotix.commons.util.nio.FilesWrapper.INSTANCE);
    }
    
    /**
     * All file access by this instance and by the Directory objects it creates goes through this
     * wrapper.
     */
    PathUtils(FilesWrapper filesWrapper) {
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }
    
    /**
     * Accepts a path that does not exist yet; NotDirectoryException is thrown only when something
     * exists there that is not a directory.
     */
    public Directory getDirectory(Path path) throws IOException {
        Directory dir = new Directory(path);
        dir.checkIsDirectoryOrDoesNotExist();
        return dir;
    }
    
    public Directory createDirectory(Path path) throws IOException {
        Directory dir = new Directory(path);
        dir.createDirectory();
        return dir;
    }
    
    public TempDirectory createTempDirectory(String prefix, FileAttribute<?> ... attrs) throws IOException {
        return new TempDirectory(prefix, attrs);
    }

    public class Directory {
        private final Path path;

        /**
         * Standardizes the path; the two-argument form uses its int only to pick the overload that
         * stores a path unchanged, as listDirectories does for entries listed from this directory.
         */
        private Directory(Path path) {
            this(0, standardize(path));
        }

        private Directory(int dummy, Path path) {
            this.path = Objects.requireNonNull(path);
        }

        public Path getPath() {
            return path;
        }

        public String getName() {
            return getPath().getFileName().toString();
        }

        @Override
        public String toString() {
            return getPath().toString();
        }

        /**
         * No LinkOption is passed, so a link to a directory counts as existing; unreadable
         * attributes other than access denied count as not existing.
         */
        public boolean exists() throws IOException {
            BasicFileAttributes attrs = getDirectoryAttributes("exists");
            return attrs != null && attrs.isDirectory();
        }

        public TempDirectory createTempDirectory(String prefix, FileAttribute<?> ... attrs) throws IOException {
            createDirectory();
            return new TempDirectory(getPath(), prefix, attrs);
        }

        /**
         * Returns false without looking at path when this directory is missing, and isSameFile's
         * NoSuchFileException for a missing path is also turned into false. The debug message
         * re-checks existence to say which side was missing.
         */
        public boolean isSamePath(Path path) throws IOException {
            Objects.requireNonNull(path);

            if(!exists()) return false;

            Path thisPath = getPath();
            try {
                return filesWrapper.isSameFile(thisPath, path);
            }
            catch(NoSuchFileException e) {
                if(log.isDebugEnabled()) {
                    String message = "isSamePath: returning false: directory does not exist: directory=[%s] path=[%s]";
                    if(exists()) message = "isSamePath: returning false: path does not exist: directory=[%s] path=[%s]";
                    log.debug(String.format(message, thisPath, path), e);
                }
                return false;
            }
        }
        
        public boolean isDescendantPath(Path path) throws IOException {
            return getRelativeDepth(path) >= 1;
        }
        
        /**
         * Returns 0 for this directory itself, the number of levels below it for a descendant, and
         * -1 otherwise, including when this directory is missing. For example, with this=/a/b and
         * path=/a/b/c/d, the parent /a/b/c has 3 names and this has 2, so depth=1+3-2=2; the loop
         * climbs once to /a/b, which matches, so 2 is returned.
         */
        public int getRelativeDepth(Path path) throws IOException {
            Objects.requireNonNull(path);

            Path thisPath = getPath();
            try {
                thisPath = thisPath.toRealPath();
            }
            catch(NoSuchFileException e) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("isDescendantPath: returning false: directory does not exist: directory=[%s] path=[%s]", thisPath, path), e);
                }
                return -1;
            }

            // The outer toRealPath is used so a path that does not exist yet is still resolved
            // through its existing ancestors.
            path = toRealPath(path);

            if(isSamePath(path)) {
                return 0;
            }

            Path parent = path.getParent();
            if(parent == null) {
                return -1;
            }

            int thisPathNameCount = thisPath.getNameCount();
            
            int parentNameCount = parent.getNameCount();
            int depth = 1 + parentNameCount - thisPathNameCount;
            for(; parentNameCount > thisPathNameCount; --parentNameCount) {
                parent = parent.getParent();
            }
            
            // Compares the ancestor at this directory's level, so a path branching off beside or
            // above this directory gives -1.
            if(isSamePath(parent)) {
                return depth;
            }
            else {
                return -1;
            }
        }

        public boolean isSameOrDescendantPath(Path path) throws IOException {
            return isSamePath(path) || isDescendantPath(path);
        }

        /**
         * An absolute argument replaces this directory's path in resolve; normalization collapses
         * .. segments, and the containment check then rejects "../x", the directory itself, or
         * anything outside.
         */
        public Path resolve(String path) throws IOException {
            Objects.requireNonNull(path);

            return checkContainment(standardize(getPath().resolve(path)));
        }

        public Path resolve(Path path) throws IOException {
            Objects.requireNonNull(path);

            return checkContainment(standardize(getPath().resolve(path)));
        }

        public void create() throws IOException {
            createDirectory();
        }

        public void delete() throws IOException {
            deleteFileTree(getPath());
        }

        /**
         * Goes through resolve first, so only paths strictly inside this directory are deleted.
         */
        public void deleteChildPath(Path child) throws IOException {
            deleteFileTree(resolve(child));
        }

        public Stream<Path> list() throws IOException {
            return filesWrapper.list(getPath());
        }
        
        /**
         * With NOFOLLOW_LINKS, links to directories are left out; only real subdirectories are
         * wrapped.
         */
        public Stream<Directory> listDirectories() throws IOException {
            return list()
                    .filter(path -> filesWrapper.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .map(dir -> new Directory(0, dir));
        }
        
        /**
         * True only when the path's real parent is this directory, so grandchildren and the
         * directory itself give false.
         */
        public boolean isChildPath(Path path) throws IOException {
            Path parent = toRealPath(path).getParent();
            return parent != null && isSamePath(parent);
        }
        
        private void checkIsDirectoryOrDoesNotExist() throws IOException {
            BasicFileAttributes attrs = getDirectoryAttributes("checkIsDirectoryOrDoesNotExist");
            if(attrs != null) {
                if(!attrs.isDirectory()) {
                    throw new NotDirectoryException(getPath().toString());
                }
            }
        }
        
        /**
         * AccessDeniedException is rethrown so a permission problem is not mistaken for a missing
         * directory; any other IOException, such as NoSuchFileException, yields null.
         */
        private BasicFileAttributes getDirectoryAttributes(String op) throws IOException {
            Path path = getPath();
            try {
                return filesWrapper.readAttributes(path, BasicFileAttributes.class, new LinkOption[0]);
            }
            catch(AccessDeniedException e) {
                throw e;
            }
            catch(IOException e) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("%s: cannot read attributes: directory=[%s]", op, path), e);
                }
                return null;
            }
        }
        
        /**
         * FileAlreadyExistsException here means a non-directory occupies the path, so it is
         * reported as NotDirectoryException with the original exception as its cause.
         */
        private void createDirectory() throws IOException {
            try {
                filesWrapper.createDirectories(getPath(), new FileAttribute<?>[0]);
            }
            catch(FileAlreadyExistsException e) {
                throw (IOException) new NotDirectoryException(this.path.toString()).initCause(e);
            }
        }

        private Path checkContainment(Path path) throws IOException {
            if(!isDescendantPath(path)) {
                throw new NotInDirectoryException(getPath().toString(), path.toString(), "path not in directory");
            }
            return path;
        }
    }
    
    /**
     * Its path is generated by the FilesWrapper when it is constructed, and close deletes the
     * whole tree, so it suits try-with-resources.
     */
    public class TempDirectory extends Directory implements Closeable {
        private TempDirectory(String prefix, FileAttribute<?> ... attrs) throws IOException {
            super(filesWrapper.createTempDirectory(prefix, attrs));
        }
        
        private TempDirectory(Path dir, String prefix, FileAttribute<?> ... attrs) throws IOException {
            super(filesWrapper.createTempDirectory(dir, prefix, attrs));
        }

        @Override
        public void close() throws IOException {
            delete();
        }
    }
    
    /**
     * Deletes each file as it is visited and each directory after its contents, since a directory
     * must be empty before it can be removed.
     */
    public void deleteFileTree(Path root) throws IOException {
        class DeleteVisitor extends SimpleFileVisitor<Path> {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                filesWrapper.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error while walking a directory's entries is rethrown before any attempt to
                // delete that directory.
                if(exc != null) throw exc; 
                filesWrapper.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // A NoSuchFileException is ignored so entries removed during the walk do not stop
                // it; other failures propagate through the default handler.
                if(exc instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
                else                                   return super.visitFileFailed(file, exc);
            }
        }

        filesWrapper.walkFileTree(root, new DeleteVisitor());
    }
    
    /**
     * For a missing path, the nearest existing ancestor is resolved instead; e.g. if /r/link
     * points to /data and /r/link/new/f does not exist, the result is /data/new/f.
     */
    public Path toRealPath(Path path) throws IOException {
        try {
            return path.toRealPath();
        }
        catch(NoSuchFileException e) {
            path = standardize(path);
            return toRealPath0(path);
        }
    }
        
    /**
     * Recurses upward, retrying each missing level on its parent and appending the file names back
     * on the way out.
     */
    private Path toRealPath0(Path path) throws IOException {
        Path parent = path.getParent();
        parent      = toRealPath1(parent);
        return parent.resolve(path.getFileName());
    }
    
    private Path toRealPath1(Path path) throws IOException {
        try {
            return path.toRealPath();
        }
        catch(NoSuchFileException e) {
            return toRealPath0(path);
        }
    }

    /**
     * Makes the path absolute against the working directory, then removes . and .. segments
     * textually, without following links.
     */
    public Path standardize(Path path) {
        return path.toAbsolutePath().normalize(); 
    }
}
