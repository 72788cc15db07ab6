/*
 * Decides whether a directory is a usable Java home of at least feature version MIN_VERSION. Each
 * validate call builds a one-shot Validator that checks bin/java (java.exe on Windows) is an
 * executable regular file, runs it on GetJavaFeatureVersion loaded from this code's own classpath
 * location, and turns the exit code, stdout and stderr into a Result. Process failures, interrupts
 * and I/O errors come back as an invalid Result with a reason rather than as exceptions; a failure
 * to locate the test class is thrown instead. ProcessFactory, OSHelper and Processes are
 * injectable through the package-private constructor.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.commons.detection.GetJavaFeatureVersion;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.processes.Processes;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class JavaHomeValidator {
    /**
     * Minimum accepted Java feature version, used both in the comparison and in the failure
     * messages.
     */
    static final int MIN_VERSION = 11;

    private final ProcessFactory processFactory;
    private final OSHelper osHelper;
    private final Processes processes;

    /**
     * Invariant: a valid Result has a null reason and an invalid one has a non-null reason; the
     * constructor throws otherwise.
     */
    public static final class Result {
        static final Result VALID = new Result(true, null);

        static final Result invalid(String reason) {
            return new Result(false, reason);
        }

        private final boolean valid;
        private final String invalidReason;

        Result(boolean valid, String invalidReason) {
            this.valid = valid;
            this.invalidReason = invalidReason;
            if (valid) {
                if (invalidReason != null) {
                    throw new IllegalArgumentException(); // should never happen
                }
            }
            else {
                Objects.requireNonNull(invalidReason);
            }
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * Calling this on a valid Result throws IllegalStateException, so check isValid first.
         */
        public String getInvalidReason() {
            if (isValid()) {
                throw new IllegalStateException(); // logic error
            }
            return invalidReason;
        }

        @Override
        public String toString() {
            if (isValid()) {
                return "VALID";
            }
            return String.format("INVALID[%s]", getInvalidReason());
        }
    }

    static class ProcessFactory {
        /**
         * The executable and arguments are passed to ProcessBuilder as a list, so no shell parses
         * them.
         */
        Process create(Path exe, String... args) throws IOException {
            List<String> command = new ArrayList<>();
            command.add(exe.toString());
            Collections.addAll(command, args);
            ProcessBuilder builder = new ProcessBuilder(command);
            return builder.start();
        }
    }

    public JavaHomeValidator() {
        this(new ProcessFactory(), new OSHelper(), new Processes());
    }

    JavaHomeValidator(
            ProcessFactory processFactory,
            OSHelper osHelper,
            Processes processes) {
        this.processFactory = Objects.requireNonNull(processFactory);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.processes = Objects.requireNonNull(processes);
    }

    public boolean isValid(Path javaHome) {
        return validate(javaHome).isValid();
    }

    /**
     * Every call launches a JVM process, so validating a path is not cheap.
     */
    public Result validate(Path javaHome) {
        return new Validator(javaHome).validate();
    }

    /**
     * Holds per-call state such as the process and the cached executable path; one instance serves
     * a single validate call.
     */
    private class Validator {
        private final Path javaHome;
        private Process process;
        private Path exe;
        private int exitCode;

        Validator(Path javaHome) {
            this.javaHome = Objects.requireNonNull(javaHome);
        }

        Result validate() {
            if (!isJavaExeFound()) {
                return Result.invalid(String.format("Java executable not found: path=[%s].", getJavaExe()));
            }
            try {
                createProcess();
                // stderr is drained on another thread while stdout is read here, so neither pipe
                // can fill up and stall the child; the future must exist before the blocking
                // stdout read.
                Future<String> errorFuture = getProcessErrorFuture();
                String output = getProcessOutput();
                // Waits only after stdout has reached end of stream; the exit code is kept for the
                // failure message.
                exitCode = getProcessExitCode();
                if (exitCode != 0) {
                    return analyzeProcessErrorOnFailure(output, errorFuture.get());
                }
                return analyzeProcessOutputOnSuccess(output, errorFuture.get());
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so callers up the stack still see the interruption.
                Thread.currentThread().interrupt();
                return Result.invalid("Thread interrupted.");
            }
            catch (ExecutionException | IOException e) {
                // Example: an ExecutionException wrapping IOException("boom") yields "Process
                // exception: IOException: boom"; a blank message leaves just the class name.
                Throwable cause = e;
                if (e instanceof ExecutionException) {
                    cause = e.getCause();
                }
                String msg = cause.getMessage();
                if (msg == null || (msg = msg.trim()).isEmpty()) {
                    msg = "";
                }
                else {
                    msg = ": " + msg;
                }
                return Result.invalid(String.format("Process exception: %s%s", cause.getClass().getSimpleName(), msg));
            }
            finally {
                // Runs on every path, including after a normal exit, and clears the field so the
                // process is destroyed only once.
                destroyProcess();
            }
        }

        private void createProcess() throws IOException {
            // A fixed 64 MB heap keeps the probe JVM small; -classpath points only at the location
            // of the test class.
            process = processFactory.create(
                    getJavaExe(),
                    "-Xmx64m",
                    "-Xms64m",
                    "-classpath", getTestClassPath().toString(),
                    "com.torrotix.commons.detection.GetJavaFeatureVersion");
        }

        private String getProcessOutput() throws IOException {
            return processes.getOutputString(process, IO.nativeCharset());
        }

        private Future<String> getProcessErrorFuture() {
            return processes.getErrorStringFuture(process, IO.nativeCharset());
        }

        private int getProcessExitCode() throws InterruptedException {
            return process.waitFor();
        }

        private void destroyProcess() {
            Process p = process;
            process = null;
            if (p != null) {
                p.destroyForcibly();
            }
        }

        /**
         * Checked before launch, so a missing binary gives a clear reason rather than a process
         * exception.
         */
        private boolean isJavaExeFound() {
            Path exe = getJavaExe();
            return Files.isRegularFile(exe)
                    && Files.isExecutable(exe);
        }

        private Path getJavaExe() {
            if (exe == null) {
                // Example on Windows: C:\jdk becomes C:\jdk\bin\java.exe; the result is cached for
                // later calls.
                exe = javaHome.resolve("bin").resolve("java" + getExtension())
                        .toAbsolutePath().normalize();
            }
            return exe;
        }

        private String getExtension() {
            if (osHelper.isWindows()) {
                return ".exe";
            }
            return "";
        }

        private Result analyzeProcessErrorOnFailure(String output, String error) {
            // A JVM too old for the test class's bytecode fails to load it and reports
            // UnsupportedClassVersionError on stderr.
            if (error.contains("UnsupportedClassVersionError")) {
                return Result.invalid(String.format("Java %s or greater required: JVM too old to run version check.", Integer.valueOf(MIN_VERSION)));
            }
            return Result.invalid(String.format("Error retrieving java version. exitcode=%d error=[%s] output=[%s]", Integer.valueOf(exitCode), StringUtil.escapeJava(error), StringUtil.escapeJava(output)));
        }

        private Result analyzeProcessOutputOnSuccess(String output, String error) {
            // Example: stdout "17" gives 17, which passes; "8" gives 8, which fails; text that
            // Runtime.Version cannot parse gives -1, which also fails.
            int version = parseJavaFeatureVersion(output);
            if (version >= MIN_VERSION) {
                return Result.VALID;
            }
            return Result.invalid(String.format("Java %d or greater required: version=%d error=[%s] output=[%s]", Integer.valueOf(MIN_VERSION), Integer.valueOf(version), StringUtil.escapeJava(error), StringUtil.escapeJava(output)));
        }

        private int parseJavaFeatureVersion(String v) {
            try {
                return Runtime.Version.parse(v.trim()).feature();
            }
            catch (RuntimeException e) {
                return -1;
            }
        }

        private Path getTestClassPath() {
            CodeSource cs = GetJavaFeatureVersion.class.getProtectionDomain().getCodeSource();
            URL url = cs.getLocation();
            // The test class must come from a file: location such as a directory or a jar on disk;
            // anything else throws.
            if (url == null || !"file".equals(url.getProtocol())) {
                throw new RuntimeException("cannot locate test class");
            }
            try {
                return Path.of(url.toURI()).toAbsolutePath().normalize();
            }
            catch (RuntimeException | URISyntaxException e) {
                throw new RuntimeException(String.format("cannot convert URL to path: url=[%s]", url), e);
            }
        }
    }
}
