/*
 * Runs one plugin step through the plugin runtime and keeps the properties the step produces. run
 * first waits for the runtime to unlock and validates the message. It then creates the working
 * directory, names files under the temp directory and hands everything to a runner. On success,
 * the runner's output properties replace the stored ones. On any Exception, the message is stored
 * under "Exception" and the stack trace is written to log.txt, so run does not throw Exceptions.
 * The getters return string copies of the stored properties.
 */
package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRunnable;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExternalCommandImpl implements ExternalCommand {
    private static final Logger log = Logger.getLogger(ExternalCommandImpl.class);

    private AgentCommandMessage cmd;
    private StepExecutionInfo info;
    private File tempDir;
    private AutomationPluginRuntime runtime;
    /**
     * Starts as the Properties given to the constructor, which is empty for the public
     * constructor. A successful run replaces it with the runner's object, and a failed run adds an
     * "Exception" entry to whatever object it holds at that moment.
     */
    private Properties outputProps;

    public ExternalCommandImpl(AgentCommandMessage cmd,
            StepExecutionInfo info,
            File tempDir,
            AutomationPluginRuntime runtime) {
        this(cmd, info, tempDir, runtime, new Properties());
    }

    /**
     * Package-private so a caller can supply the output Properties. Unlike the other arguments,
     * this one is stored without a null check.
     */
    ExternalCommandImpl(
            AgentCommandMessage cmd,
            StepExecutionInfo info,
            File tempDir,
            AutomationPluginRuntime runtime,
            Properties outProps) {
        this.cmd = Objects.requireNonNull(cmd);
        this.info = Objects.requireNonNull(info);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.runtime = Objects.requireNonNull(runtime);
        this.outputProps = outProps;
    }

    @Override
    public Properties getOutputProps() {
        // Builds a fresh Properties whose keys and values pass through String.valueOf. Caller
        // changes therefore never reach the stored object, and an Integer value 2 comes back as
        // "2".
        Properties returnProps = new Properties();

        for (Entry<Object,Object> e : this.outputProps.entrySet()) {
            returnProps.setProperty(
                    String.valueOf(e.getKey()),
                    String.valueOf(e.getValue()));
        }

        return returnProps;
    }

    @Override
    public Map<String,String> getOutputPropsMap() {
        Map<String,String> map = new HashMap<>();

        for (Entry<Object,Object> e : this.outputProps.entrySet()) {
            map.put(
                    String.valueOf(e.getKey()),
                    String.valueOf(e.getValue()));
        }

        return map;
    }

    /**
     * Invoke the plugin runtime and store the result.
     */
    @Override
    public void run() {
        // Declared outside the try so the catch and the cleanup after it can use them. They stay
        // null when a failure comes before the temp paths are assigned, and then both the log
        // write and the deletes are skipped.
        File tempErrFile = null;
        File tempInputPropsFile = null;
        File tempOutputPropsFile = null;
        File tempEnvPropsFile = null;
        try {
            if (!this.runtime.isSystemUnlocked()) {
                log.info("Waiting for plugin runtime system to unlock: cmd=" + this.cmd.getId());
                runtime.awaitSystemUnlocked();
            }

            log.info("Starting plugin step process: cmd=" + this.cmd.getId());
            String pluginId = this.cmd.getPluginId();
            // Each validation failure throws IllegalArgumentException, which the catch turns into
            // an output property such as Exception="Plugin id must be set". tempErrFile is still
            // null at this point, so no log.txt is written.
            if (StringUtils.isEmpty(pluginId)) {
                throw new IllegalArgumentException("Plugin id must be set");
            }

            String pluginVerStr = this.cmd.getPluginVer();
            if (StringUtils.isEmpty(pluginVerStr)) {
                throw new IllegalArgumentException("Plugin version must be set");
            }
            // A version such as "1.2" makes parseLong throw NumberFormatException, which is
            // recorded the same way.
            long pluginVer = Long.parseLong(pluginVerStr);

            String commandName = this.cmd.getStepName();
            if (StringUtils.isEmpty(commandName)) {
                throw new IllegalArgumentException("Command name must be set");
            }

            String workDirName = this.cmd.getWorkDirName();
            if (StringUtils.isEmpty(workDirName)) {
                throw new IllegalArgumentException("Working directory must be set");
            }
            File workingDir = new File(workDirName);

            String postProcBody = this.cmd.getPostProcBody();
            if (log.isTraceEnabled()) {
                log.trace("Got Post Process Body:");
                log.trace(postProcBody);
            }

            ImpersonationToken impTok = this.cmd.getImpersonationToken();
            if (log.isDebugEnabled()) {
                if (impTok != null) {
                    log.debug("Impersonating as : "+impTok.getUser());
                    log.debug("UseSudo : "+impTok.isUseSudo());
                }
            }

            String pluginHash = this.cmd.getPluginHash();
            String pluginHashDisplay = "<unknown-hash>";
            if (pluginHash != null) {
                pluginHashDisplay = pluginHash;
            }

            log.info(String.format(
                    "Plugin step info: cmd=%s plugin={%s:%s:%s} command={%s} dir={%s}",
                    this.cmd.getId(),
                    pluginId,
                    pluginVerStr,
                    pluginHashDisplay,
                    commandName,
                    workingDir.getAbsolutePath()));

            createWorkingDirectory(workingDir);

            Map<String, String> pluginProps = this.cmd.getProps();
            Map<String, String> envProps = this.cmd.getEnvProps();

            Set<String> secureValues = this.cmd.getSecureValues();
            // A missing set is replaced by an empty one and written back into the message, so the
            // message and the runner share the same set instance.
            if (secureValues == null) {
                secureValues = new HashSet<>();
                this.cmd.setSecureValues(secureValues);
            }

            if (log.isTraceEnabled()) {
                log.trace("Received SECURE VALUES: " + secureValues.size() + " entries.");
            }

            Set<String> propertyNamesToKeepEnvVarsIn = this.cmd.getPropNamesToKeepEnvVarsIn();
            if (propertyNamesToKeepEnvVarsIn == null) {
                propertyNamesToKeepEnvVarsIn = new HashSet<>();
            }
            log.debug("PluginRuntimeServer.handleMessage() executing plugin step");

            // File.delete removes tempDir only when it is a plain file or an empty directory, and
            // its result is ignored. The files below are only paths handed to the runner.
            tempDir.delete();

            // stdOut.txt and log.txt are not deleted at the end of run, so they remain after the
            // step. The three .props files are removed.
            File tempOutFile = new File(tempDir, "stdOut.txt");

            tempErrFile = new File(tempDir, "log.txt");
            tempInputPropsFile = new File(tempDir, "input.props");
            tempOutputPropsFile = new File(tempDir, "output.props");
            tempEnvPropsFile = new File(tempDir, "env.props");

            Properties tempInputProps = new Properties();
            // Properties is a Hashtable, so putAll throws NullPointerException for a null map or
            // for a null key or value. The catch records that as the step's failure.
            tempInputProps.putAll(pluginProps);

            Properties tempEnvProps = new Properties();
            tempEnvProps.putAll(envProps);
            // Put after envProps is copied, so it overrides any UD_DIALOGUE_ID the message
            // supplied.
            tempEnvProps.put("UD_DIALOGUE_ID", this.cmd.getId().toString());

            AutomationPluginRunnable runner = runtime.getPluginRunner();
            runner.withPluginId(pluginId)
                .withPluginVersion(pluginVer)
                .withCommandName(commandName)
                .withInputProperties(tempInputProps)
                .withEnvironmentProperties(tempEnvProps)
                .withInputPropFile(tempInputPropsFile)
                .withEnvPropFile(tempEnvPropsFile)
                .withOutputPropFile(tempOutputPropsFile)
                .withWorkingDirectory(workingDir)
                .withOutputLog(tempOutFile)
                .withErrorLogFile(tempErrFile)
                .withSecureValues(secureValues)
                .withPropertyNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
                .withImpersonationToken(impTok)
                .withStepExecutionInfo(this.info)
                .withPostProcessingScript(postProcBody)
                .withPluginHash(this.cmd.getPluginHash())
                .rewriteOutputPropertiesAfterPostProcessingScript(false)
                .withDisablePropertyFileEncryption(this.cmd.isDisablePropertyFileEncryption());

            runner.run();

            // Takes the runner's object itself rather than copying from it.
            this.outputProps = runner.getOutputProperties();
            log.debug("PluginRuntimeServer.handleMessage() executed plugin step");
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restore the interrupted state
                Thread.currentThread().interrupt();
            }

            log.error("Exception attempting to run Plugin", e);
            String msg = e.getMessage();
            // getMessage is null for many exceptions, such as a bare NullPointerException.
            // Properties rejects null values, so a fixed text is stored instead.
            if (msg == null) {
                msg = "no message";
            }

            this.outputProps.put("Exception", msg);
            try {
                // mkdirs recreates the temp directory that may have been removed earlier.
                // PrintWriter truncates log.txt, so the stack trace replaces anything the runner
                // wrote there.
                if (tempErrFile != null) {
                    File parent = tempErrFile.getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    PrintWriter out = new PrintWriter(tempErrFile);
                    try {
                        e.printStackTrace(out);
                    }
                    finally {
                        IO.close(out);
                    }
                }
            }
            catch (Exception ex) {
                // A failure while writing the log is only logged, and run still returns normally
                // with the Exception property set.
                log.error("Error writing plugin runtime exception to log file", ex);
            }
        }
        finally {
            log.info("Plugin step process complete: cmd=" + this.cmd.getId());
        }

        // These deletes sit after the try statement rather than in the finally. They run when the
        // try ends normally or through the catch, but an Error thrown from the try skips them.
        if (tempOutputPropsFile != null) {
            tempOutputPropsFile.delete();
        }

        if (tempInputPropsFile != null) {
            tempInputPropsFile.delete();
        }

        if (tempEnvPropsFile != null) {
            tempEnvPropsFile.delete();
        }
    }

    /**
     * When the message has an impersonation token, a failure to create the directory is swallowed
     * and the step continues. Without a token, the IOException propagates and run records it as
     * the Exception property.
     */
    public void createWorkingDirectory(File workingDir) throws IOException {
        try {
            IO.mkdirs(workingDir);
        } catch (IOException e) {
            if (this.cmd.getImpersonationToken() == null) {
                throw e;
            }
        }
    }
}
