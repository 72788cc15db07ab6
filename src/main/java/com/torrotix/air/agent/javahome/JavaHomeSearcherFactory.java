/*
 * Builds JavaHomeSearcher instances set up per operating system, where each OS maps to an ordered
 * list of PathPattern layouts, a file-name comparison and a flag for checking executability.
 * createShallow and createDeep use the OS given to the constructor, while the ForOs variants take
 * it per call. All four go through createSupplier, which picks the settings and wraps the chosen
 * constructor. Searchers try the patterns in list order and return the first home that matches, so
 * list order decides which layout wins.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.OS;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;

public class JavaHomeSearcherFactory {
    private static final Path HOME = Paths.get("Home");
    private static final Path CONTENTS = Paths.get("Contents");
    private static final Path JRE = Paths.get("jre");
    private static final Path BIN = Paths.get("bin");
    private static final Path JAVA = Paths.get("java");
    private static final Path JAVA_EXE = Paths.get("java.exe");
    
    public static final List<PathPattern> linuxPatterns;
    static {
        // An empty home-parts list makes the searched path itself the home: for /opt/jdk the
        // patterns check /opt/jdk/bin/java, then /opt/jdk/jre/bin/java.
        List<PathPattern> l = asList(
                new PathPattern(emptyList(), BIN, JAVA),
                new PathPattern(asList(JRE), BIN, JAVA));
        linuxPatterns = unmodifiableList(l);
    }
    
    public static final List<PathPattern> macosPatterns;
    static {
        // Bundle layouts come first, so for /x the search tries /x/Contents/Home/bin/java, then
        // /x/Contents/Home/jre/bin/java, then the Linux layouts, returning /x/Contents/Home on the
        // first match.
        List<PathPattern> l1 = asList(
                new PathPattern(asList(CONTENTS, HOME), BIN, JAVA),
                new PathPattern(asList(CONTENTS, HOME, JRE), BIN, JAVA));
        // Static initializers run in textual order, so this block must stay after the one that
        // sets linuxPatterns.
        List<PathPattern> l2 = linuxPatterns;
        List<PathPattern> l = new ArrayList<>(l1.size() + l2.size());
        l.addAll(l1);
        l.addAll(l2);
        macosPatterns = unmodifiableList(l);
    }
    
    public static final List<PathPattern> windowsPatterns;
    static {
        List<PathPattern> l = asList(
                new PathPattern(emptyList(), BIN, JAVA_EXE),
                new PathPattern(asList(JRE), BIN, JAVA_EXE));
        windowsPatterns = unmodifiableList(l);
    }
    
    /**
     * One layout: the directories from the searched path to the home, then the bin directory, then
     * the executable in it. The searcher returns the home, not the executable.
     */
    static class PathPattern {
        private final List<Path> homeParts;
        private final Path bin;
        private final Path exe;
        PathPattern(List<Path> homeParts, Path bin, Path exe) {
            this.homeParts = homeParts;
            Objects.requireNonNull(homeParts);
            
            this.bin = bin;
            Objects.requireNonNull(bin);
            
            this.exe = exe;
            Objects.requireNonNull(exe);
        }
        
        List<Path> getHomeParts() {
            return homeParts;
        }
        
        Path getBin() {
            return bin;
        }
        
        Path getExe() {
            return exe;
        }
    };

    private final FilesWrapper filesWrapper;
    
    private final Supplier<JavaHomeSearcher> defaultShallowSupplier;
    
    private final Supplier<JavaHomeSearcher> defaultDeepSupplier;
    
    /**
     * Common shape of the JavaHomeSearcher and JavaHomeSearcherDeep constructors, so
     * createSupplier can take either as a method reference.
     */
    private interface JavaHomeSearcherCtor {
        JavaHomeSearcher create(
                FilesWrapper filesWrapper,
                BiPredicate<Path, Path> nameComparison,
                List<PathPattern> patterns,
                boolean considerExecutability);
    }
    
    /**
     * Only the last name element of each path is compared, so /a/b/Bin equals BIN here.
     */
    public static boolean isNameEqualsCI(Path path, Path name) {
        return getFileName(path).equalsIgnoreCase(getFileName(name));
    }
    
    public static boolean isNameEqualsCS(Path path, Path name) {
        return getFileName(path).equals(getFileName(name));
    }
    
    private static String getFileName(Path p) {
        return p.getFileName().toString();
    }
    
    public JavaHomeSearcherFactory(FilesWrapper filesWrapper, OS os) {
        this.filesWrapper = filesWrapper;
        Objects.requireNonNull(filesWrapper);
        
        Objects.requireNonNull(os);
        
        // Each get calls the ForOs method again, so every createShallow or createDeep call builds
        // a new searcher, and an unsupported OS fails there rather than in this constructor.
        defaultShallowSupplier = () -> {
            return createShallowForOs(os);
        };
        
        defaultDeepSupplier = () -> {
            return createDeepForOs(os);
        };
    }

    /**
     * @return The default, shallow, {@link JavaHomeSearcher} for this OS.
     */
    public JavaHomeSearcher createShallow() {
        return defaultShallowSupplier.get();
    }
    
    /**
     * @return The default, deep, {@link JavaHomeSearcher} for this OS.
     */
    public JavaHomeSearcher createDeep() {
        return defaultDeepSupplier.get();
    }

    /**
     * @return The shallow {@link JavaHomeSearcher} for {@code os}.
     */
    public JavaHomeSearcher createShallowForOs(OS os) {
        return createSupplier(JavaHomeSearcher::new, os).get();
    }
    
    /**
     * @return The deep {@link JavaHomeSearcher} for {@code os}.
     */
    public JavaHomeSearcher createDeepForOs(OS os) {
        return createSupplier(JavaHomeSearcherDeep::new, os).get();
    }
    
    /**
     * @param ctor the constructor
     * @param os the OS to create a JavaHomeSearcher for.
     * @return The {@link JavaHomeSearcher} supplier for the provided OS.
     */
    private Supplier<JavaHomeSearcher> createSupplier(JavaHomeSearcherCtor ctor,
            OS os) {
        BiPredicate<Path, Path> nameComparison;
        List<PathPattern> patterns;
        boolean considerExecutability;
        
        // Windows matches names ignoring case and skips the executability check; macOS also
        // ignores case but checks executability; Linux compares case-sensitively and checks
        // executability.
        switch (os) {
            case WINDOWS:
                nameComparison = JavaHomeSearcherFactory::isNameEqualsCI;
                patterns = windowsPatterns;
                considerExecutability = false;
                break;
                
            case MACOS:
                nameComparison = JavaHomeSearcherFactory::isNameEqualsCI;
                patterns = macosPatterns;
                considerExecutability = true;
                break;
                
            case LINUX:
                nameComparison = JavaHomeSearcherFactory::isNameEqualsCS;
                patterns = linuxPatterns;
                considerExecutability = true;
                break;
                
            default:
                throw new UnsupportedFeatureException(
                        "OS is not supported: " + os);
        }
        
        // Each get builds a new searcher from the captured settings; all of them share the same
        // unmodifiable pattern list.
        return () -> {
            return ctor.create(
                    filesWrapper,
                    nameComparison,
                    patterns,
                    considerExecutability);
        };
    }
}
