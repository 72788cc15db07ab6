package com.torrotix.air.agent.dummy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interprets a small set of script lines: sleep, echo, and the log and nolog directives. Any other
 * line is skipped.
 */
public class DummyShellStep {
    /**
     * Matches "sleep 3", "sleep 3.", "sleep .5" and "sleep 1.25", but not "sleep -1" or "sleep
     * 1e3".
     */
    private static final Pattern SLEEP = Pattern.compile("sleep\\s+(\\d+\\.?|\\d*\\.\\d+)");   // "sleep <N>" N = floating point number
    /**
     * Written "#log 5" or "rem log 5", with rem in any case. rem needs a following space; # does
     * not.
     */
    private static final Pattern LOG = Pattern.compile("(?:#|[rR][eE][mM]\\s+)log\\s+(\\d+)");  // "#log <N>"     N = number lines to write out to a log
    private static final Pattern NOLOG = Pattern.compile("(?:#|[rR][eE][mM]\\s+)nolog");        // "#nolog"       tells step to not log
    private static final Pattern ECHO = Pattern.compile("echo\\s+(.+)");                        // "echo <text>"  text = anything
    private static final Pattern[] cmdPatterns = { SLEEP, LOG, NOLOG, ECHO };

    private final File tempDir;
    private final String scriptBody;
    /**
     * Null until the first getCommands call, then reused.
     */
    private List<String> commands;

    /**
     * Create an instance to run the supplied script body.
     */
    public DummyShellStep(File tempDir, String scriptBody) {
        this.tempDir = Objects.requireNonNull(tempDir);
        this.scriptBody = Objects.requireNonNull(scriptBody);
    }

    /**
     * Determine whether there are any commands defined for this step.
     */
    public boolean hasCommands() {
        return !getCommands().isEmpty();
    }

    /**
     * Run commands, if any.
     * @throws Exception If anything goes wrong.
     */
    public void run() throws Exception {
        // Created before stdOut.txt is opened so the stream has a directory to write into. The
        // result of mkdirs is not checked.
        tempDir.mkdirs();
        boolean enableLogging = true;

        // find out if the script calls for logging to be off. Logging is on by default.
        for (String cmd : getCommands()) {
            // A nolog line anywhere turns logging off for the whole run, including commands before
            // it.
            Matcher noLogCommand = NOLOG.matcher(cmd);
            if (noLogCommand.matches()) {
                enableLogging = false;
            }
        }

        // open the script log, if logging is enabled
        PrintStream log = null;
        if (enableLogging) {
            // Replaces any stdOut.txt left in the same directory.
            log = new PrintStream(new FileOutputStream(new File(tempDir, "stdOut.txt")));
        }

        try {
            if (log != null) log.println("*** Running dummy shell script");
            
            for (String cmd : getCommands()) {
                // run the script
                Matcher cmdMatcher = null;

                if ((cmdMatcher = SLEEP.matcher(cmd)).matches()) {
                    doSleep(cmdMatcher);
                }
                else if ((cmdMatcher = LOG.matcher(cmd)).matches()) {
                    doLog(cmdMatcher, log);
                }
                // NOLOG has no functionality 
                else if ((cmdMatcher = ECHO.matcher(cmd)).matches()) {
                    doEcho(cmdMatcher, log);
                }
            }
            
            if (log != null) log.println("*** Finished dummy shell script");
            
        } finally {
            // Closing in finally keeps the file from staying open when a sleep is interrupted or a
            // command throws.
            if (log != null) log.close();
        }
    }

    /**
     * Determine which of the body lines are commands to be run.
     * Blank lines and lines matching no known command are ignored.
     */
    List<String> getCommands() {
        // Built once. scriptBody is final, so the cached list cannot go stale.
        if (commands == null) {
            List<String> commands = new ArrayList<String>();
            for (String line : splitBody()) {
                // Trimming allows indented commands. Because matches() needs the whole line,
                // "sleep 5 # wait" is not a command.
                line = line.trim();
                if (line.length() > 0 && isCommand(line)) {
                    commands.add(line);
                    }
            }
            this.commands = commands;
        }
        return commands;
    }

    /**
     * Split the script body into lines.
     */
    List<String> splitBody() {
        try {
            List<String> lines = new ArrayList<String>();
            String line;
            BufferedReader r = new BufferedReader(new StringReader(scriptBody));
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        }
        catch (IOException e) {
            throw new RuntimeException(e);  // never happens
        }
    }

    /**
     * Check the given line against each known command pattern (sleep, log, nolog, echo)
     * to see whether it is something we recognize.
     */
    boolean isCommand(String cmd) {
        for (Pattern p : cmdPatterns) {
            if (p.matcher(cmd).matches()) {
                return true;
            }
        }
        return false;
    }

    // sleep for the indicated duration (seconds)
    void doSleep(Matcher cmd) throws InterruptedException {
        // Example: "sleep 1.5" sleeps 1500 ms. Fractions of a millisecond are truncated.
        double duration = Double.parseDouble(cmd.group(1));
        Thread.sleep((long) (duration * 1000.0));   // milliseconds are the native time unit for Thread.sleep
    }

    // produce N lines of log output
    void doLog(Matcher cmd, PrintStream log) {
        if (log != null) {
            // More digits than a long can hold make parseLong throw NumberFormatException.
            long n = Long.parseLong(cmd.group(1));      // how many lines to produce
            if (n > 0) {
                for (long i = 0; i < n; i++) {
                    log.println("Logging line " + i);
                }
            }
        }
    }

    // produce some output saying what we're echoing
    void doEcho(Matcher cmd, PrintStream log) {
        if (log != null) {
            log.println(cmd.group(1));
        }
    }

}
