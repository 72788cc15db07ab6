package com.torrotix.shell;

import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.process.NativeProcess;
import com.torrotix.process.jdk7.ProcessBuilder;
import com.torrotix.process.jdk7.ProcessBuilder.Redirect;
import com.torrotix.process.jdk7.ProcessBuilderUtil;
import com.torrotix.shell.impersonation.GetEnvCommand;
import com.torrotix.shell.impersonation.ImpersonateCommand;
import com.torrotix.shell.impersonation.ImpersonationCommandFactory;
import com.torrotix.shell.impersonation.ImpersonationToken;
import com.torrotix.shell.impersonation.unix.UnixImpersonationCommandFactory;
import com.torrotix.shell.impersonation.windows.WindowsImpersonateCommandFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A Shell invokes executables in an environment which 
 * matches the running process environment by default, optionally
 * patched with additional environment variables.
 */
public class Shell {

    private static final Logger log = Logger.getLogger(Shell.class.getName());

    /**
     * @return an array containing the current environment as EnvVar objects
     * 
     * @throws ShellException
     * @throws IOException
     */
    public static EnvVar[] getEnvironment() throws ShellException, IOException {
        // Reads the environment of this process, not of an impersonated user; see
        // getBaseEnvironment for that case.
        Map<String, String> environment = Environment.getGlobalInstance().toImmutableMap();
        List<EnvVar> list = new ArrayList<EnvVar>();

        for (Map.Entry<String, String> entry : environment.entrySet()) {
            list.add(new EnvVar(entry.getKey(), entry.getValue()));
        }
        
        EnvVar[] result = list.toArray(new EnvVar[list.size()]);
        
        return result;
    }

    /**
     * @return true if the environment is case-sensitive (false for Windows 
     * and VMS)
     */
    public static boolean isCaseSensitive() {
        return !(Os.isFamily("windows") || Os.isFamily("vms"));
    }
    
    /**
     * @param name variable name
     * 
     * @return the environment variable value by name or null if undefined;
     * 
     * @throws ShellException
     * @throws IOException
     */
    public static String getEnvVarValue(String name) throws ShellException,
            IOException {
        return Environment.getGlobalInstance().get(name);
    }
    
    /**
     * Converts an array of EnvVars to an array of String
     * 
     * @param envVarArray input
     * @return output
     */
    protected static String[] toStringArray(EnvVar[] envVarArray) {
        String[] result = new String[envVarArray.length];
        
        for (int i = 0; i < envVarArray.length; i++) {
            // Produces "NAME=value" entries, e.g. PATH=/bin; values are written unmasked even when
            // secure.
            result[i] = envVarArray[i].getName() + "=" + envVarArray[i].getValue();
        }
        
        return result;
    }

    /**
     * @return a new map suitable for accessing environment values, using 
     * case-sensitive policy of the OS family
     */
    public static Map<String, String> newEnvironmentMap() {
        Map<String, String> result;
        if (isCaseSensitive()) {
            result = new HashMap<String, String>();
        }
        else {
            // Keys ignore case, so "Path" and "PATH" share one entry and the last put wins.
            result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        }
        
        return result;
    }

    /**
     * @param m a map to copy data to the new map
     * @return a new map containing the given map copied to it and suitable for 
     * accessing environment values, using 
     * case-sensitive policy of the OS family
     */
    public static Map<String, String> newEnvironmentMap(Map<String, String> m) {
        Map<String, String> result;
        if (isCaseSensitive()) {
            result = new HashMap<String, String>(m);
        }
        else {
            result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            // Copying through putAll makes keys that differ only in case collapse into one; a
            // HashMap would keep both.
            result.putAll(m);
        }
        
        return result;
    }
    
    /**
     * @return a new set suitable for holding environment data, using a
     * case-insensitive comparison based on EnvVar.getName(), if in use, or 
     * otherwise regular equality based on the implementation of equals() in 
     * EnvVar.
     */
    public static Set<EnvVar> newEnvironmentSet() {
        Set<EnvVar> result;
        if (isCaseSensitive()) {
            result = new HashSet<EnvVar>();
        }
        else {
            // Ordered by name ignoring case, so two vars differing only in letter case count as
            // one element.
            result = new TreeSet<EnvVar>(EnvVar.CASE_INSENSITIVE_ORDER);
        }
        
        return result;
    }

    /**
     * @param c a collection of EnvVars to copy to the new set
     * @return a new set containing all EnvVars found in the given collection 
     * and suitable for holding environment data, using a
     * case-insensitive comparison based on EnvVar.getName(), if in use, or 
     * otherwise regular equality based on the implementation of equals() in 
     * EnvVar.
     */
    public static Set<EnvVar> newEnvironmentSet(Collection<? extends EnvVar> c) {
        Set<EnvVar> result;
        if (isCaseSensitive()) {
            result = new HashSet<EnvVar>(c);
        }
        else {
            result = new TreeSet<EnvVar>(EnvVar.CASE_INSENSITIVE_ORDER);
            // An element whose name matches an existing one ignoring case is not added; the first
            // one kept wins.
            result.addAll(c);
        }
        
        return result;
    }

    /**
     * Picks the impersonation implementation once per Shell, from the OS family.
     */
    private static ImpersonationCommandFactory newImpersonationCommandFactory() {
        if (Os.isFamily("windows")) {
            return new WindowsImpersonateCommandFactory();
        }
        else {
            return new UnixImpersonationCommandFactory();
        }
    }

    /**
     * Provides a (non-null) factory for the platform's impersonation
     * commands
     */
    protected final ImpersonationCommandFactory impersonationFactory;
    
    /**
     * This represents the actual command to be executed.
     */
    protected CommandLine commandLine;

    /**
     * This is the hint to use for the directory in which to start
     * the command with. It may not be set in which case, this 
     * is null.
     */
    protected File workDir;

    /**
     * This represents the set of environment variables to be used for
     * the command.
     */
    protected Set<EnvVar> envVarSet;

    /**
     * This contains the original base environment acquired lazily and 
     * used to construct the patched env var array
     */
    protected Set<EnvVar> baseEnvironment;

    /**
     * This represents the underlying process instance 
     * used if non-daemon. The various I/O streams should be accessed
     * on this if required.
     */
    protected Process process;

    /**
     * This is the exit value, cached by getExitValue once the
     * process has terminated.
     */
    protected int exitValue;

    /**
     * This flag is set to track if Shell instance has attempted
     * to kill the process instance. It is used to distinguish
     * between a InterruptedException due to Shell.killProcess
     * being called vs an application calling Process.destroy
     * directly
     */
    protected boolean processKilled;

    /**
     * Whether or not this is intended to launch a daemon native
     * process. This affects the plumbing (or lack thereof).
     */
    protected boolean daemon;
    
    /**
     * If set, then stdout is redirected to the given file.
     */
    protected File outputFile;
    
    /**
     * The impersonation token, if set.
     */
    protected ImpersonationToken impersonationToken;
    
    
    protected Unix unix;


    /**
     * All four constructors set the same fields and differ only in how commandLine is built; keep
     * them in step.
     */
    public Shell(String commandStr) {
        this.commandLine = new CommandLine(new ApacheCommandline(commandStr).getCommandline());
        this.impersonationFactory = newImpersonationCommandFactory();
        this.workDir = null;
        this.envVarSet = newEnvironmentSet();
        
        this.process = null;
        // Integer.MIN_VALUE marks "exit code not yet known"; getExitValue and isCompleted rely on
        // it.
        this.exitValue = Integer.MIN_VALUE;
        this.processKilled = false;
        this.daemon = false;
        this.outputFile = null;
        this.impersonationToken = null;
        this.unix = new Unix();
    }
    

    public Shell(String[] commandArray) {
        this.commandLine = new CommandLine(commandArray);
        this.impersonationFactory = newImpersonationCommandFactory();
        this.workDir = null;
        this.envVarSet = newEnvironmentSet();
        
        this.process = null;
        this.exitValue = Integer.MIN_VALUE;
        this.processKilled = false;
        this.daemon = false;
        this.outputFile = null;
        this.impersonationToken = null;
        this.unix = new Unix();
    }
    
    public Shell(CommandLine commandLine) {
        this.commandLine = commandLine;
        this.impersonationFactory = newImpersonationCommandFactory();
        this.workDir = null;
        this.envVarSet = newEnvironmentSet();
        
        this.process = null;
        this.exitValue = Integer.MIN_VALUE;
        this.processKilled = false;
        this.daemon = false;
        this.outputFile = null;
        this.impersonationToken = null;
        this.unix = new Unix();
    }
    
    public Shell(List<String> command) {
        this.commandLine = new CommandLine(command);
        this.impersonationFactory = newImpersonationCommandFactory();
        this.workDir = null;
        this.envVarSet = newEnvironmentSet();
        
        this.process = null;
        this.exitValue = Integer.MIN_VALUE;
        this.processKilled = false;
        this.daemon = false;
        this.outputFile = null;
        this.impersonationToken = null;
        this.unix = new Unix();
    }

    public CommandLine getCommandLine() {
        return this.commandLine;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }
    
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }
    
    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
        // reset the base environment so it gets reloaded for the new impersonation token
        this.baseEnvironment = null;
    }

    public void setWorkingDirectoryName(String wdName) {
        // Null is rejected, but a blank name means the current directory ".".
        if (wdName == null) {
            throw new IllegalArgumentException("Specified work dir is null");
        }
        
        if (wdName.trim().length() == 0) {
            wdName = ".";
        }

        setWorkingDirectory(new File(wdName));
    }

    public String getWorkingDirectoryName() {
        String result = null;
        
        if (workDir != null) {
            result = workDir.getAbsolutePath();
        }
        
        return result;
    }

    public void setWorkingDirectory(File wd) {
        // The existence and directory checks run only without an impersonation token, so the token
        // must be set before this call to skip them. A null wd throws NullPointerException here
        // unless a token is set.
        if (impersonationToken == null) {
            if (!wd.exists()) {
                throw new IllegalArgumentException("Specified work dir does not exist: " + wd.getAbsolutePath());
            }

            if (!wd.isDirectory()) {
                throw new IllegalArgumentException("Specified work dir is not a directory: " + wd.getAbsolutePath());
            }
        }

        // With a token set, a null directory is stored as is and later reported as a null name.
        workDir = wd;
    }

    public File getWorkingDirectory() {
        return workDir;
    }

    public void addEnvironmentVariable(String name, String value) {
        addEnvironmentVariable(new EnvVar(name, value));
    }

    public void addEnvironmentVariable(String name, String value,
            boolean secure) {
        addEnvironmentVariable(new EnvVar(name, value, secure));
    }

    public void addEnvironmentVariable(EnvVar var) {
        // Has to remove the previous variable if it exists
        // because the set's equality test does not consider
        // the value, so add alone would keep the old entry
        envVarSet.remove(var);
        envVarSet.add(var);
    }

    public EnvVar[] getEnvironmentVariableArray() {
        // Order follows the set: sorted by name ignoring case on Windows and VMS, unspecified
        // otherwise.
        EnvVar[] result = new EnvVar[envVarSet.size()];

        envVarSet.toArray(result);

        return result;
    }

    public Process getProcess() {
        return process;
    }

    public OutputStream getOutputStream() {
        OutputStream result = null;
        
        if (process != null) {
            result = process.getOutputStream();
        }
        
        return result;
    }
    
    public InputStream getErrorStream() {
        InputStream result = null;
        
        if (process != null) {
            result = process.getErrorStream();
        }

        return result;
    }

    public InputStream getInputStream() {
        InputStream result = null;
        
        if (process != null) {
            result = process.getInputStream();
        }
        
        return result;
    }

    public int getExitValue() {
        // Caches the exit code once the process has ended; until then, or when no process was
        // kept, this stays Integer.MIN_VALUE.
        if (exitValue == Integer.MIN_VALUE) {
            if (process != null) {
                try {
                    exitValue = process.exitValue();
                }
                catch (IllegalThreadStateException itse) {
                    // not terminated yet
                    if (log.isDebugEnabled()) {
                        log.debug("Attempted to get exit code "
                                + "for running process " + process, itse);
                    }
                }
            }
        }

        return exitValue;
    }

    /**
     * Provides an EnvVar array representing the current environment but
     * with the localized environment variables of this instance "patched"
     * into the array. This is done according to the case sensitivity of 
     * the underlying OS family used.
     * @return an array containing the patched in entries.
     * 
     * @throws ShellException
     * @throws IOException
     */
    public EnvVar[] getPatchedEnvVarArray() throws ShellException, IOException {
        // A mutable working set is used for combining with the localized 
        // environment variables. The operation here is a "patching" operation
        // which favors overwriting the global values with the patched ones.
        Set<EnvVar> variables = newEnvironmentSet(getBaseEnvironment());
        // Local values come from a set, so there is at most one local entry per name under the OS
        // case rule.
        EnvVar[] localVarArray = getEnvironmentVariableArray();

        boolean caseSensitive = isCaseSensitive();
        
        for (EnvVar newVar : localVarArray) {
            boolean found = false;
            // see if the new var already exists in the set and is replaced...
            for (EnvVar var : variables) {
                if (caseSensitive) {
                    // On case-sensitive systems "Path" and "PATH" are different variables;
                    // elsewhere they match.
                    found = var.getName().equals(newVar.getName());
                }
                else {
                    found = var.getName().equalsIgnoreCase(newVar.getName());
                }
                if (found) {
                    // overwrite the base entry with the local one
                    var.setName(newVar.getName());
                    var.setValue(newVar.getValue());
                    var.setSecure(newVar.isSecure());
                    // Stop at the first match; the set holds at most one entry per name under its
                    // comparison.
                    break;
                }
            }
            // if the var is new, add it
            if (!found) {
                // No entry with this name exists at this point, so the add always inserts.
                variables.add(newVar);
            }
        }
        
        EnvVar[] result = variables.toArray(new EnvVar[variables.size()]);

        return result;
    }

    /**
     * This executes the process. Call this after setting the
     * intended parameters (command args, env vars, work dir, etc).
     * Once invoked, this starts the process but does not block. Use
     * the waitForCompletion call, if desired, to wait for the 
     * process to complete.
     */
    public synchronized void execute() throws ShellException {
        try {
            if (impersonationToken == null) {
                // Each call starts a new process; a non-daemon start replaces the earlier process
                // reference.
                executeAsSelf();
            }
            else {
                executeAsImpersonator();
            }
        }
        catch (ShellException ex) {
            // ShellExceptions pass through unwrapped so their messages are not prefixed twice.
            throw ex;
        }
        catch (Exception ex) {
            Throwable rootCause = getRootCause(ex);

            if (log.isDebugEnabled()) {
                // With debug on, the full stack trace is logged; otherwise only the exception and
                // its root cause.
                log.error(ex.toString(), ex);
            }
            else {
                if (rootCause != ex) {
                    log.error(ex + "(caused by " + rootCause + ")");
                }
                else {
                    log.error(ex.toString());
                }
            }
            
            StringBuilder message = new StringBuilder("Error invoking process: ");
            
            String rootMessage = rootCause.getMessage();
            
            if (rootMessage != null) {
                // Known launch error codes in the root message are mapped to readable text; any
                // other message is passed through as is.
                if (rootMessage.contains("error=2")) {
                    message.append("The executable does not exist or is not on the PATH");
                }
                else if (rootMessage.contains("error=193")) {
                    message.append("The executable is not valid");
                }
                else {
                    message.append(rootMessage);
                }
            }
            else {
                message.append("Unknown cause");
            }
            
            // CommandLine.toString masks secure arguments, so they do not appear in this message.
            message.append(": ").append(commandLine);
            
            throw new ShellException(message.toString(), ex);
        }
    }

    private Set<EnvVar> getBaseEnvironment() throws ShellException,
            IOException {
        // Loaded once and reused until setImpersonationToken clears it.
        if (baseEnvironment == null) {
            // with impersonation, the environment is read through
            // an impersonation subprocess
            Set<EnvVar> set = newEnvironmentSet();
            
            if (impersonationToken == null) {
                set.addAll(Arrays.asList(getEnvironment()));
            }
            else {
                GetEnvCommand getEnv = impersonationFactory.newGetEnvCommand(impersonationToken);
                Map<String, String> map = getEnv.execute();
                
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    set.add(new EnvVar(entry.getKey(), entry.getValue()));
                }
            }
            
            // Unmodifiable, so callers must copy it before adding entries, as
            // getPatchedEnvVarArray does.
            baseEnvironment = Collections.unmodifiableSet(set);
        }
        
        return baseEnvironment;
    }

    private Map<String, String> getPatchedEnvMap() throws ShellException, IOException {
        // Keys follow the OS case policy, so a later put with a case-variant name overwrites the
        // earlier one.
        Map<String, String> result = newEnvironmentMap();

        for (EnvVar v : getPatchedEnvVarArray()) {
            result.put(v.getName(), v.getValue());
        }

        return result;
    }

    private void executeAsSelf() throws ShellException, IOException {
        // Create the process builder for the command line
        ProcessBuilder builder = new ProcessBuilder(
                commandLine.toStringArray());

        builder.directory(workDir);

        Map<String, String> env = builder.environment();
        // Cleared first so the child sees exactly the patched environment, which already contains
        // the base entries.
        env.clear();
        env.putAll(getPatchedEnvMap());

        // Start the process
        if (daemon) {
            // redirect to the null stream device
            ProcessBuilderUtil util = ProcessBuilderUtil.newInstance();
            File nullFile = util.nullDeviceFile();
            
            if (outputFile == null) {
                // No one reads a daemon's streams, so output goes to the null device or the output
                // file rather than to a pipe.
                builder.redirectOutput(nullFile);
            }
            else {
                builder.redirectOutput(outputFile);
            }
            
            // stderr is merged into the same target as stdout.
            builder.redirectErrorStream(true);
            builder.redirectInput(nullFile);

            if (log.isDebugEnabled()) {
                log.debug("Starting a daemon process");
            }

            // Currently we do NOT retain a reference to the external
            // process
            builder.start();
        }
        else {
            // Currently we do retain a reference to the external
            // process
            if (log.isDebugEnabled()) {
                log.debug("Starting a non-daemon process");
            }
            
            if (outputFile != null) {
                // With an output file, stderr is merged into it as well; otherwise both stay
                // readable through getInputStream and getErrorStream.
                builder.redirectOutput(outputFile);
                builder.redirectErrorStream(true);
            }
            
            // Only non-daemon starts keep the process; for daemons waitForCompletion, killProcess
            // and the stream getters see null.
            this.process = builder.start();
        }
    }
    
    private void executeAsImpersonator() throws ShellException, IOException {
        // Pipes by default so a non-daemon caller can read and write the process streams.
        Redirect inputRedirect = Redirect.PIPE;
        Redirect outputRedirect = Redirect.PIPE;
        Redirect errorRedirect = Redirect.PIPE;

        if (daemon) {
            // redirect to the null stream device
            ProcessBuilderUtil util = ProcessBuilderUtil.newInstance();
            File nullFile = util.nullDeviceFile();

            if (outputFile == null) {
                outputRedirect = Redirect.to(nullFile);
            }
            else {
                outputRedirect = Redirect.to(outputFile);
            }

            errorRedirect = null;

            inputRedirect = Redirect.from(nullFile);
        }
        
        // The working directory name is null when none was set.
        ImpersonateCommand impersonate = impersonationFactory.newImpersonateCommand(
                impersonationToken,
                commandLine.toList(),
                getWorkingDirectoryName(),
                getPatchedEnvMap(),
                inputRedirect,
                outputRedirect,
                errorRedirect);
        
        if (log.isDebugEnabled()) {
            log.debug("Executing shell as "+impersonationToken.getUser());
        }
        
        if (daemon) {
            // Daemon processes are released at once and never kept, as in executeAsSelf.
            impersonate.execute().releaseResources();
        }
        else {
            this.process = impersonate.execute();
        }
    }

    /**
     * This waits for the external process to complete. The resources
     * of a native process are released after this completes.
     */
    public void waitForCompletion() throws ShellException {
        // Does nothing when no process was kept, i.e. before execute or after a daemon start.
        if (process != null) {
            try {
                // wait for process to complete
                int exitCode = process.waitFor();
                if (log.isDebugEnabled()) {
                    // Logs the first argument's display value, so a secure executable prints
                    // masked.
                    String command = commandLine.getArgArray()[0].toString();
                    log.debug("Command " + command + " completed with exit code " + exitCode);
                }

                // release the guts of the process
                if (process instanceof NativeProcess) {
                    NativeProcess nativeProcess = (NativeProcess) process;
                    nativeProcess.releaseResources();
                }
            }
            catch (InterruptedException ie) {
                // An interrupt after killProcess is expected and swallowed; any other interrupt is
                // reported.
                if (!processKilled) {
                    throw new ShellException(ie);
                }
            }
            catch (Exception ex) {
                throw new ShellException(ex);
            }
        }
    }

    /**
     * A process that was never started, or a daemon, never counts as completed.
     */
    public boolean isCompleted() {
        int value = getExitValue();

        return value != Integer.MIN_VALUE;
    }

    public boolean isProcessKilled() {
        return processKilled;
    }

    /**
     * This destroys the external process (if currently running).
     */
    public void killProcess() throws ShellException {
        // process may be null... use flag to track if kill was called
        this.processKilled = true;

        if (process != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Killing process - " + process);
                }

                if (process instanceof NativeProcess) {
                    NativeProcess nativeProcess = (NativeProcess) process;
                    // release the guts of the process
                    nativeProcess.destroyTree();
                    nativeProcess.releaseResources();
                }
                else {
                    process.destroy();
                }
            }
            catch (Exception ex) {
                throw new ShellException(ex);
            }
        }
    }

    /**
     * Walks getCause to the innermost throwable; a throwable with no cause is its own root.
     */
    private Throwable getRootCause(Throwable throwable) {
        Throwable result = throwable;
        
        while (throwable != null) {
            result = throwable;
            
            throwable = throwable.getCause();
        }
        
        return result;
    }
}
