/*
 * Installs one Java package file into a destination directory, but only after checking it. The
 * fingerprint is computed once and cached. It drives both the fast checks (known package, OS, CPU,
 * minimum version) and the choice of archive extractor. install runs the fast checks first, then
 * builds the target name from the file name plus its digest and refuses if that target exists. It
 * then extracts into the temporary directory, finds the extracted directory and runs an exec test
 * that writes a cached result file into it. Only then is the directory moved into place, so a
 * failure before the move never creates the target.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.javahome.archive.ArchiveExtractor;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaPackageFingerprint;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.JavaVersion;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.PackageFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;

public class JavaPackage {

    /**
     * Name of the file written inside the extracted directory with the exec test output; it is
     * written before the move, so it travels into the installed directory.
     */
    static final String CACHED_EXEC_TEST_RESULT_FILENAME = ".exec-test-result";


    private static final Logger log = Logger.getLogger(JavaPackage.class);

    /**
     * Built once from every PackageFormat except UNKNOWN, with each extension x turned into "." +
     * x. Order follows the enum order and then each format's list, and removeExtensions stops at
     * the first match, so order matters when one extension is a suffix of another.
     */
    private static final String[] EXTENSIONS =
        Arrays.stream(PackageFormat.values())
            .filter(f -> f != PackageFormat.UNKNOWN)
            .map(PackageFormat::getExtensions)
            .flatMap(Collection::stream)
            .map(x -> "." + x)
            .toArray(String[]::new);

    /**
     * Lowest version fastTestJavaPackage accepts; a package whose version compares equal to it
     * passes.
     */
    static final JavaVersion MIN_JAVA_VERSION = JavaVersion.JAVA11;


    private final Path packageFile;

    private final JavaPackageFingerprinter javaPackageFingerprinter;

    private final ArchiveExtractorFactory archiveExtractorFactory;

    private final FileDigester digester;

    private final FilesWrapper filesWrapper;

    private final JavaHomeExecTester javaHomeExecTester;

    private final JavaHomeFactory javaHomeFactory;

    private final AtomicPathMover atomicPathMover;

    private final OS currentOs;

    private final CPU currentCpu;


    /**
     * Null until the first successful getFingerprint call, then reused so the package file is
     * fingerprinted once per instance.
     */
    private JavaPackageFingerprint fingerprint;


    JavaPackage(
        Path packageFile,
        JavaPackageFingerprinter javaPackageFingerprinter,
        ArchiveExtractorFactory archiveExtractorFactory,
        FileDigester digester,
        FilesWrapper filesWrapper,
        JavaHomeExecTester javaHomeExecTester,
        JavaHomeFactory javaHomeFactory,
        AtomicPathMover atomicPathMover,
        OS currentOs,
        CPU currentCpu
    ) {
        this.packageFile = Objects.requireNonNull(packageFile);
        this.javaPackageFingerprinter = Objects.requireNonNull(javaPackageFingerprinter);
        this.archiveExtractorFactory = Objects.requireNonNull(archiveExtractorFactory);
        this.digester = Objects.requireNonNull(digester);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.javaHomeExecTester = Objects.requireNonNull(javaHomeExecTester);
        this.javaHomeFactory = Objects.requireNonNull(javaHomeFactory);
        this.atomicPathMover = Objects.requireNonNull(atomicPathMover);
        this.currentOs = Objects.requireNonNull(currentOs);
        this.currentCpu = Objects.requireNonNull(currentCpu);
    }


    /**
     * If the fingerprinter throws, the field stays null and the next call tries again.
     */
    public JavaPackageFingerprint getFingerprint() throws IOException {
        if (fingerprint == null) {
            fingerprint = javaPackageFingerprinter.fingerprint(packageFile);
        }

        return fingerprint;
    }

    /**
     * Returns destination/<package name>. Throws PackageAlreadyInstalledException when that path
     * already exists, before anything is extracted.
     */
    public Path install(
        Path destination,
        Path temporaryDirectory
    )
        throws PackageAlreadyInstalledException, IOException {
        Objects.requireNonNull(destination);
        Objects.requireNonNull(temporaryDirectory);

        if (log.isDebugEnabled()) {
            log.debug(
                String.format(
                    "Beginning install: pkg=[%s] target=[%s] temp=[%s]",
                    packageFile.toAbsolutePath().normalize(),
                    destination.toAbsolutePath().normalize(),
                    temporaryDirectory.toAbsolutePath().normalize()
                )
            );
        }

        // Runs before any disk writes, so a package for another platform, or one that is too old
        // or unrecognized, is rejected without extracting it.
        fastTestJavaPackage();

        ArchiveExtractor extractor = createExtractor();

        // The name carries the file's digest, so two different files with the same name get
        // separate directories, while identical contents map to the same directory and trip the
        // exists check below.
        Path javaDir = destination.resolve(getPackageName());
        if (log.isDebugEnabled()) {
            log.debug("Planned move destination: "
                + javaDir.toAbsolutePath().normalize());
        }

        // NOFOLLOW_LINKS makes a symlink at the target count as existing, even when it points
        // nowhere.
        if (filesWrapper.exists(javaDir, LinkOption.NOFOLLOW_LINKS)) {
            throw new PackageAlreadyInstalledException(
                "package already installed: name=" + javaDir.getFileName());
        }

        extractor.extract(packageFile, temporaryDirectory);
        Path directory = findExtractedDirectory(temporaryDirectory);
        if (log.isDebugEnabled()) {
            log.debug("Planned move\u00a0source: "
                + directory.toAbsolutePath().normalize());
        }

        // The exec test runs on the extracted copy, so a package whose java cannot run never
        // appears under destination.
        execTestJavaPackage(directory);

        // Moving last keeps the target from ever holding a half-extracted or untested directory.
        atomicPathMover.move(directory, javaDir);

        if (log.isDebugEnabled()) {
            log.debug(
                String.format(
                    "Completed install: src=[%s] dst=[%s]",
                    directory.toAbsolutePath().normalize(),
                    javaDir.toAbsolutePath().normalize()
                )
            );
        }

        return javaDir;
    }

    private void execTestJavaPackage(Path location) throws IOException {
        // Wraps the extracted directory as a JavaHome and tests its home path. On success the
        // output is stored as UTF-8 in the cache file inside location. On failure the tester's
        // failure text becomes a BadJavaPackageException.
        JavaHome javaHome = javaHomeFactory.createForJavaHomesDirectoryMember(location);
        JavaHomeExecTestResult result = javaHomeExecTester.test(javaHome.getHome());

        if (result.isValid()) {
            // if the test works, also cache the result for later
            Path file = location.resolve(CACHED_EXEC_TEST_RESULT_FILENAME);
            filesWrapper.write(file,
                result.getOutput().getBytes(StandardCharsets.UTF_8));
        }
        else {
            throw new BadJavaPackageException(result.getFailure());
        }
    }

    /**
     * The checks run in order (known, OS, CPU, minimum version), and the first mismatch throws.
     * For an unknown fingerprint the full detail is logged only at debug level.
     */
    private void fastTestJavaPackage() throws IOException {
        JavaPackageFingerprint fingerprint = getFingerprint();

        if (!fingerprint.isKnown()) {
            if (log.isDebugEnabled()) {
                log.debug("unrecognized java package detail:\n"
                    + fingerprint.getDetail());
            }

            throw new BadJavaPackageException(
                "unrecognized java package: fingerprint=" + fingerprint);
        }

        OS packageOs = fingerprint.getOs();
        if (packageOs != currentOs) {
            throw new BadJavaPackageException(
                String.format(
                    "java package not for current OS: current=%s pkg=%s",
                    currentOs,
                    packageOs
                )
            );
        }

        CPU packageCpu = fingerprint.getCpu();
        if (packageCpu != currentCpu) {
            throw new BadJavaPackageException(
                String.format(
                    "java package not for current CPU: current=%s pkg=%s",
                    currentCpu,
                    packageCpu
                )
            );
        }

        JavaVersion packageVersion = fingerprint.getVersion();
        if (packageVersion.compareTo(MIN_JAVA_VERSION) < 0) {
            throw new BadJavaPackageException(
                String.format(
                    "java package too old: min=%s pkg=%s",
                    MIN_JAVA_VERSION,
                    packageVersion
                )
            );
        }
    }

    private ArchiveExtractor createExtractor() throws IOException {
        // ArchiveExtractorFactory throws a RuntimeException for UNKNOWN or an unhandled format.
        return archiveExtractorFactory.create(getFingerprint().getPackageFormat());
    }

    private Path findExtractedDirectory(Path tempDir) throws IOException {
        return new ExtractionDirectorySearcher(filesWrapper).search(tempDir);
    }

    /**
     * Example with digest D: a file named jdk-D plus a known extension stays jdk-D, because it
     * already ends with "-D"; a file named jdk plus a known extension becomes jdk-D.
     */
    private String getPackageName() throws IOException {
        String name = packageFile.getFileName().toString();
        name = removeExtensions(name);
        String hash = "-" + digester.digest(packageFile);
        if (!name.endsWith(hash)) {
            // if the package name does not already contain its hash value,
            // add the hash to it
            name += hash;
        }

        return name;
    }

    private String removeExtensions(String s) {
        // Matching uses the lowercased copy, but cutting uses the original, so the extension
        // matches regardless of case and the name keeps its casing.
        String lower = s.toLowerCase(Locale.US);

        // strip the first known package extension that matches
        for (String ext : EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return s.substring(0, s.length() - ext.length());
            }
        }

        return s;
    }
}
