/*
 * Fills an environment view with the variables reported by running the agent executable with the
 * argument env from the working directory. The child's stdout is parsed as NUL-separated
 * NAME=value entries. Its stderr is collected concurrently and logged at debug level only on a
 * non-zero exit, in which case this JVM's own environment is used instead. The package-private
 * constructor and ProcessFactory let the platform flag, the executable name and the process launch
 * be replaced.
 */
package com.torrotix.air.agent;

import com.torrotix.commons.util.environment.EnvironmentUpdate;
import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class EnvironmentVariableUpdater implements EnvironmentUpdate {
    private static final Logger log = Logger.getLogger(EnvironmentVariableUpdater.class);

    private final boolean windows;
    private final String agentExecutable;
    private final ProcessFactory processFactory;
    private final Processes processes;

    /**
     * Starts ./<executable> env relative to the working directory and closes the child's stdin at
     * once, so the child sees end of input instead of waiting for it.
     */
    static class ProcessFactory {
        Process create(final String agentExecutable) throws IOException {
            final ProcessBuilder builder = new ProcessBuilder("./" + agentExecutable, "env");
            final Process process = builder.start();
            process.getOutputStream().close();
            return process;
        }
    }

    static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.US).contains("win");
    }

    /**
     * On Windows, agent.exe is used when it exists in the working directory; otherwise agent.cmd
     * is returned without a check.
     */
    static String getExectuable() {
        if (isWindows()) {
            if (new File("agent.exe").isFile()) {
                return "agent.exe";
            } else {
                return "agent.cmd";
            }
        } else {
            return "agent";
        }
    }

    public EnvironmentVariableUpdater() {
        this(isWindows(), getExectuable(), new ProcessFactory(), new Processes());
    }

    EnvironmentVariableUpdater(
        final boolean windows,
        final String agentExecutable,
        final ProcessFactory processFactory,
        final Processes processes)
    {
        this.windows = windows;
        this.agentExecutable = java.util.Objects.requireNonNull(agentExecutable);
        this.processFactory = java.util.Objects.requireNonNull(processFactory);
        this.processes = java.util.Objects.requireNonNull(processes);
    }

    /**
     * Entries are added on top of what the view already holds, replacing values for equal keys. IO
     * and interrupt failures become RuntimeException, and the interrupt flag is restored.
     */
    public void update(final Map<String, String> view) {
        Map<String, String> environmentMap = null;
        try {
            environmentMap = readEnvironmentVariables();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        view.putAll(environmentMap);
    }

    private Map<String, String> readEnvironmentVariables() throws IOException, InterruptedException {
        final Map<String, String> environmentMap = new HashMap<>();

        final Process process = processFactory.create(agentExecutable);
        // Stderr is drained on a separate future while stdout is read here, so a full stderr pipe
        // cannot stall the child.
        final Future<String> errorFuture =
            processes.getErrorStringFuture(process, StandardCharsets.UTF_8);
        final String env = processes.getOutputString(process, StandardCharsets.UTF_8);

        final int exitVal = process.waitFor();
        if (exitVal != 0) {
            // if the process failed, fall back silently to the parent environment
            if (log.isDebugEnabled()) {
                try {
                    final String errorMsg = errorFuture.get();
                    log.debug("agent env process returned error code: " + exitVal + "\n" + errorMsg);
                } catch (final ExecutionException e) {
                    log.debug("agent env process returned error code: " + exitVal, e);
                }
            }
            return System.getenv();
        }

        // Empty output from a successful run is an error, not an empty environment.
        if (env.isEmpty()) {
            throw new RuntimeException("No environment variables were read from the agent env process");
        }

        int splitStart = 0;
        // On Windows the search for = starts at index 1, because some entries begin with =. For
        // example, "=C:=C:\dir" splits into key "=C:" and value "C:\dir".
        if (windows) {
            splitStart = 1;
        }

        // A trailing NUL adds no empty last entry, because split drops trailing empty strings. An
        // empty entry in the middle fails the = check below.
        final String[] entries = env.split("\0");
        for (final String entry : entries) {
            final int splitIndex = entry.indexOf('=', splitStart);
            if (splitIndex < 0) {
                throw new RuntimeException("Environment variable was malformed: " + entry);
            }

            final String key = entry.substring(0, splitIndex);
            final String value = entry.substring(splitIndex + 1);
            // For a duplicate name, the later entry wins.
            environmentMap.put(key, value);
        }

        return environmentMap;
    }
}
