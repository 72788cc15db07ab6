package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.NotInDirectoryException;
import com.torrotix.air.agent.comm.PathUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Manages the member Java homes stored as child directories of one directory. Names beginning with
 * ".tmp-" are in-progress installs and are never reported as members.
 */
public class JavaHomesDirectory {
    /**
     * Enforced only by addMember; other operations never check it.
     */
    public static final int MAX_MEMBERS = 16;
    private static final Logger log
            = Logger.getLogger(JavaHomesDirectory.class);
    private static final String TMP_DIR_PREFIX = ".tmp-";
    private final PathUtils.Directory directory;
    private final JavaHomeFactory javaHomeFactory;
    
    public JavaHomesDirectory(PathUtils.Directory directory,
            JavaHomeFactory javaHomeFactory) {
        this.directory = directory;
        Objects.requireNonNull(directory);
        
        this.javaHomeFactory = javaHomeFactory;
        Objects.requireNonNull(javaHomeFactory);
    }
    
    /**
     * @return The path to this Java homes directory.
     */
    public Path getLocation() {
        return directory.getPath();
    }
    
    /**
     * Gets the Java home members from the Java home directory.
     * @return A non-{@code null} value: possibly empty.
     * @throws IOException When this instance fails to access the file system.
     */
    public List<JavaHome> getMembers() throws IOException {
        // Closing the stream releases the directory listing.
        try (Stream<PathUtils.Directory> members = getMemberDirectories()) {
            return members
                    .map(PathUtils.Directory::getPath)
                    .map(javaHomeFactory::createForJavaHomesDirectoryMember)
                    .collect(Collectors.toList());
        }
    }
    
    /**
     * Deletes a member Java Home.
     * @param javaHome The JavaHome to be deleted. Must be a member of the
     * Java home directory.
     * @throws IOException When this instance fails to access the file system.
     */
    public void deleteMember(JavaHome javaHome) throws IOException {
        Path location = javaHome.getLocation();
        try {
            directory.deleteChildPath(location);
        } catch (NotInDirectoryException e) {
            // Rethrown as BadJavaHomeException naming both the home and this directory, with the
            // original exception kept as the cause.
            throw new BadJavaHomeException(String.format(
                    "not a member: location={%s} javahomes={%s}",
                    location,
                    getLocation()),
                    e);
        }
    }
    
    /**
     * Add a Java package as member to this java homes directory.
     * @param javaPackage The package to be deployed.
     * @return A non-{@code null} value.
     * @throws IOException When the package installation failed.
     * @throws TooManyJavaPackagesException In case the java homes directory
     * has too many members.
     */
    public JavaHome addMember(JavaPackage javaPackage) throws IOException {
        // Temporary directories are not counted. With 16 existing members this throws before
        // anything is created.
        try (Stream<PathUtils.Directory> members = getMemberDirectories()) {
            if (members.count() >= MAX_MEMBERS) {
                throw new TooManyJavaPackagesException(String.format(
                        "too many java packages: limit=%d", MAX_MEMBERS));
            }
        }
        
        // The package is installed using a ".tmp-" directory inside the Java homes directory,
        // which listings ignore. The temp directory is closed when the try exits, whether install
        // succeeds or throws.
        try (PathUtils.TempDirectory temp
                = directory.createTempDirectory(TMP_DIR_PREFIX)) {
            Path newLocation = javaPackage.install(
                    getLocation(),
                    temp.getPath());
            return javaHomeFactory.createForJavaHomesDirectoryMember(newLocation);
        }
    }
    
    /**
     * Gets the canonical member Java home for {@code javaHome}.
     * @param javaHome A non-{@code null} value.
     * @return The member that corresponds to {@code javaHome}, if any. A
     * non-{@code null} value.
     * @throws IOException When this instance fails to access the file system.
     */
    public Optional<JavaHome> getCanonicalMember(JavaHome javaHome)
            throws IOException {
        Path home = javaHome.getHome();
        try (Stream<PathUtils.Directory> members = getMemberDirectories()) {
            // The first member that contains the home wins. The order is whatever listDirectories
            // yields.
            return members
                    .filter(member -> isSameOrDescendant(member, home))
                    .findFirst()
                    .map(PathUtils.Directory::getPath)
                    .map(javaHomeFactory::createForJavaHomesDirectoryMember);
        } catch (UncheckedIOException e) {
            // isSameOrDescendant wraps IOException so it can pass through the stream lambda. It is
            // unwrapped here so callers see the original IOException.
            throw e.getCause();
        }
    }
    
    /**
     * Gets a member Java home by name.
     * @param name The Java home name to look for.
     * @return The member that corresponds to {@code name}, if any. A
     * non-{@code null} value.
     * @throws IOException When this instance fails to access the file system.
     */
    public Optional<JavaHome> getMemberByName(String name)
            throws IOException {
        return resolveToMemberPath(name)
                .map(javaHomeFactory::createForJavaHomesDirectoryMember);
    }
    
    /**
     * @return A stream of the non-temporary member directories in this
     * Java homes directory. Empty if the directory does not exist.
     * @throws IOException When this instance fails to access the file system.
     */
    private Stream<PathUtils.Directory> getMemberDirectories()
            throws IOException {
        try {
            // A missing directory gives an empty stream rather than an error, so it reports no
            // members and addMember can proceed.
            return directory.listDirectories().filter(this::isNotTemporary);
        } catch (NoSuchFileException e) {
            if (log.isDebugEnabled()) {
                log.debug(
                        "java homes directory not found: path=" + getLocation(),
                        e);
            }
            return Stream.empty();
        }
    }
    
    /**
     * Tests whether {@code path} is the same as or a descendant of a member.
     * @param member The member to be tested.
     * @param path The path to compare.
     * @return Whether {@code path} is the same as or a descendant of
     * {@code member}.
     * @throws UncheckedIOException Whenever this instance fails to access the
     * file system.
     */
    private boolean isSameOrDescendant(
            PathUtils.Directory member,
            Path path) {
        try {
            return member.isSameOrDescendantPath(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Tests whether {@code dir} is not a temporary directory.
     * @param dir A non-{@code null} value.
     * @return Whether it is not a temporary directory.
     */
    private boolean isNotTemporary(PathUtils.Directory dir) {
        return !dir.getName().startsWith(TMP_DIR_PREFIX);
    }
    
    /**
     * Resolves {@code name} to a member Java home path.
     * @param name The Java home name to look for.
     * @return The member path that corresponds to {@code name}, if it is a
     * child of this directory. A non-{@code null} value.
     * @throws IOException When this instance fails to access the file system.
     */
    private Optional<Path> resolveToMemberPath(String name)
            throws IOException {
        // The name is accepted only when isChildPath holds for its resolved path. Like the
        // member listing, ".tmp-" names are filtered here.
        Path javaHomeResolved = directory.resolve(name);
        if (directory.isChildPath(javaHomeResolved)
                && !javaHomeResolved.getFileName().toString()
                        .startsWith(TMP_DIR_PREFIX)) {
            return Optional.of(javaHomeResolved);
        } else {
            return Optional.empty();
        }
    }
}
