package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.javahome.JavaHomeSearcherFactory.PathPattern;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

import org.apache.log4j.Logger;

/**
 * Provide services to search a Java Home within a path.
 */
public class JavaHomeSearcher {
    private static final Logger log
                = Logger.getLogger(JavaHomeSearcher.class);
    private final FilesWrapper filesWrapper;
    
    private final BiPredicate<Path, Path> nameComparison;
    
    private final List<PathPattern> patterns;
    
    private final boolean considerExecutability;
    
    /**
     * Creates an instance.
     */
    JavaHomeSearcher(
            FilesWrapper filesWrapper,
            BiPredicate<Path, Path> nameComparison,
            List<PathPattern> patterns,
            boolean considerExecutability) {
        this.filesWrapper = filesWrapper;
        Objects.requireNonNull(filesWrapper);
        
        this.nameComparison = nameComparison;
        Objects.requireNonNull(nameComparison);
        
        this.patterns = patterns;
        Objects.requireNonNull(patterns);
        
        this.considerExecutability = considerExecutability;
    }

    /**
     * Searches for a Java Home in the Java Package files in {@code path}.
     * @param path The Path to search in. Non-{@code null}.
     * @return The path of Java Home found. Non-{@code null}.
     * @throws IOException if failure has occurred accessing the file system.
     */
    public Optional<Path> search(Path path) throws IOException {
        // search0 signals "not found" with null, so subclasses can override it while this method
        // still returns an Optional.
        return Optional.ofNullable(search0(path));
    }
    
    /**
     * Searches for a Java Home in the Java Package files in {@code path}.
     * @param path The Path to search in. Non-{@code null}.
     * @return The path of Java Home found. <tt>null</tt> if not found.
     * @throws IOException if failure has occurred accessing the file system.
     */
    protected Path search0(Path path) throws IOException {
        // Patterns are tried in list order and the first match wins, so earlier patterns take
        // priority. An empty pattern list always yields null.
        for (PathPattern pattern : getPatterns()) {
            Path p = findJavaExe(path, pattern);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * @return The {@link BiPredicate} to use when comparing path names.
     */
    protected BiPredicate<Path, Path> getNameComparison() {
        return nameComparison;
    }
    
    /**
     * @return Whether to consider the executability of the java exe file.
     */
    protected boolean isConsiderExecutability() {
        return considerExecutability;
    }

    /**
     * @return The {@link PathPattern} instances to use in the search.
     */
    protected List<PathPattern> getPatterns() {
        return this.patterns;
    }

    /**
     * @return The {@link FilesWrapper} to use during the search.
     */
    protected FilesWrapper getFilesWrapper() {
        return this.filesWrapper;
    }

    /**
     * Find a well-formed (maybe valid) path pattern in path.
     * @param path The base path to search in.
     * @param pattern The pattern to match.
     * @return The matching Java home, or {@code null} if none.
     */
    protected Path findJavaExe(Path path, PathPattern pattern) {
        
        // 1. Process the home

        Path homeDir = path;
        // Every home part must be a real directory with the expected name. With an empty part
        // list, homeDir stays the search path itself.
        for (Path part : pattern.getHomeParts()) {
            homeDir = homeDir.resolve(part);
            if (!isDirectoryWithExpectedName(homeDir, part)) {
                return null;
            }
        }
        
        // 2. Process the bin

        Path bin = pattern.getBin();
        Path binDir = homeDir.resolve(bin);
        if (!isDirectoryWithExpectedName(binDir, bin)) {
            return null;
        }
        
        // 3. Process the java executable

        Path exe = pattern.getExe();
        Path exeFile = binDir.resolve(exe);
        if (isJavaExeWithExpectedName(exeFile, exe)) {
            // Returns the Java home directory, not the executable path.
            return homeDir;
        }
        
        return null;
    }

    private boolean isDirectoryWithExpectedName(Path path, Path part) {
        if (!isDirectory(path)) {
            return false;
        }
        
        // The name is read from the real path, so the configured comparison sees the name as
        // stored on disk rather than the spelling resolved here.
        Path name = getRealName(path);
        if (name == null) {
            return false;
        }
        
        return isNameEquals(name, part);
    }

    private boolean isJavaExeWithExpectedName(Path path, Path part) {
        if (!isRegularFile(path)) {
            return false;
        }
        if (!isExecutable(path)) {
            return false;
        }
        
        Path name = getRealName(path);
        if (name == null) {
            return false;
        }
        
        return isNameEquals(name, part);
    }
    
    private Path getRealName(Path path) {
        try {
            return path.toRealPath().getFileName();
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Path.toRealPath failed: path=[%s]", path), e);
            }
            return null;
        }
    }

    /**
     * @param path Non-{@code null}
     * @return Whether {@code path} is a directory.
     */
    protected boolean isDirectory(Path path) {
        // NOFOLLOW_LINKS means a symbolic link to a directory is not a directory, so linked home
        // or bin directories are rejected.
        return getFilesWrapper().isDirectory(path, LinkOption.NOFOLLOW_LINKS);
    }
    
    protected boolean isRegularFile(Path path) {
        // A symbolic link to the executable is not a regular file and is rejected in the same way.
        return getFilesWrapper().isRegularFile(
                path,
                new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
    }
    
    private boolean isExecutable(Path path) {
        // When executability is not considered, any regular file with the expected name passes.
        return !isConsiderExecutability()
                || filesWrapper.isExecutable(path);
    }
    
    
    /**
     * Tests whether two path names are equal to one another, using the
     * configured name comparison.
     * @param path Non-{@code null}
     * @param name Non-{@code null}
     * @return Whether the names are equal.
     */
    protected boolean isNameEquals(Path path, Path name) {
        return getNameComparison().test(path, name);
    }
}
