/*
 * Launches a command as the token's user through the helper's impersonate command and returns the
 * running helper process. The constructor checks and copies every argument, so a bad redirect or
 * an empty command line fails there rather than halfway through writing options. execute() starts
 * a new helper on each call, writes the full option set in a fixed order, and returns the process
 * only if the status is OK.
 */
package com.torrotix.shell.impersonation.windows;

import com.torrotix.process.NativeProcess;
import com.torrotix.process.jdk7.ProcessBuilder;
import com.torrotix.shell.impersonation.ImpersonateCommand;
import com.torrotix.shell.impersonation.ImpersonationToken;
import com.torrotix.winapi.WindowsUserName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class WindowsImpersonateCommand implements ImpersonateCommand {
    private final ImpersonationToken impersonationToken;
    private final List<String> commandLine;
    private final String workDir;
    /**
     * Unmodifiable, case-insensitive copy made at construction, so later changes to the caller's
     * map are not seen.
     */
    private final Map<String, String> environment;
    private final ProcessBuilder.Redirect redirectInput;
    private final ProcessBuilder.Redirect redirectOutput;
    /**
     * May be null; it is then sent as merge.
     */
    private final ProcessBuilder.Redirect redirectError;

    //---------------------------------------------------------------------------------------------
    // Static Methods
    //---------------------------------------------------------------------------------------------

    private static Map<String, String> newCaseInsensitiveMap(Map<String, String> map) {
        // Keys that differ only in case collapse into one entry. TreeMap keeps the first key and
        // takes the later value, so {Path=a, PATH=b}, iterated in that order, gives one key Path
        // with value b.
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(map);
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------------------

    public WindowsImpersonateCommand(ImpersonationToken impersonationToken,
            List<String> commandLine, String workDir, Map<String, String> environment,
            ProcessBuilder.Redirect redirectInput, ProcessBuilder.Redirect redirectOutput,
            ProcessBuilder.Redirect redirectError) {
        super();

        if (impersonationToken == null) {
            throw new NullPointerException("impersonationToken"); //$NON-NLS-1$
        }

        if (commandLine == null) {
            throw new NullPointerException("commandLine"); //$NON-NLS-1$
        }

        // Required here, although Impersonater.setDirectory itself would send a null directory as
        // null.
        if (workDir == null) {
            throw new NullPointerException("workDir"); //$NON-NLS-1$
        }

        if (environment == null) {
            throw new NullPointerException("environment"); //$NON-NLS-1$
        }

        if (redirectInput == null) {
            throw new NullPointerException("redirectInput"); //$NON-NLS-1$
        }
        // These are the same type rules as Impersonater.setInput, setOutput and setError, applied
        // early so a command cannot be built with a redirect those setters would reject.
        ProcessBuilder.Redirect.Type inputType = redirectInput.type();
        if (inputType != ProcessBuilder.Redirect.Type.PIPE &&
                inputType != ProcessBuilder.Redirect.Type.READ) {
            throw new IllegalArgumentException("Invalid input redirect"); //$NON-NLS-1$
        }

        if (redirectOutput == null) {
            throw new NullPointerException("redirectOutput"); //$NON-NLS-1$
        }
        ProcessBuilder.Redirect.Type outputType = redirectOutput.type();
        if (outputType != ProcessBuilder.Redirect.Type.PIPE &&
                outputType != ProcessBuilder.Redirect.Type.WRITE &&
                outputType != ProcessBuilder.Redirect.Type.APPEND) {
            throw new IllegalArgumentException("Invalid output redirect"); //$NON-NLS-1$
        }

        if (redirectError != null) {
            ProcessBuilder.Redirect.Type errorType = redirectError.type();
            if (errorType != ProcessBuilder.Redirect.Type.PIPE &&
                    errorType != ProcessBuilder.Redirect.Type.WRITE &&
                    errorType != ProcessBuilder.Redirect.Type.APPEND) {
                throw new IllegalArgumentException("Invalid error redirect"); //$NON-NLS-1$
            }
        }

        if (commandLine.size() < 1) {
            throw new IllegalArgumentException("commandLine empty"); //$NON-NLS-1$
        }

        this.impersonationToken = impersonationToken;
        // The list is copied and made unmodifiable, so later changes to the caller's list do not
        // affect execute().
        this.commandLine = Collections.unmodifiableList(new ArrayList<String>(commandLine));
        this.workDir = workDir;
        this.environment = Collections.unmodifiableMap(newCaseInsensitiveMap(environment));
        this.redirectInput = redirectInput;
        this.redirectOutput = redirectOutput;
        this.redirectError = redirectError;
    }

    //---------------------------------------------------------------------------------------------
    // Methods : ImpersonateCommand
    //---------------------------------------------------------------------------------------------

    @Override
    public NativeProcess execute() throws IOException {
        Impersonater impersonater = new Impersonater("impersonate"); //$NON-NLS-1$

        impersonater.execute();
        configureImpersonater(impersonater);
        ImpersonaterStatus status = impersonater.getStatus();
        // A failed status has already released the helper, so the caller gets this exception
        // rather than a process.
        if (!status.isOk()) {
            throw new ImpersonaterException(status);
        }

        // The returned process is the helper started in execute() above.
        return impersonater.getProcess();
    }

    //---------------------------------------------------------------------------------------------
    // Implementation
    //---------------------------------------------------------------------------------------------

    private void configureImpersonater(Impersonater impersonater) throws IOException {
        // A fresh mutable copy is needed because the field is unmodifiable. The lookup ignores
        // case, so a caller's java_home or Java_Home suppresses the default.
        Map<String, String> env = newCaseInsensitiveMap(environment);
        if (!env.containsKey("JAVA_HOME")) { //$NON-NLS-1$
            // The default is the running JVM's installation directory, taken from the java.home
            // property.
            env.put("JAVA_HOME", System.getProperty("java.home")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        WindowsUserName user = WindowsUserName.parse(impersonationToken.getUser());
        impersonater.setUser(user.getUser());
        impersonater.setDomain(user.getDomain());
        impersonater.setPassword(impersonationToken.getPassword());
        // Window station and desktop are fixed values, not taken from the caller.
        impersonater.setWindowStation("winsta0"); //$NON-NLS-1$
        impersonater.setDesktop("default"); //$NON-NLS-1$
        impersonater.setDirectory(workDir);
        // Sends "Command null", so the program is named only through the CommandLine option.
        impersonater.setCommand(null);
        impersonater.setCommandLine(commandLine);
        impersonater.setEnvironment(env);
        impersonater.setInput(redirectInput);
        impersonater.setOutput(redirectOutput);
        impersonater.setError(redirectError);

        // Lines reach the helper in the order of the calls above; configurationComplete() must
        // come last.
        impersonater.configurationComplete();
    }

}
