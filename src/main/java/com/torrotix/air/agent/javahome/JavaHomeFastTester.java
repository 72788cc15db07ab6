/*
 * Checks a candidate java home without running Java and returns a JavaHomeTestResult. The checks
 * run in a fixed order: home is a directory, bin/<exe> is a regular file, the binary is executable
 * where an execute bit exists, and its fingerprinted OS and CPU match the current ones. The first
 * failure becomes the result's message. If every check passes, a cached exec test result file
 * found in the home or an ancestor replaces the plain pass. Otherwise the plain pass is returned
 * with no vendor or version.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.ExeFingerprint;
import com.torrotix.jpackfp.ExeFingerprinter;
import com.torrotix.jpackfp.OS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import org.apache.log4j.Logger;

// JavaHomeTester implementation that performs faster, less-thorough checks.
public class JavaHomeFastTester implements JavaHomeTester {
    private static final Logger log =
            Logger.getLogger(JavaHomeFastTester.class);

    private final FilesWrapper filesWrapper;
    private final ExeFingerprinter exeFingerprinter;
    /**
     * The executable's file name inside bin, supplied by the caller so the tester can use the
     * platform's binary name.
     */
    private final String javaExeFileName;
    private final OS currentOs;
    private final CPU currentCpu;

    public JavaHomeFastTester(
            FilesWrapper filesWrapper,
            ExeFingerprinter exeFingerprinter,
            String javaExeFileName,
            OS currentOs,
            CPU currentCpu) {
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.exeFingerprinter = Objects.requireNonNull(exeFingerprinter);
        this.javaExeFileName = Objects.requireNonNull(javaExeFileName);
        this.currentOs = Objects.requireNonNull(currentOs);
        this.currentCpu = Objects.requireNonNull(currentCpu);
    }

    /**
     * Both isValid and assertValid rerun the full test each time; nothing is cached between calls.
     */
    @Override
    public boolean isValid(Path javaHome) {
        return test(javaHome).isValid();
    }

    @Override
    public void assertValid(Path javaHome) throws BadJavaHomeException {
        JavaHomeTestResult result = test(javaHome);
        if (!result.isValid()) {
            throw result.getFailure();
        }
    }

    @Override
    public JavaHomeTestResult test(Path javaHome) {
        String fastCheckResult = fastCheckJavaHome(javaHome);
        if (fastCheckResult != null) {
            return new JavaHomeFastTestResult(new BadJavaHomeException(fastCheckResult));
        }

        String cachedExecTestResult = loadCachedExecTestResult(javaHome);
        if (cachedExecTestResult != null) {
            return new JavaHomeExecTestResult(cachedExecTestResult);
        }

        return new JavaHomeFastTestResult();
    }

    // returns an error message if unsuccessful, return null if successful
    private String fastCheckJavaHome(Path javaHome) {
        String javaHomePathCheck = checkJavaHomePath(javaHome);
        if (javaHomePathCheck != null) {
            return javaHomePathCheck;
        }

        Path javaExe = javaHome.resolve(Paths.get("bin", javaExeFileName));

        String javaExeCheck = checkJavaExePath(javaHome, javaExe);
        if (javaExeCheck != null) {
            return javaExeCheck;
        }

        // On Windows the executable check is skipped entirely.
        if (isPlatformWithExecuteBit() && !filesWrapper.isExecutable(javaExe)) {
            return String.format(
                    "java home test failed: java binary not executable: javahome=[%s] binary=[%s]",
                    javaHome, javaExe);
        }

        String fingerprintResult = fingerprintJavaHome(javaHome, javaExe);
        if (fingerprintResult != null) {
            return fingerprintResult;
        }

        return null;
    }

    private String checkJavaHomePath(Path javaHome) {
        PathType type = getPathType(javaHome);
        String reason = null;
        if (type == PathType.NONE) {
            reason = "does not exist";
        } else if (type != PathType.DIRECTORY) {
            reason = "not a directory";
        }
        if (reason != null) {
            return String.format(
                    "java home test failed: java home %s: javahome=[%s]",
                    reason, javaHome);
        }
        return null;
    }

    private String checkJavaExePath(
            Path javaHome,
            Path javaExe) {
        PathType type = getPathType(javaExe);

        String reason = null;
        if (type == PathType.NONE) {
            reason = "does not exist";
        } else if (type != PathType.FILE) {
            reason = "not a file";
        }
        if (reason != null) {
            return String.format(
                    "java home test failed: java binary %s: javahome=[%s] binary=[%s]",
                    reason, javaHome, javaExe);
        }
        return null;
    }

    private enum PathType {
        NONE,
        OTHER,
        FILE,
        DIRECTORY,
    }

    /**
     * Symlinks are followed, so a link to a directory counts as DIRECTORY. Any IOException, not
     * just a missing path, maps to NONE and is reported as "does not exist". Devices, sockets and
     * similar entries map to OTHER.
     */
    private PathType getPathType(Path path) {
        try {
            BasicFileAttributes attrs = filesWrapper.readAttributes(
                    path,
                    BasicFileAttributes.class,
                    // NB: follow symlinks
                    new LinkOption[0]);
            if (attrs.isDirectory()) {
                return PathType.DIRECTORY;
            } else if (attrs.isRegularFile()) {
                return PathType.FILE;
            } else {
                return PathType.OTHER;
            }
        } catch (IOException e) {
            return PathType.NONE;
        }
    }

    private boolean isPlatformWithExecuteBit() {
        return currentOs != OS.WINDOWS;
    }

    /**
     * Every failure here is swallowed: a missing file, an oversized file or bad UTF-8 all return
     * null, and test then falls back to a plain pass.
     */
    private String loadCachedExecTestResult(Path javaHome) {
        Path path = locateCachedExecTestResult(javaHome);
        if (path != null) {
            try {
                BasicFileAttributes attrs = filesWrapper.readAttributes(
                        path,
                        BasicFileAttributes.class,
                        new LinkOption[0]);  // follow symlinks
                long size = attrs.size();
                // Files larger than 65536 bytes are rejected before reading, so the whole file is
                // never loaded into memory.
                if (size > 65536L) {
                    throw new IOException(String.format(
                            "cached exec test result file too large:"
                                    + " path={%s} size=%d max=%d",
                            path,
                            size,
                            65536));
                }
                byte[] bytes = filesWrapper.readAllBytes(path);
                // The decoder reports malformed input instead of replacing it, so invalid UTF-8
                // raises a CharacterCodingException, an IOException, and is caught below.
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
                decoder.onMalformedInput(CodingErrorAction.REPORT);
                decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                return decoder.decode(ByteBuffer.wrap(bytes)).toString();
            } catch (IOException e) {
                log.debug("Cached exec test result unavailable", e);
            }
        }
        return null;
    }

    /**
     * Walks from the home up to the root, and the nearest file wins; for /opt/jdk/x it tries
     * /opt/jdk/x, then /opt/jdk, /opt and /. NOFOLLOW_LINKS means a symlink with that name is not
     * accepted.
     */
    private Path locateCachedExecTestResult(Path javaHome) {
        Path path = javaHome;
        while (path != null) {
            Path file = path.resolve(".exec-test-result");
            if (filesWrapper.isRegularFile(
                    file, LinkOption.NOFOLLOW_LINKS)) {
                return file;
            }
            path = path.getParent();
        }
        return null;
    }

    // returns an error message if unsuccessful, return null if successful
    private String fingerprintJavaHome(
            Path javaHome,
            Path javaExe) {
        try {
            ExeFingerprint fingerprint = exeFingerprinter.fingerprint(javaExe);
            OS fpOs = fingerprint.getOs();
            CPU fpCpu = fingerprint.getCpu();
            // OS is compared before CPU, so a binary wrong on both counts is reported as an OS
            // mismatch.
            if (fpOs != currentOs) {
                return String.format(
                        "java home test failed: java binary not for this OS: javahome=[%s] binary=[%s] os=%s cpu=%s",
                        javaHome, javaExe, fpOs, fpCpu);
            } else if (fpCpu != currentCpu) {
                return String.format(
                        "java home test failed: java binary not for this CPU: javahome=[%s] binary=[%s] os=%s cpu=%s",
                        javaHome, javaExe, fpOs, fpCpu);
            }
        } catch (IOException e) {
            // Fingerprinting errors are logged at error level, and the exception message is folded
            // into the returned failure text.
            String msg = "java home test failed: fingerprinting executable failed";
            String eMsg = e.getMessage();
            log.error(msg, e);
            return String.format("%s: javahome=[%s] binary=[%s] msg=[%s]", msg, javaHome, javaExe, eMsg);
        }
        return null;
    }
}
