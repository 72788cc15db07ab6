/*
 * Builds JavaHome records from filesystem locations and compares two records to decide whether
 * they denote the same installation. A creation request normalizes the location and names it after
 * its last path element. It then runs a shallow or deep searcher to find the actual home beneath
 * the location and asks the fast tester for validity, vendor and version. The active JVM's record
 * skips searching and testing and takes its details from ActiveJavaInfoHelper. Comparison checks
 * both directions, using the left record's location as a directory and the right record's home as
 * the candidate path, and a pluggable rule decides the match.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.ActiveJavaInfoHelper;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JavaHomeFactory {
    private static final Logger log =
            Logger.getLogger(JavaHomeFactory.class);

    /**
     * Names used when a location is a filesystem root, which has no last path element to name it
     * by.
     */
    private static final String FSROOT = "_fsroot";
    private static final String FSROOT_ = "_fsroot_";

    /**
     * Any character other than hyphen, underscore, dot, ASCII digit or ASCII letter counts as
     * unsafe; the three patterns strip unsafe runs at either end and collapse inner runs.
     */
    private static final String UNSAFE_CHARS = "[^-_.0-9a-zA-Z]";
    private static final Pattern UNSAFE_CHARS_PREFIX =
            Pattern.compile("^" + UNSAFE_CHARS + "+");
    private static final Pattern UNSAFE_CHARS_SUFFIX =
            Pattern.compile(UNSAFE_CHARS + "+$");
    private static final Pattern UNSAFE_CHARS_INSIDE =
            Pattern.compile(UNSAFE_CHARS + "+");

    private final JavaHomeFastTester javaHomeFastTester;
    private final JavaHomeSearcherFactory javaHomeSearchFactory;
    private final ActiveJavaInfoHelper activeJavaInfoHelper;
    private final PathUtils pathUtils;
    private final FilesWrapper filesWrapper;

    public JavaHomeFactory(
            JavaHomeFastTester javaHomeFastTester,
            JavaHomeSearcherFactory javaHomeSearchFactory,
            ActiveJavaInfoHelper activeJavaInfoHelper,
            PathUtils pathUtils,
            FilesWrapper filesWrapper) {
        this.javaHomeFastTester = Objects.requireNonNull(javaHomeFastTester);
        this.javaHomeSearchFactory = Objects.requireNonNull(javaHomeSearchFactory);
        this.activeJavaInfoHelper = Objects.requireNonNull(activeJavaInfoHelper);
        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }

    /**
     * Used for arbitrary paths, such as an absolute path given as the configured java home.
     */
    public JavaHome createWithShallowSearch(Path location) {
        return create(location, this::getJavaHomeShallow);
    }

    /**
     * Members of the java homes directory get the deep searcher, which may look further below the
     * location to find the home.
     */
    public JavaHome createForJavaHomesDirectoryMember(Path location) {
        return create(location, this::getJavaHomeDeep);
    }

    /**
     * The active JVM is treated as usable without testing, and its location doubles as its home;
     * Optional.of requires the helper's vendor and version to be non-null.
     */
    public JavaHome createActive() {
        Path location = activeJavaInfoHelper.getHome();
        String name = getName(location);
        Path home = location;
        return new JavaHome(
                name,
                location,
                home,
                Optional.of(activeJavaInfoHelper.getVendor()),
                Optional.of(activeJavaInfoHelper.getVersion()),
                true);
    }

    /**
     * Looser match: the right home may sit up to three levels below the left location.
     */
    public boolean isSameUsingTreeSeparationHeuristic(JavaHome left, JavaHome right) throws IOException {
        return isSame(this::isSameOrDescendantTreeSeparation, left, right);
    }

    /**
     * Match whenever the right home is the left location itself or anywhere beneath it, at any
     * depth.
     */
    public boolean isSameUsingTreeOverlapHeuristic(JavaHome left, JavaHome right) throws IOException {
        return isSame(this::isSameOrDescendantTreeOverlap, left, right);
    }

    // NB: Takes name and paths from canonical, vendor, version and usability from active.
    public JavaHome merge(JavaHome canonical, JavaHome active) {
        return new JavaHome(
                canonical.getName(),
                canonical.getLocation(),
                canonical.getHome(),
                active.getVendor(),
                active.getVersion(),
                active.isUsable());
    }

    /**
     * Normalizing first makes a path such as /a/b/.. yield "a" rather than "..", and turns a path
     * such as /a/.. into the root, whose getFileName is null.
     */
    private String getName(Path location) {
        location = location.toAbsolutePath().normalize();
        Path name = location.getFileName();
        if (name != null) {
            return name.toString();
        } else {
            return generateFSRootName(location.toString());
        }
    }

    /**
     * Example: "/" loses its only character as an unsafe prefix, leaving "", so the result is
     * "_fsroot"; "C:\" keeps "C" after the unsafe suffix ":\" is stripped, giving "_fsroot_C".
     */
    private String generateFSRootName(String fsRootPath) {
        String s = fsRootPath;
        s = UNSAFE_CHARS_PREFIX.matcher(s).replaceFirst("");
        s = UNSAFE_CHARS_SUFFIX.matcher(s).replaceFirst("");
        s = UNSAFE_CHARS_INSIDE.matcher(s).replaceAll("_");
        if (s.isEmpty()) {
            return FSROOT;
        } else {
            return FSROOT_ + s;
        }
    }

    /**
     * The name comes from the requested location, not from the home the searcher finds, so the
     * name stays stable even if the home lies deeper.
     */
    private JavaHome create(Path location, Function<Path, Path> locationSearcher) {
        location = location.toAbsolutePath().normalize();
        String name = getName(location);
        // The searcher never yields null: it falls back to the location itself, so the tester
        // always has a path to judge.
        Path home = locationSearcher.apply(location);
        JavaHomeTestResult result = javaHomeFastTester.test(home);
        return new JavaHome(
                name,
                location,
                home,
                result.getVendor(),
                result.getVersion(),
                result.isValid());
    }

    private Path getJavaHomeShallow(Path location) {
        return getJavaHome(location, javaHomeSearchFactory.createShallow());
    }

    private Path getJavaHomeDeep(Path location) {
        return getJavaHome(location, javaHomeSearchFactory.createDeep());
    }

    /**
     * Both an empty search result and an IOException fall back to the location, so a failed search
     * is only logged at debug level and the tester then reports whether the location is a valid
     * home.
     */
    private Path getJavaHome(Path location, JavaHomeSearcher searcher) {
        try {
            Optional<Path> result = searcher.search(location);
            if (log.isDebugEnabled() && !result.isPresent()) {
                log.debug(String.format(
                        "Java home search found nothing: location=[%s]",
                        location));
            }
            return result.orElse(location);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Java home search failed: location=[%s]", location), e);
            }
            return location;
        }
    }

    @FunctionalInterface
    private interface IsSameOrDescendantComparison {
        boolean compare(PathUtils.Directory directory, Path path) throws IOException;
    }

    private boolean isSame(
            IsSameOrDescendantComparison cmp,
            JavaHome left, JavaHome right)
            throws IOException {
        // Precedence makes this "identical references, or both non-null and either contains the
        // other"; two nulls are equal, while one null and one non-null are not.
        return left == right || left != null && right != null
                && (isSameOrDescendant(cmp, left, right) || isSameOrDescendant(cmp, right, left));
    }

    private boolean isSameOrDescendant(
            IsSameOrDescendantComparison cmp,
            JavaHome left,
            JavaHome right)
            throws IOException {
        try {
            // getDirectory throwing NotDirectoryException is caught below and treated as no match;
            // other IOExceptions propagate to the caller.
            PathUtils.Directory dir = pathUtils.getDirectory(left.getLocation());
            Path rightHome = right.getHome();
            // The directory check runs only after the rule matches, so a right home that is absent
            // or a regular file never counts as the same installation.
            return cmp.compare(dir, rightHome)
                    && filesWrapper.isDirectory(rightHome); // might not exist
        } catch (NotDirectoryException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "isSameOrDescendant: returning false: path is not a directory:"
                        + " left=[%s] right=[%s]",
                        left.getLocation(), right.getLocation()), e);
            }
            return false;
        }
    }

    private boolean isSameOrDescendantTreeSeparation(PathUtils.Directory left, Path right) throws IOException {
        int depth = left.getRelativeDepth(right);
        // Only depths 0 through 3 are accepted, and any negative depth is rejected; for example, a
        // right home at left/jdk/Contents/Home has depth 3 and matches, one level deeper does not.
        return depth >= 0 && depth <= 3;
    }

    private boolean isSameOrDescendantTreeOverlap(PathUtils.Directory left, Path right) throws IOException {
        return left.isSameOrDescendantPath(right);
    }
}
