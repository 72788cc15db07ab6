package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.processes.ProcessException;
import com.torrotix.commons.util.processes.Processes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Represents a command intended to be executed inside of a new process, and therefore closing its stdin stream and
 * consuming its stdout and stderr streams is delegated to instances of this abstract class type.
 * 
 * @param <T> The result of the command.
 */
abstract class Command<T> {
    
    private static final Logger log = Logger.getLogger(Command.class);
    
    /**
     * The mode for processing the output of a command.
     */
    public enum OutputMode {
        
        /**
         * Read using an input stream.
         */
        STREAM,
        
        /**
         * Load into a string.
         */
        STRING,
        
        /**
         * Discard the output.
         */
        DISCARD;
        
    }

    private final OutputMode outputMode;
    @SuppressWarnings("deprecation")
    private final Processes processes;
    private final Environment environment;
    
    /**
     * {@code Command} constructor.
     * 
     * @param outputMode the output processing mode
     */
    @SuppressWarnings("deprecation")
    protected Command(OutputMode outputMode) {
        // Uses a new Processes helper and the global Environment.
        this(outputMode, new Processes(), Environment.getGlobalInstance());
    }
    
    /**
     * {@code Command} constructor.
     * 
     * @param outputMode the output processing mode
     */
    @SuppressWarnings("deprecation")
    protected Command(OutputMode outputMode, Processes processes,
            Environment environment) {
        this.outputMode = Check.nonNull(outputMode, "outputMode"); //$NON-NLS-1$
        this.processes = Check.nonNull(processes, "processes"); //$NON-NLS-1$
        this.environment = Check.nonNull(environment, "environment"); //$NON-NLS-1$
    }
    
    /**
     * @param fullCommand the full command to build
     * @throws IOException if an I/O error occurs
     */
    protected abstract void buildCommand(List<String> fullCommand) throws IOException;

    /**
     * Processes output loaded into a String
     * @param output process output
     * @return process result
     * @throws IOException if I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    protected T processOutput(String output) throws IOException, InterruptedException {
        // Default for subclasses that never use STRING mode; a subclass that does use it must
        // override this.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Processes output read from an InputStream
     * @param output process output
     * @return process result
     * @throws IOException if I/O error occurs
     * @throws InterruptedException if the current thread is interrupted
     */
    protected T processOutput(InputStream output) throws IOException, InterruptedException {
        // Default for subclasses that never use STREAM mode; a subclass that does use it must
        // override this.
        throw new UnsupportedOperationException();
    }
    
    /**
     * @return the output of the process as determined by the {@code OutputMode} provided in the constructor
     * @throws IOException if an I/O error occurs
     */
    @SuppressWarnings("resource")
    final T execute() throws IOException {
        // Stays null in DISCARD mode.
        T result = null;
        Process process = initProcess();
        try {
            // the command does not take input, ensure that stdin is closed
            process.getOutputStream().close();
            // The same charset decodes stderr and, in STRING mode, stdout.
            Charset systemEncoding = getCharEncoding();
            if (log.isDebugEnabled()) {
                log.debug("Reading error stream as charset " + systemEncoding.displayName());
            }
            // Obtained before stdout is read, so stderr can be collected alongside it; its text is
            // used only on a non-zero exit.
            Future<String> errorFuture = getErrorStringFuture(process, systemEncoding);
            try {
                switch (outputMode) {
                    case STREAM:
                        result = processOutput(process.getInputStream());
                        break;
                    case STRING:
                        result = processOutput(getOutputString(process, systemEncoding));
                        break;
                    case DISCARD:
                        this.processes.discardOutput(process);
                        break;
                    default:
                        // Unreachable while every OutputMode constant has a case; a new constant
                        // needs a case here.
                        throw new AssertionError();
                }
                // the finally block will always run after this, and the process result will be ignored unless this
                // method is implemented such that it never throws a checked-exception, so we cannot move this before
                // the finally block
                handleProcessExitCode(process, errorFuture);
            } catch (InterruptedException e) {
                // Wrapped so that execute only declares IOException; the original interruption is
                // kept as the cause.
                throw (IOException) new InterruptedIOException(e.getMessage()).initCause(e);
            }
        }
        finally {
            // if the process exited normally, this line will have no effect. if the current thread was interrupted
            // while reading stdout or waiting for the process to exit normally, the line has the effect of
            // interrupting all threads interested in the process
            process.destroy();
        }
        // Reached only on exit code zero, because handleProcessExitCode throws otherwise.
        return result;
    }

    protected Future<String> getErrorStringFuture(Process process, Charset systemEncoding) {
        return this.processes.getErrorStringFuture(process, systemEncoding);
    }
    
    protected String getOutputString(Process process, Charset systemEncoding) throws IOException {
        return this.processes.getOutputString(process, systemEncoding);
    }
    
    protected Process initProcess() throws IOException {
        List<String> command = new ArrayList<>();
        // The subclass fills the argument list, with the program as the first element.
        buildCommand(command);
        ProcessBuilder builder = new ProcessBuilder(command);
        // The global environment is copied first, so the LC_ALL value set next overrides any
        // inherited one and output does not vary with the user's locale.
        this.environment.copyTo(builder.environment());
        // avoid unpredictable behavior
        builder.environment().put("LC_ALL", "C");
        if (log.isDebugEnabled()) {
            log.debug("Executing " + command);
        }
        return builder.start();
    }
    
    /**
     * Generate the character encoding to use to convert bytes into characters by looking up the
     * system.default.encoding system property
     * @return the character encoding to use to convert bytes into characters
     */
    protected Charset getCharEncoding() {
        // Falls back to UTF-8 when the property is unset; an unknown name makes Charset.forName
        // throw an unchecked exception.
        String encoding = System.getProperty("system.default.encoding", StandardCharsets.UTF_8.name());
        return Charset.forName(encoding);
    }
    
    protected void handleProcessExitCode(Process process, Future<String> errorFuture)
            throws ProcessException, InterruptedException {
        // Blocks until the process ends; the trimmed stderr text becomes the exception message
        // only when the exit code is non-zero.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            try {
                String error = errorFuture.get().trim();
                throw new ProcessException(exitCode, error);
            }
            catch (ExecutionException e) {
                // If collecting stderr failed, the exit code is still reported, with that failure
                // as the cause.
                throw new ProcessException(exitCode, e);
            }
        }
    }
    
}
