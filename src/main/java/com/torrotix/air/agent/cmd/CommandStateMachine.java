package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.ChangeStateRequest;
import com.torrotix.air.devilfish.agentcomm.api.ChangeStateResult;
import com.torrotix.air.devilfish.agentcomm.api.ExtendLogRequest;
import com.torrotix.air.devilfish.agentcomm.api.ExtendLogResult;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandResult;
import com.torrotix.air.devilfish.agentcomm.api.SetCommandOutcomeRequest;
import com.torrotix.air.devilfish.agentcomm.api.SetCommandOutcomeResult;
import com.torrotix.air.devilfish.agentcomm.api.UploadLogRequest;
import com.torrotix.air.devilfish.agentcomm.api.UploadLogResult;
import com.torrotix.air.devilfish.agentcomm.api.VersionedCommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Drives one agent command through its states, in step with the server:
 * <ol>
 * <li>NEW: fetch the command, move it to RUNNING and start its controller.</li>
 * <li>RUNNING: wait for the controller's {@link #processComplete}, send the outcome and output
 * properties, move it to DONE. While log streaming mode is on, the growing log files are sent
 * to the server every few seconds.</li>
 * <li>DONE: upload the log files and move it to LOGS_UPLOADED, after which the server deletes
 * it.</li>
 * <li>CANCELING (set by the server): stop the controller, upload the logs written so far and move
 * it to CANCELED.</li>
 * </ol>
 * Every change the server asks for arrives through {@link #onCommandStateChange}; the machine
 * itself runs in {@link #run} on a state machine thread, one change at a time. Each state change
 * sent to the server names the state and version the machine expects; when the server answers
 * with a conflict, the machine takes the server's state and carries on from there. A command the
 * server no longer knows ends the machine. Once the command reaches CANCELED or LOGS_UPLOADED the
 * machine unregisters itself and returns.
 * <p>
 * A machine created after an agent restart for a command that is already RUNNING has no process:
 * the command is reported with the outcome from its legacy recovery object when there is one,
 * else as failed.
 */
public class CommandStateMachine implements Runnable {
    private static final Logger log = Logger.getLogger(CommandStateMachine.class);

    /**
     * The directory, relative to the agent's working directory (bin), below which each command
     * gets a directory of its own for its log files.
     */
    static final String LOG_ROOT = "../var/temp/command-logs";

    private static final long RETRY_MIN_MILLIS = 1000L;
    private static final long RETRY_MAX_MILLIS = 60000L;
    private static final long STREAM_INTERVAL_MILLIS = 3000L;

    private final AgentId agentId;
    private final UUID id;
    private final ApiClient client;
    private final CommandControllerFactory controllerFactory;
    private final CommandStateMachineRegistry registry;
    private final Executor executor;
    private final LegacyRecoveryObject recoveryObject;
    private final File logDir;

    private final BlockingQueue<StateChange> changes = new LinkedBlockingQueue<>();

    // ===== state, touched only by the state machine thread =====
    /** The state as last agreed with the server; null until the first update. */
    private CommandState state;
    private int stateVersion = -1;
    private AgentCommandMessage command;
    private CommandController controller;
    private boolean terminateRequested;
    private boolean finished;
    private long retryDelay = RETRY_MIN_MILLIS;
    private long nextStreamTime;
    private final Map<String, Long> streamedLengths = new HashMap<>();

    // ===== state shared with the controller and service threads =====
    private final Object processLock = new Object();
    private ProcessState processState = ProcessState.NONE;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    private volatile boolean logStreamingMode;

    public CommandStateMachine(
            AgentId agentId,
            UUID id,
            ApiClient client,
            CommandControllerFactory controllerFactory,
            CommandStateMachineRegistry registry,
            Executor executor,
            LegacyRecoveryObject recoveryObject) {
        this.agentId = Objects.requireNonNull(agentId);
        this.id = Objects.requireNonNull(id);
        this.client = Objects.requireNonNull(client);
        this.controllerFactory = Objects.requireNonNull(controllerFactory);
        this.registry = Objects.requireNonNull(registry);
        this.executor = Objects.requireNonNull(executor);
        this.recoveryObject = recoveryObject;
        this.logDir = new File(LOG_ROOT, id.toString());
    }

    public UUID getId() {
        return id;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    /**
     * While on, the log files of the running command are sent to the server as they grow. Call
     * {@link #runStateMachine} afterwards so the machine acts on it.
     */
    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }

    /**
     * A state the server set for this command, with its version. Older versions than the one the
     * machine holds are ignored.
     */
    public void onCommandStateChange(CommandState newState, int newStateVersion) {
        changes.add(new StateChange(newState, newStateVersion));
    }

    /**
     * Called once by the controller when the command's process has ended.
     */
    public void processComplete(CommandOutcome processOutcome, Map<String, String> outputProps) {
        synchronized (processLock) {
            if (processState == ProcessState.COMPLETE) {
                log.warn("Ignoring repeated process completion: cmd=" + id);
                return;
            }
            this.outcome = processOutcome != null ? processOutcome : CommandOutcome.FAILURE;
            this.outputProperties = outputProps != null
                    ? new HashMap<>(outputProps)
                    : new HashMap<String, String>();
            this.processState = ProcessState.COMPLETE;
        }
        changes.add(new StateChange());
    }

    /**
     * Wakes the machine so it acts on its current settings (such as log streaming mode).
     */
    public void runStateMachine() {
        changes.add(new StateChange());
    }

    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName("csm-" + id);
        try {
            boolean retryPending = false;
            boolean progressed = false;
            while (!finished) {
                long wait = progressed ? 0L : (retryPending ? retryDelay : waitMillis());
                StateChange change = changes.poll(wait, TimeUnit.MILLISECONDS);
                while (change != null) {
                    apply(change);
                    change = changes.poll();
                }
                CommandState before = state;
                int beforeVersion = stateVersion;
                ProcessState beforeProcess = getProcessState();
                try {
                    step();
                    if (retryPending) {
                        retryPending = false;
                        retryDelay = RETRY_MIN_MILLIS;
                    }
                }
                catch (IOException | RuntimeException e) {
                    if (retryPending) {
                        retryDelay = Math.min(retryDelay * 2, RETRY_MAX_MILLIS);
                    }
                    retryPending = true;
                    log.warn(String.format("Command state machine step failed, retrying in %d ms: cmd=%s state=%s",
                            retryDelay, id, state), e);
                }
                // Work that moved the command on is followed by the next step at once.
                progressed = !retryPending
                        && (before != state || beforeVersion != stateVersion
                            || beforeProcess != getProcessState());
            }
        }
        catch (InterruptedException e) {
            log.warn("Command state machine interrupted: cmd=" + id);
            terminateController();
            Thread.currentThread().interrupt();
        }
        finally {
            registry.unregister(this);
            Thread.currentThread().setName(oldName);
        }
    }

    private long waitMillis() {
        if (finished) {
            return 0L;
        }
        if (isStreaming()) {
            return Math.max(1L, nextStreamTime - System.currentTimeMillis());
        }
        // Wait for the next change; the periodic wake-up only guards against lost wake-ups.
        return STREAM_INTERVAL_MILLIS * 20;
    }

    private void apply(StateChange change) {
        if (change.isInternalChange()) {
            return;
        }
        CommandState update = change.getUpdate();
        int version = change.getUpdateVersion();
        if (state != null && version <= stateVersion) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Ignoring stale state change: cmd=%s state=%s:%d update=%s:%d",
                        id, state, stateVersion, update, version));
            }
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug(String.format("State change from server: cmd=%s %s:%d -> %s:%d",
                    id, state, stateVersion, update, version));
        }
        state = update;
        stateVersion = version;
    }

    /**
     * Does the next piece of work for the current state. Returns when it has to wait for a
     * change.
     */
    private void step() throws IOException {
        if (state == null) {
            return;
        }
        switch (state) {
        case NEW:
            stepNew();
            break;
        case RUNNING:
            stepRunning();
            break;
        case CANCELING:
            stepCanceling();
            break;
        case DONE:
            stepDone();
            break;
        case CANCELED:
        case LOGS_UPLOADED:
            finish();
            break;
        default:
            throw new IllegalStateException("unknown state: " + state);
        }
    }

    private void stepNew() throws IOException {
        if (!fetchCommand()) {
            return;
        }
        if (changeState(CommandState.RUNNING)) {
            startProcess();
        }
    }

    private void stepRunning() throws IOException {
        ProcessState ps = getProcessState();
        if (ps == ProcessState.NONE) {
            if (controller == null) {
                recoverLostProcess();
            }
            return;
        }
        if (ps == ProcessState.STARTED) {
            if (isStreaming() && System.currentTimeMillis() >= nextStreamTime) {
                streamLogs();
                nextStreamTime = System.currentTimeMillis() + STREAM_INTERVAL_MILLIS;
            }
            return;
        }
        // COMPLETE: report the outcome, then finish the run.
        if (sendOutcome()) {
            changeState(CommandState.DONE);
        }
    }

    private void stepCanceling() throws IOException {
        if (getProcessState() == ProcessState.STARTED) {
            terminateController();
            // The controller reports completion once the process has stopped.
            return;
        }
        uploadLogs();
        changeState(CommandState.CANCELED);
    }

    private void stepDone() throws IOException {
        uploadLogs();
        changeState(CommandState.LOGS_UPLOADED);
    }

    private void finish() {
        terminateController();
        if (recoveryObject != null) {
            recoveryObject.recoveryComplete();
        }
        deleteLogDir();
        finished = true;
        log.info(String.format("Command finished: cmd=%s state=%s", id, state));
    }

    /**
     * @return false when the server no longer has the command (the machine then ends)
     */
    private boolean fetchCommand() throws IOException {
        if (command != null) {
            return true;
        }
        GetCommandRequest request = new GetCommandRequest();
        request.setAgentId(agentId);
        request.setCommandId(id);
        GetCommandResult result = client.getCommand(request);
        if (result.isNotFound()) {
            log.info("Command no longer exists on server: cmd=" + id);
            finished = true;
            return false;
        }
        if (!result.isSuccess() || result.getCommand() == null) {
            throw new IOException("Failed to get command: cmd=" + id + " status=" + result.getStatus());
        }
        command = result.getCommand();
        if (command.isLogStreamingMode()) {
            logStreamingMode = true;
        }
        return true;
    }

    private void startProcess() {
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            log.warn("Failed to create command log directory: " + logDir.getAbsolutePath());
        }
        synchronized (processLock) {
            processState = ProcessState.STARTED;
        }
        controller = controllerFactory.create(this, command, logDir);
        log.info(String.format("Starting command: cmd=%s plugin=%s:%s step=%s",
                id, command.getPluginId(), command.getPluginVer(), command.getStepName()));
        try {
            executor.execute(controller);
        }
        catch (RuntimeException e) {
            log.error("Failed to start command: cmd=" + id, e);
            processComplete(CommandOutcome.FAILURE, Collections.<String, String>emptyMap());
        }
        nextStreamTime = System.currentTimeMillis() + STREAM_INTERVAL_MILLIS;
    }

    /**
     * The command was RUNNING before this agent process started, so its process is gone. The
     * outcome comes from the recovery data of the old process, if there is any.
     */
    private void recoverLostProcess() {
        Map<String, String> props = Collections.emptyMap();
        CommandOutcome recovered = CommandOutcome.FAILURE;
        if (recoveryObject != null) {
            props = recoveryObject.getOutputProperties();
            String status = props.get("Status");
            if ("Success".equalsIgnoreCase(status)) {
                recovered = CommandOutcome.SUCCESS;
            }
            else if ("PLUGIN_TASK_CANCELLED".equalsIgnoreCase(status)) {
                recovered = CommandOutcome.INCOMPLETE;
            }
            log.info(String.format("Recovered outcome of command from before restart: cmd=%s outcome=%s", id, recovered));
        }
        else {
            log.warn("Command was running when the agent stopped; reporting it failed: cmd=" + id);
        }
        processComplete(recovered, props);
    }

    private boolean sendOutcome() throws IOException {
        CommandOutcome o;
        Map<String, String> props;
        synchronized (processLock) {
            o = outcome;
            props = outputProperties;
        }
        SetCommandOutcomeRequest request = new SetCommandOutcomeRequest();
        request.setAgentId(agentId);
        request.setCommandId(id);
        request.setExpectedState(new VersionedCommandState(state, stateVersion));
        request.setOutcome(o);
        request.setOutputProperties(props);
        request.setSecureOutputProperties(findSecureProperties(props));
        SetCommandOutcomeResult result = client.setCommandOutcome(request);
        if (result.isSuccess()) {
            log.info(String.format("Command outcome sent: cmd=%s outcome=%s", id, o));
            return true;
        }
        if (result.isConflict()) {
            adopt(result.getActualState());
            return false;
        }
        if (result.isNotFound()) {
            log.info("Command no longer exists on server: cmd=" + id);
            terminateController();
            finished = true;
            return false;
        }
        throw new IOException("Failed to set command outcome: cmd=" + id + " status=" + result.getStatus());
    }

    /**
     * Output properties whose value holds one of the command's secure values.
     */
    private Set<String> findSecureProperties(Map<String, String> props) {
        Set<String> secure = new HashSet<>();
        Set<String> secureValues = command != null ? command.getSecureValues() : null;
        if (secureValues == null || secureValues.isEmpty() || props == null) {
            return secure;
        }
        for (Map.Entry<String, String> e : props.entrySet()) {
            String value = e.getValue();
            if (value == null) {
                continue;
            }
            for (String sv : secureValues) {
                if (sv != null && !sv.isEmpty() && value.contains(sv)) {
                    secure.add(e.getKey());
                    break;
                }
            }
        }
        return secure;
    }

    /**
     * Asks the server to move the command from the current state to the new one.
     *
     * @return true when the server made the change
     */
    private boolean changeState(CommandState newState) throws IOException {
        ChangeStateRequest request = new ChangeStateRequest();
        request.setAgentId(agentId);
        request.setCommandId(id);
        request.setExpectState(new VersionedCommandState(state, stateVersion));
        request.setUpdateState(newState);
        ChangeStateResult result = client.changeState(request);
        if (result.isSuccess()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("State changed: cmd=%s %s:%d -> %s:%d",
                        id, state, stateVersion, newState, stateVersion + 1));
            }
            state = newState;
            stateVersion = stateVersion + 1;
            return true;
        }
        if (result.isConflict()) {
            adopt(result.getActualState());
            return false;
        }
        if (result.isNotFound()) {
            log.info("Command no longer exists on server: cmd=" + id);
            terminateController();
            finished = true;
            return false;
        }
        throw new IOException(String.format("Failed to change command state: cmd=%s %s -> %s status=%d",
                id, state, newState, result.getStatus()));
    }

    private void adopt(VersionedCommandState actual) {
        if (actual == null) {
            return;
        }
        log.info(String.format("Command state conflict, taking server state: cmd=%s local=%s:%d server=%s:%d",
                id, state, stateVersion, actual.getState(), actual.getVersion()));
        state = actual.getState();
        stateVersion = actual.getVersion();
    }

    private void uploadLogs() throws IOException {
        for (File file : listLogFiles()) {
            UploadLogRequest request = new UploadLogRequest();
            request.setAgentId(agentId);
            request.setCommandId(id);
            request.setLogContent(file);
            UploadLogResult result = client.uploadLog(request);
            if (result.isNotFound()) {
                log.info("Command no longer exists on server: cmd=" + id);
                return;
            }
            if (!result.isSuccess()) {
                throw new IOException("Failed to upload log " + file.getName() + ": cmd=" + id
                        + " status=" + result.getStatus());
            }
        }
    }

    /**
     * Sends what was added to each log file since the last time.
     */
    private void streamLogs() {
        for (File file : listLogFiles()) {
            long sent = streamedLengths.getOrDefault(file.getName(), 0L);
            long length = file.length();
            if (length <= sent) {
                continue;
            }
            ExtendLogRequest request = new ExtendLogRequest();
            request.setAgentId(agentId);
            request.setCommandId(id);
            request.setLogContent(file);
            request.setOffset(sent);
            request.setLength(length - sent);
            try {
                ExtendLogResult result = client.extendLog(request);
                if (result.isSuccess()) {
                    streamedLengths.put(file.getName(), length);
                }
                else {
                    log.debug(String.format("Log streaming refused: cmd=%s file=%s status=%d",
                            id, file.getName(), result.getStatus()));
                }
            }
            catch (IOException e) {
                // The next interval sends the same range again.
                log.debug("Log streaming failed: cmd=" + id + " file=" + file.getName(), e);
            }
        }
    }

    private File[] listLogFiles() {
        File[] files = logDir.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private void deleteLogDir() {
        for (File file : listLogFiles()) {
            if (!file.delete()) {
                log.debug("Could not delete command log file: " + file.getAbsolutePath());
            }
        }
        if (logDir.exists() && !logDir.delete()) {
            log.debug("Could not delete command log directory: " + logDir.getAbsolutePath());
        }
    }

    private boolean isStreaming() {
        return logStreamingMode && state == CommandState.RUNNING
                && getProcessState() == ProcessState.STARTED;
    }

    private ProcessState getProcessState() {
        synchronized (processLock) {
            return processState;
        }
    }

    private void terminateController() {
        if (controller != null && !terminateRequested && getProcessState() == ProcessState.STARTED) {
            terminateRequested = true;
            log.info("Terminating command: cmd=" + id);
            controller.terminate();
        }
    }

    @Override
    public String toString() {
        return String.format("CommandStateMachine[cmd=%s state=%s:%d process=%s]",
                id, state, stateVersion, getProcessState());
    }
}
