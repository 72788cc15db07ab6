/*
 * Checks a Java home by running the agent executable's _testjvm command against it in a child
 * process and judging the exit code and output. test starts the child, pumps its stderr line by
 * line into the log on the supplied executor, reads stdout with a byte cap on its own daemon
 * thread, and then waits for exit. A run passes only with exit code 0 and this call's secret
 * echoed back; IO, timeout and interruption failures become a failed JavaHomeExecTestResult rather
 * than being thrown.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Carries out a slow and complete java home test which runs the agent executable's "_testjvm" command against the
 * java home and checks the process exit code and output.
 */
public class JavaHomeExecTester implements JavaHomeTester {
    private static final Logger staticLog = Logger.getLogger(JavaHomeExecTester.class);

    /** Timeout limit for test JVM process termination */
    private static final long MAX_TESTJVM_PROCESS_WAIT_MILLIS = 30000;

    /**
     * Maximum number of output bytes allowed for the test JVM process output.
     */
    static final int MAX_TESTJVM_PROCESS_OUTPUT_BYTES = 65536;

    /** Cap on the number of child log lines */
    private static final int MAX_LOG_LINES = 1000;

    /** Never wait more than this long for the pump thread to start */
    private static final int MAX_PUMP_START_WAIT = 10000;

    /** Maximum time to wait for the pump to finish when closing */
    private static final int MAX_PUMP_END_WAIT = 500;

    private final ProcessBuilderFactory processBuilderFactory;
    private final PumpFactory pumpFactory;
    private final Logger log;
    private final WebSocketConfigTestVerifyIdLookup verifyIdLookup;
    private final Executor executor;
    private final Path agentExecutableFile;

    /**
     * A fresh decoder is built on each call because CharsetDecoder keeps state and is not
     * thread-safe; REPLACE turns malformed or unmappable bytes into replacement characters instead
     * of throwing.
     */
    private static CharsetDecoder createDecoder() {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        return decoder;
    }

    static class ProcessBuilderFactory {
        ProcessBuilder create() {
            return new ProcessBuilder();
        }
    }

    static class PumpFactory {
        Pump create(InputStream in, Logger log) {
            return new Pump(in, log);
        }
    }

    public JavaHomeExecTester(Executor executor, Path agentExecutableFile) {
        this(new ProcessBuilderFactory(), new PumpFactory(), staticLog, new WebSocketConfigTestVerifyIdLookup(),
                executor, agentExecutableFile);
    }

    /**
     * The factories are injected through this package-private constructor so that builders and
     * pumps can be replaced; the public constructor supplies the defaults and the class logger.
     */
    JavaHomeExecTester(ProcessBuilderFactory processBuilderFactory, PumpFactory pumpFactory, Logger log,
                       WebSocketConfigTestVerifyIdLookup verifyIdLookup, Executor executor,
                       Path agentExecutableFile) {
        this.processBuilderFactory = processBuilderFactory;
        processBuilderFactory.getClass();
        this.pumpFactory = pumpFactory;
        pumpFactory.getClass();
        this.log = log;
        log.getClass();
        this.verifyIdLookup = verifyIdLookup;
        verifyIdLookup.getClass();
        this.executor = executor;
        executor.getClass();
        this.agentExecutableFile = agentExecutableFile;
        agentExecutableFile.getClass();
    }

    @Override
    public boolean isValid(Path javaHome) {
        return test(javaHome).isValid();
    }

    /**
     * Throws the stored BadJavaHomeException of a failed run, so the caller sees the specific
     * reason.
     */
    @Override
    public void assertValid(Path javaHome) throws BadJavaHomeException {
        final JavaHomeTestResult result = test(javaHome);
        if (!result.isValid()) {
            throw result.getFailure();
        }
    }

    @Override
    public JavaHomeExecTestResult test(Path javaHome) {
        try {
            // A fresh random secret is made on each call; the child must print OK[secret] followed
            // by a newline for the test to pass.
            final String testJvmSecret = UUID.randomUUID().toString();

            final ProcessBuilder pb = processBuilderFactory.create();
            pb.command().add(agentExecutableFile.toString());
            pb.command().add("_testjvm");
            pb.command().add(testJvmSecret);
            // Passes an empty argument when no verify id is found, so the argument count stays the
            // same.
            pb.command().add(verifyIdLookup.getVerifyId().orElse(""));
            // The Java home under test reaches the child through this environment variable, not
            // through the command line.
            pb.environment().put("TESTJVM_JAVA_HOME", javaHome.toString());
            pb.redirectError(ProcessBuilder.Redirect.PIPE);
            pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
            pb.redirectInput(ProcessBuilder.Redirect.PIPE);

            final Process process = pb.start();
            try (Pump pump = pumpFactory.create(process.getErrorStream(), log)) {
                // Closing the child's stdin at once gives it end-of-file on any read.
                process.getOutputStream().close();
                executor.execute(pump.task());
                // Blocks until copyToLog has begun on the executor, for up to 10 s; on timeout it
                // raises a RuntimeException, which test does not catch.
                pump.awaitStart();

                // Stdout is read to EOF on a separate daemon thread; reading may take at most 30 s
                // before waitFor gets its own 30 s.
                final FutureTask<byte[]> outputTask = new FutureTask<>(
                        () -> readLimitedBytes(process.getInputStream(), MAX_TESTJVM_PROCESS_OUTPUT_BYTES));
                final Thread outputThread = new Thread(outputTask, "testjvm-stdout");
                outputThread.setDaemon(true);
                outputThread.start();
                final byte[] output;
                try {
                    output = outputTask.get(MAX_TESTJVM_PROCESS_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // Cancelling with interrupt targets the reader thread; because that thread is
                    // a daemon, it cannot keep the JVM alive if the read stays blocked.
                    outputTask.cancel(true);
                    throw new BadJavaHomeException(String.format("java home test failed: timed out: javahome={%s} timeout=%d", javaHome, MAX_TESTJVM_PROCESS_WAIT_MILLIS));
                } catch (ExecutionException e) {
                    // An IOException from reading is rethrown here and turned into a failed result
                    // by the final catch.
                    if (e.getCause() instanceof IOException) {
                        throw (IOException) e.getCause();
                    }
                    throw new RuntimeException("stdout reader failed", e);
                }
                // readLimitedBytes returns null when the child wrote more than 65536 bytes.
                if (output == null) {
                    throw new BadJavaHomeException(String.format("java home test failed: too much output: javahome={%s} limit=%d", javaHome, MAX_TESTJVM_PROCESS_OUTPUT_BYTES));
                }
                if (!process.waitFor(MAX_TESTJVM_PROCESS_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                    throw new BadJavaHomeException(String.format("java home test failed: timed out: javahome={%s} timeout=%d", javaHome, MAX_TESTJVM_PROCESS_WAIT_MILLIS));
                }
                final int exitCode = process.exitValue();
                if (exitCode != 0) {
                    throw new BadJavaHomeException(String.format("java home test failed: non-zero exit code: javahome={%s} exitcode=%d", javaHome, exitCode));
                }
                final String outputString = safelyDecodeOutput(output);
                // The secret line may appear anywhere in the output, so other lines such as
                // vendor= and version= can surround it.
                final boolean ok = outputString.contains("OK[" + testJvmSecret + "]\n");
                if (!ok) {
                    throw new BadJavaHomeException(String.format("java home test failed: output incorrect: " +
                            "javahome={%s}", javaHome));
                }
                return new JavaHomeExecTestResult(outputString);
            } finally {
                // Runs after the pump has been closed, because try-with-resources closes its
                // resources before the finally block.
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the throwing wait cleared, before reporting the
            // failure.
            Thread.currentThread().interrupt();
            return new JavaHomeExecTestResult(new BadJavaHomeException(String.format("java home test failed: thread " +
                    "interruption: javahome={%s}", javaHome)));
        } catch (BadJavaHomeException e) {
            return new JavaHomeExecTestResult(e);
        } catch (IOException e) {
            return new JavaHomeExecTestResult(new BadJavaHomeException(String.format("java home test failed: " +
                    "exception thrown: javahome={%s} msg={%s}", javaHome, e.getMessage()), e));
        }
    }

    /**
     * Reads at most limit bytes and never asks for more than what remains: with limit 65536 and a
     * 512-byte buffer, 128 full reads bring limit to 0, and one extra read then shows whether more
     * followed. Short reads simply loop again.
     */
    private byte[] readLimitedBytes(InputStream in, int limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int bufRead = Math.min(buf.length, limit);
        int amount;
        while (limit > 0 && (amount = in.read(buf, 0, bufRead)) != -1) {
            out.write(buf, 0, amount);
            limit -= amount;
            bufRead = Math.min(buf.length, limit);
        }

        {
            byte[] array = out.toByteArray();
            // At debug level the bytes read so far are logged, decoded and Java-escaped, before
            // the overflow check, so an oversized output is still logged up to the limit.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Exec test child process output: output=[%s]",
                        StringUtil.escapeJava(safelyDecodeOutput(array))));
            }
        }

        // any byte beyond the limit means the output is too large
        if (in.read() != -1) {
            return null;
        }
        return out.toByteArray();
    }

    private String safelyDecodeOutput(byte[] array) throws IOException {
        final CharsetDecoder decoder = createDecoder();
        return decoder.decode(ByteBuffer.wrap(array)).toString();
    }

    static class Pump implements AutoCloseable {
        private final InputStream in;
        private final Logger log;
        private final FutureTask<?> task;
        private final CountDownLatch started;
        /**
         * Volatile because close sets it on the caller's thread while copyToLog reads it on the
         * executor thread.
         */
        private volatile boolean closing;

        Pump(InputStream in, Logger log) {
            this.in = in;
            in.getClass();
            this.log = log;
            log.getClass();

            // Wraps copyToLog with a null result so that awaitEnd can wait on it with a timeout.
            task = new FutureTask<>(this::copyToLog, null);
            started = new CountDownLatch(1);
        }

        FutureTask<?> task() {
            return task;
        }

        void copyToLog() {
            // Counted down before any reading, so awaitStart returns as soon as the task runs,
            // even if the child never writes.
            started.countDown();
            // Naming the raw stream as a resource closes it however copying ends, even if the
            // reader cannot be built.
            try (final InputStream dummy = in;
                 final BufferedReader reader = new BufferedReader(new InputStreamReader(in, createDecoder()))) {
                int lineCount = 0;
                String line;
                while (lineCount < MAX_LOG_LINES && (line = reader.readLine()) != null) {
                    lineCount++;
                    log.info("Child log: " + line);
                }
                // Also true when stderr held exactly 1000 lines, because the loop stops before
                // testing for EOF; any lines past the cap are left unread.
                if (lineCount >= MAX_LOG_LINES) {
                    log.info("Child log exceeded maximum length");
                }
            } catch (IOException e) {
                // Once close has begun, a read failure is the expected result of the stream being
                // shut, so it is logged only at debug level.
                if (!closing) {
                    log.error("Error while consuming child log", e);
                } else {
                    log.debug("Error while closing", e);
                }
            }
        }

        void awaitStart() throws InterruptedException {
            if (!started.await(MAX_PUMP_START_WAIT, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("pump failed to start in time");
            }
        }

        /**
         * Waits at most 500 ms; a timeout is only logged, while a failure inside the task becomes
         * a RuntimeException.
         */
        void awaitEnd() throws InterruptedException {
            try {
                task.get(MAX_PUMP_END_WAIT, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                throw new RuntimeException("pump thread failed", e);
            } catch (TimeoutException e) {
                // incomplete pumping only reduces the child log output
                log.debug("Future timeout", e);
            }
        }

        boolean isStarted() throws InterruptedException {
            return started.await(0, TimeUnit.MILLISECONDS);
        }

        /**
         * Sets closing first, gives a started pump up to 500 ms to finish, and then closes the
         * stream, which ends any read still blocked; a pump that never started is not waited for.
         */
        @Override
        public void close() throws InterruptedException, IOException {
            try (final InputStream dummy = in) {
                closing = true;
                if (isStarted()) {
                    awaitEnd();
                }
            }
        }
    }
}
