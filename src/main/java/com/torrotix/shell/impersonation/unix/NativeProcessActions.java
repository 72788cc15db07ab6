package com.torrotix.shell.impersonation.unix;

import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Static helpers that run a configured action as a child process with the arguments: action,
 * script path, user, working directory.
 */
public class NativeProcessActions {

    private static final Logger log =
            Logger.getLogger(NativeProcessActions.class);

    /**
     * Runs a pre-execute action on a UNIX platform.
     * @param suScript the temporary su script to pass to the action.
     * @param action the action
     * @param user the user who will run the command
     * @param scriptLocation the location of su scripts
     * @param workingDirectory the working directory where the command will execute.
     * @throws IOException if the action could not run to completion
     */
    public static void runPreExecuteAction(File suScript,
            String action, String user, File scriptLocation,
            String workingDirectory)
            throws IOException {

        List<String> commandLine = Arrays.asList(
                action, suScript.getAbsolutePath(), user, workingDirectory);

        if (log.isDebugEnabled()) {
            log.debug("Executing command " + commandLine);
        }

        Processes processes = new Processes();
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        // The builder's map starts as this JVM's environment; the global Environment is copied
        // into it.
        Environment.getGlobalInstance().copyTo(builder.environment());
        // Relative paths in the action resolve against the script location, not the command's
        // working directory.
        builder.directory(scriptLocation);
        Process process = builder.start();
        try {
            // Stdout is drained and stderr read concurrently, so the child cannot stall on a full
            // pipe before waitFor returns.
            processes.discardOutput(process);
            Future<String> errorFuture = processes.getErrorStringFuture(process);
            // Only a nonzero exit is a failure; its stderr text becomes the exception message and
            // aborts the caller.
            if (process.waitFor() != 0) {
                String message = "unknown cause";
                try {
                    message = errorFuture.get();
                } catch (ExecutionException e) {
                    log.error("Unable to access pre-execute error message", e);
                }
                throw new IOException("Pre-execute action failed: " + message);
            }
        } catch (InterruptedException ex) {
            // An interrupted wait restores the interrupt flag and fails the action; the finally
            // block still destroys the child.
            if (log.isDebugEnabled()) {
                log.debug("Swallowed interruption", ex);
            }
            Thread.currentThread().interrupt();
            throw new IOException("Pre-execute action interrupted");
        } finally {
            // Runs on every exit path, including after a normal exit.
            process.destroy();
        }
    }

    /**
     * Runs a post-execute action on a UNIX platform. Failures are logged.
     * @param impersonationScript the impersonation script to pass to the action.
     * @param action the action
     * @param user the user who will run the command
     * @param workingDirectory the working directory where the command will be executed
     */
    public static void runPostExecuteAction(File impersonationScript,
            String action, String user, String workingDirectory) {

        // A blank or whitespace-only action is a no-op here; the pre-execute variant has no such
        // check.
        if (action.trim().length() == 0) {
            log.trace("Cannot run post-execute action because no action is"
                    + " defined");
            return;
        }

        List<String> commandLine = Arrays.asList(
                action, impersonationScript.getAbsolutePath(), user, workingDirectory);

        if (log.isDebugEnabled()) {
            log.debug("Executing command " + commandLine);
        }

        Processes processes = new Processes();
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        Environment.getGlobalInstance().copyTo(builder.environment());
        // Post-execute runs in the impersonation script's own directory.
        builder.directory(impersonationScript.getParentFile());
        try {
            Process process = builder.start();
            try {
                processes.discardOutput(process);
                Future<String> errorFuture = processes.getErrorStringFuture(process);
                if (process.waitFor() != 0) {
                    String message = "unknown cause";
                    try {
                        message = errorFuture.get();
                    } catch (ExecutionException e) {
                        log.error("Unable to access pre-execute error message", e);
                    }
                    log.error("Post-execute action failed: " + message);
                }
            } catch (InterruptedException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Swallowed interruption", ex);
                }
                Thread.currentThread().interrupt();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            // Startup failures are only logged, so this method never throws.
            log.error("Post-execute action failed", e);
        }
    }
}
