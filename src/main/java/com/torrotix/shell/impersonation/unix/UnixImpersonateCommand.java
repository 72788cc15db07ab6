/*
 * Runs a command line as another Unix user by way of a temporary shell script. execute copies the
 * environment and adds JAVA_HOME and DS_SYSTEM_ENCODING if they are absent. It then has
 * SuScriptGenerator write the script, sets the script's mode and owner, and runs an optional
 * pre-execute action. Finally it launches the script through su or sudo, using a command array
 * built from a configurable format. Script mode, location, actions and formats come from system
 * properties read when each instance is created, while the charset is resolved once per class. If
 * launch fails, the post-execute action runs and the script is deleted here; otherwise both pass
 * to the returned process wrapper.
 */
package com.torrotix.shell.impersonation.unix;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixCommandUnavailableException;
import com.torrotix.process.NativeProcess;
import com.torrotix.shell.impersonation.ImpersonateCommand;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * An implementation class which runs a command as a (possibly) different Unix
 * user.
 */
class UnixImpersonateCommand implements ImpersonateCommand {

    private static final Logger log =
        Logger.getLogger(UnixImpersonateCommand.class);

    /**
     * Holder class: the TempFileBuilder is built on the first getTempFileBuilder call, and JVM
     * class initialization makes that happen once even with concurrent callers.
     */
    private static final class TempFileBuilderInitializer {
        private static final TempFileBuilder instance =
            new TempFileBuilder();
    }

    /**
     * Holder class: the static block runs once, on the first getCharset call, and its result is
     * kept for the life of the class, so later edits to the properties file are not seen.
     */
    private static final class CharsetInitializer {
        private static final Charset charset;

        static {
            Charset ch = null;
            try {
                // If AGENT_HOME is unset, getenv returns null and File treats the child path as
                // relative to the current directory.
                File file = new File(System.getenv("AGENT_HOME"),
                    "conf/agent/installed.properties");

                Properties props = loadProps(file);
                // A missing system.default.encoding passes a null name to forName, which throws.
                // Like a missing file or an unknown charset, that lands in the catch and leaves ch
                // null.
                ch = Charset.forName(
                    props.getProperty("system.default.encoding"));

                if (log.isDebugEnabled()) {
                    log.debug("Charset is: " + ch.name());
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        "There was an exception getting the charset: ", e);
                }
            }

            // ch is null here only when an exception was caught above.
            if (ch == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not get a Charset from the agent's "
                        + "installed.properties, using UTF-8");
                }
                ch = IO.utf8();
            }

            charset = ch;
        }

        /**
         * Loads the properties file via Properties.load(Reader) when that
         * method is available, otherwise via an InputStream.
         */
        static Properties loadProps(File file) throws IOException {
            // Null if Properties.load(Reader) is not available.
            Method loadWithReader;
            // The Reader overload is looked up by reflection. If the lookup fails, loadWithReader
            // stays null and only the InputStream path below runs.
            try {
                loadWithReader = Properties.class
                    .getMethod("load", Reader.class);
            } catch (Exception getX) {
                loadWithReader = null;
            }

            Properties props = null;

            if (loadWithReader != null) {
                Properties p = new Properties();
                Reader in = IO.reader(file);
                try {
                    // A failure inside load(Reader) is only logged. props stays null, so the same
                    // file is read again through the stream path.
                    loadWithReader.invoke(p, in);
                    props = p;
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                            "Failed to load properties with load(Reader)", e);
                    }
                } finally {
                    in.close();
                }
            }

            if (props == null) {
                props = new Properties();
                InputStream in = new FileInputStream(file);
                try {
                    // Properties.load(InputStream) decodes the bytes as ISO-8859-1 with escapes.
                    props.load(in);
                } finally {
                    in.close();
                }
            }

            return props;
        }
    }

    private static TempFileBuilder getTempFileBuilder() {
        return TempFileBuilderInitializer.instance;
    }

    /**
     * The first call triggers CharsetInitializer. The result is never null because the initializer
     * falls back to UTF-8.
     */
    private static Charset getCharset() {
        return CharsetInitializer.charset;
    }

    /**
     * The saved impersonation configuration.
     */
    private final ImpersonationToken impersonationToken;

    /**
     * The command line to execute.
     */
    private final List<String> commandLine;

    /**
     * The working directory.
     */
    private final String workDir;

    /**
     * The environment variables.
     */
    private final Map<String, String> environment;

    /**
     * The process I/O definition.
     */
    private final com.torrotix.process.jdk7.ProcessBuilder.Redirect redirectInput;
    private final com.torrotix.process.jdk7.ProcessBuilder.Redirect redirectOutput;
    /**
     * redirectError may be null, in which case execute merges standard error into standard output.
     */
    private final com.torrotix.process.jdk7.ProcessBuilder.Redirect redirectError;

    /**
     * Unix command utility.
     */
    private final Unix unix = new Unix();

    /**
     * The script file mode.
     */
    private final int scriptMode =
        Integer.parseInt(
            System.getProperty(
                "com.torrotix.shell.impersonation.unix.scriptMode",
                "0755"), 8);

    /**
     * The location for scripts to live.
     */
    private final File scriptLocation =
        new File(
            System.getProperty(
                "com.torrotix.shell.impersonation.unix.scriptLocation",
                System.getProperty("java.io.tmpdir")));

    /**
     * Command to run after the script has been created and before the script
     * is executed.
     */
    private final String scriptPreExecuteAction =
        System.getProperty(
            "com.torrotix.shell.impersonation.unix.scriptPreExecuteAction");

    /**
     * Command to run after the script has finished.
     */
    private final String scriptPostExecuteAction =
        System.getProperty(
            "com.torrotix.shell.impersonation.unix.scriptPostExecuteAction",
            "");

    /*
      sudoImpersonationFormat = sudo -n -u root /tmp/foo.sh

      %s = "sudo"
      %u = "root"
      %c = "/tmp/foo.sh"
    */
    private final String sudoImpersonationFormat =
        System.getProperty(
                "com.torrotix.shell.impersonation.unix.sudoFormat",
                "%s -n -u %u %c");

    /*
      sudoGroupImpersonationFormat = sudo -n -u root -g admin /tmp/foo.sh

      %s = "sudo"
      %u = "root"
      %g = "admin"
      %c = "/tmp/foo.sh"
    */
    private final String sudoGroupImpersonationFormat =
        System.getProperty(
                "com.torrotix.shell.impersonation.unix.sudoGroupFormat",
                "%s -n -u %u -g %g %c");

    /*
      suImpersonationFormat = su - root -c /tmp/foo.sh

      %s = "su"
      %u = "root"
      %c = "/tmp/foo.sh"
     */
    private final String suImpersonationFormat =
        System.getProperty(
                "com.torrotix.shell.impersonation.unix.suFormat",
                "%s - %u -c %c");

    /**
     * Constructor.
     *
     * @see #execute()
     */
    public UnixImpersonateCommand(
            ImpersonationToken impersonationToken,
            List<String> commandLine,
            String workDir,
            Map<String, String> environment,
            com.torrotix.process.jdk7.ProcessBuilder.Redirect redirectInput,
            com.torrotix.process.jdk7.ProcessBuilder.Redirect redirectOutput,
            com.torrotix.process.jdk7.ProcessBuilder.Redirect redirectError) {
        if (impersonationToken == null) {
            throw new NullPointerException("impersonationToken");
        }

        if (commandLine == null) {
            throw new NullPointerException("commandLine");
        }

        if (workDir == null) {
            throw new NullPointerException("workDir");
        }

        if (environment == null) {
            throw new NullPointerException("environment");
        }

        // Input must be PIPE or READ, and output must be PIPE, WRITE or APPEND. A non-null error
        // redirect takes the same types as output, and any other type is rejected.
        if (redirectInput == null) {
            throw new NullPointerException("redirectInput");
        } else {
            com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type inputType =
                redirectInput.type();
            if (inputType != com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.PIPE
                    && inputType !=
                    com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.READ) {
                throw new IllegalArgumentException("Invalid input redirect");
            }
        }

        if (redirectOutput == null) {
            throw new NullPointerException("redirectOutput");
        } else {
            com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type outputType =
                redirectOutput.type();
            if (outputType != com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.PIPE
                    && outputType != com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.WRITE
                    && outputType !=
                    com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.APPEND) {
                throw new IllegalArgumentException("Invalid output redirect");
            }
        }

        if (redirectError != null) {
            com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type errorType =
                redirectError.type();
            if (errorType != com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.PIPE
                    && errorType != com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.WRITE
                    && errorType !=
                        com.torrotix.process.jdk7.ProcessBuilder.Redirect.Type.APPEND) {
                throw new IllegalArgumentException("Invalid error redirect");
            }
        }

        // Checked after the null and redirect checks, so an empty list with a bad redirect reports
        // the redirect.
        if (commandLine.size() < 1) {
            throw new IllegalArgumentException("commandLine empty");
        }

        this.impersonationToken = impersonationToken;
        // Copied and wrapped unmodifiable, so later changes to the caller's list or map do not
        // reach the script.
        this.commandLine = Collections.unmodifiableList(
            new ArrayList<String>(commandLine));
        this.workDir = workDir;
        this.environment = Collections.unmodifiableMap(
            new HashMap<String, String>(environment));
        this.redirectInput = redirectInput;
        this.redirectOutput = redirectOutput;
        this.redirectError = redirectError;
    }

    /**
     * Implementation of {@link ImpersonateCommand#execute()}:
     *
     * <ul>
     * <li>create a temporary script</li>
     * <li>assign temporary script ownership to the user to run as</li>
     * <li>execute the script by using su or sudo to run as the user</li>
     * </ul>
     */
    public NativeProcess execute() throws IOException {
        String user = this.impersonationToken.getUser();
        // scriptLocation comes from its system property and defaults to java.io.tmpdir.
        File suScript = getTempFileBuilder().build(
            "command-script-",
            ".sh",
            this.scriptLocation);

        // Add JAVA_HOME and the system encoding to the script environment
        // unless they are already set.
        Map<String, String> env = new HashMap<String, String>(environment);
        // Working on a copy keeps the stored environment unmodified. Values the caller supplied
        // win over these defaults, and JAVA_HOME defaults to the java.home of this JVM.
        if (!env.containsKey("JAVA_HOME")) {
            env.put("JAVA_HOME", System.getProperty("java.home"));
        }

        if (!env.containsKey("DS_SYSTEM_ENCODING")) {
            env.put("DS_SYSTEM_ENCODING", getCharset().toString());
        }

        // The script is written in the same charset that DS_SYSTEM_ENCODING advertises.
        SuScriptGenerator generator = new SuScriptGenerator(
            this.unix,
            this.commandLine,
            env,
            new File(this.workDir),
            getCharset());

        String[] command;
        // prepared becomes true only once the launch command is built. Any exception before that
        // deletes the script in the finally block, so no half-prepared file is left, while a
        // prepared script is kept for the process.
        boolean prepared = false;
        try {
            generator.writeTo(suScript);

            try {
                // scriptMode is parsed in base 8 from its property, so the default 0755 is 493. If
                // chmod or chown throws, chmod is retried alone and chown is not tried again. A
                // second chmod failure propagates, and the finally block deletes the script.
                this.unix.chmod(suScript, this.scriptMode);

                // Chown only if we can; otherwise only the chmod is applied.
                this.unix.chown(suScript, user);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Impersonation chown failed for script: "
                        + e.getMessage());
                    // %04o prints the mode back in octal, for example 493 as 0755.
                    log.debug("Applying chmod "
                            + String.format("%04o", this.scriptMode)
                            + " to temp script");
                }

                this.unix.chmod(suScript, this.scriptMode);
            }

            if (this.scriptPreExecuteAction != null) {
                // The action runs only when its property is set to something other than blanks.
                if (this.scriptPreExecuteAction.trim().length() > 0) {
                    NativeProcessActions
                        .runPreExecuteAction(suScript,
                                             this.scriptPreExecuteAction,
                                             user,
                                             this.scriptLocation,
                                             this.workDir);
                }
            }

            // The absolute path keeps the su or sudo command independent of the directory it
            // starts in.
            String impersonatedCommand = suScript.getAbsolutePath();
            if (this.impersonationToken.isUseSudo()) {
                // An exception while building the command leaves execute before prepared is set,
                // so the script is deleted.
                command = createSudoCommand(user, impersonatedCommand);
            } else {
                command = createSuCommand(user, impersonatedCommand);
            }
            prepared = true;
        } finally {
            if (!prepared) {
                suScript.delete();
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Running command as Unix user " + user);
            log.debug("Command: " + Arrays.asList(command));
        }

        com.torrotix.process.jdk7.ProcessBuilder builder =
            new com.torrotix.process.jdk7.ProcessBuilder(command);
        // The launched process gets the global environment, not env; env values reach the command
        // only through the assignments the script makes. No directory is set on the builder,
        // because the working directory was given to the script generator.
        Environment.getGlobalInstance().copyTo(builder.environment());
        builder.redirectInput(this.redirectInput);
        builder.redirectOutput(this.redirectOutput);

        if (this.redirectError != null) {
            builder.redirectError(this.redirectError);
        } else {
            // With no error redirect, standard error is merged into standard output.
            builder.redirectErrorStream(true);
        }

        if (log.isTraceEnabled()) {
            log.trace("Command: " + builder.command());
            log.trace("Work dir: " + builder.directory());
            log.trace("Input: " + builder.redirectInput());
            log.trace("Output: " + builder.redirectOutput());

            if (builder.redirectErrorStream()) {
                log.trace("Error: merge");
            } else {
                log.trace("Error: " + builder.redirectError());
            }

            log.trace("Environment: " + builder.environment());
        }

        NativeProcess delegate = null;
        try {
            delegate = builder.start();
        } catch (IOException ioE) {
            // The command is joined with single spaces only for the log message, and arguments are
            // not quoted.
            StringBuilder commandString = new StringBuilder();

            for (String argument : command) {
                if (commandString.length() > 0) {
                    commandString.append(' ');
                }
                commandString.append(argument);
            }

            log.error("Could not start " + commandString);
            log.debug("Running scriptPostExecuteAction");
            // If start fails, the post-execute action runs here, the script is deleted and the
            // original exception is rethrown. On success, the script and action are handed to the
            // returned process wrapper.
            NativeProcessActions
                .runPostExecuteAction(
                        suScript,
                        this.scriptPostExecuteAction,
                        user,
                        this.workDir);
            // Deleted after the post action so that action can still see the file; the IOException
            // is then rethrown unchanged.
            suScript.delete();

            throw ioE;
        }

        // On success the wrapper takes over the script and the post-execute action, which defaults
        // to an empty string when its property is unset.
        return new NativeProcessPostExecuteAction(delegate, suScript,
                this.scriptPostExecuteAction, user, this.workDir);
    }

    /**
     * The format is split on single spaces, and only tokens exactly equal to %s, %u or %c are
     * replaced; other tokens pass through. With the default format, user root and script
     * /tmp/x.sh, the result is the su path, -, root, -c, /tmp/x.sh. Two adjacent spaces yield an
     * empty argument, and a placeholder inside a longer token is left as is.
     */
    private String[] createSuCommand(String user, String impersonatedCommand)
            throws UnixCommandUnavailableException {

        // "%s" is replaced by the su path, "%u" by the user and "%c" by the
        // script to run.
        String[] command = this.suImpersonationFormat.split(" ");
        for (int i = 0; i < command.length; i++) {
            if (command[i].equals("%s")) {
                command[i] = this.unix.suPath();
            } else if (command[i].equals("%u")) {
                command[i] = user;
            } else if (command[i].equals("%c")) {
                command[i] = impersonatedCommand;
            }
        }

        return command;
    }

    private String[] createSudoCommand(String user, String impersonatedCommand)
            throws UnixCommandUnavailableException {

        String[] command;
        String group = this.impersonationToken.getGroup();
        // A null or blank group selects the format without -g. Otherwise the group format is used
        // and %g is also replaced; for example, group admin gives the sudo path, -n, -u, root, -g,
        // admin, then the script.
        if ((group == null) || (group.trim().length() == 0)) {
            command = this.sudoImpersonationFormat.split(" ");
            for (int i = 0; i < command.length; i++) {
                if (command[i].equals("%s")) {
                    command[i] = this.unix.sudoPath();
                } else if (command[i].equals("%u")) {
                    command[i] = user;
                } else if (command[i].equals("%c")) {
                    command[i] = impersonatedCommand;
                }

            }
        } else {
            command = this.sudoGroupImpersonationFormat.split(" ");
            for (int i = 0; i < command.length; i++) {
                if (command[i].equals("%s")) {
                    command[i] = this.unix.sudoPath();
                } else if (command[i].equals("%u")) {
                    command[i] = user;
                } else if (command[i].equals("%c")) {
                    command[i] = impersonatedCommand;
                } else if (command[i].equals("%g")) {
                    command[i] = group;
                }
            }
        }

        return command;
    }
}
