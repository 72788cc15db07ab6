/*
 * Drives a pipeline execution through its stages, blocks and application processes, recording
 * every status change inside a synchronous database operation. Each public entry point runs one
 * DBOperation that keeps only an id, reloads the entity and switches on its current status. Stages
 * run one after another, all blocks of a stage start together, and the processes of a block run
 * one at a time. Deployment submissions and cancels are queued as post-commit work, so they happen
 * only after the STARTING or CANCELING status is committed. Completion callbacks advance to the
 * next process and roll outcomes up to the block, then the stage, then the pipeline.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperation.TxContext;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecutionEntity.Outcome;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecutionEntity.Status;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.task.domain.Approval;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class PipelineStateMachine {

    private static final Logger log = Logger.getLogger(PipelineStateMachine.class);

    /**
     * Clock wrapper. pauseForTesting does nothing here, but CompleteProcess calls it between
     * loading a process and reading its status, so a test subclass can stall at that point.
     */
    static class Time {
        long current() {
            return System.currentTimeMillis();
        }

        void pauseForTesting() {}
    }

    /**
     * Submits the deployment request for one pipeline process and cancels the workflow behind an
     * already submitted one.
     */
    static class ApplicationProcessRunner {
        private final UserLookupWrapper userLookup;
        private final Time time;
        private final DeployService deployService;
        private final WorkflowFactory workflowFact;

        ApplicationProcessRunner(UserLookupWrapper userLookup,
                                        Time time,
                                        DeployService deployService,
                                        WorkflowFactory workflowFact) {
            this.userLookup = userLookup;
            // The getClass calls throw a NullPointerException at construction if any dependency is
            // null, rather than failing later.
            userLookup.getClass();
            this.time = time;
            time.getClass();
            this.deployService = deployService;
            deployService.getClass();
            this.workflowFact = workflowFact;
            workflowFact.getClass();
        }

        public void start(PipelineProcessExecution proc) {
            PipelineBlockExecution block = proc.getBlock();
            PipelineExecution exe = block.getStage().getPipeline();
            ApplicationProcess process = proc.getProcess().getApplicationProcess();
            // Only versions for components this process takes are submitted. For example, if the
            // pipeline pins versions for components A and B and the process takes only A, the
            // request carries only A's mapping.
            Set<Component> componentsTakingVersions =
                process.getComponentsTakingVersions(exe.getApplication()).keySet();
            List<VersionMapping> versions =
                exe.getVersions().stream()
                    .map(PipelineVersionReference::getComponentVersion)
                    .filter(v -> componentsTakingVersions.contains(v.getComponent()))
                    .map(VersionMappingImpl::new)
                    .collect(Collectors.toList());
            PipelineSnapshotReference snapRef = exe.getSnapshot();
            Environment env = block.getEnvironment().getEnvironment();

            // The request is built and submitted as the pipeline's user, and the snapshot is
            // resolved inside that user context.
            userLookup.doAsUser(exe.getUser(), () -> {
                Snapshot snap = null;
                if (snapRef != null) {
                    snap = snapRef.getSnapshot();
                }
                try {
                    // This overwrites the start time that startProcess set when it queued this
                    // work, so the recorded time is the actual submission moment.
                    proc.setStartTime(time.current());
                    ApplicationProcessRequestBuilder builder =
                        process.createApplicationProcessRequestBuilder(null,
                                                                       null,
                                                                       snap,
                                                                       env,
                                                                       versions,
                                                                       Collections.emptyList(),
                                                                       true,
                                                                       null,
                                                                       null,
                                                                       null);
                    // The submitted date is the pipeline's start time, not this process's start
                    // time.
                    builder.setSubmittedDate(new Date(exe.getStartTime()));
                    builder.setOverrideVersionPresets(true);
                    DeploymentRequest dr = deployService.submitDeploymentRequest(builder);
                    // RUNNING and the request are set only after submission returns. If anything
                    // throws, the process stays STARTING and the caller in startProcess handles
                    // the failure.
                    proc.setStatus(Status.RUNNING);
                    proc.setRequest(dr);
                }
                catch (JSONException|CalendarEntryOnBlackoutException t) {
                    // Checked exceptions are wrapped so they can leave the lambda. startProcess
                    // catches them and marks the process FAILED.
                    throw new RuntimeException(t.getMessage(), t);
                }
            });
        }

        /**
         * Finds the workflow to cancel in this order: the request's workflow metadata, then its
         * external approval metadata, then the approval's workflow id. It throws if none is
         * present.
         */
        public void cancel(PipelineProcessExecution proc) {
            DeploymentRequest dr = proc.getRequest();

            ApplicationProcessRequest apr = dr.getRootRequest();
            WorkflowMetadata md = apr.getWorkflowMetadata();
            WorkflowMetadata extMd = apr.getExternalApprovalMetadata();
            if (md == null && extMd == null) {
                Approval approval = apr.getApproval();
                if (approval == null) {
                    throw new RuntimeException("Found application process request without any workflow"
                        + " metadata. Skipping canceling.");
                }

                UUID id = approval.getWorkflowId();
                workflowFact.cancelWorkflow(id);
            }
            else if (md != null) {
                UUID id = md.getWorkflowTraceId();
                workflowFact.cancelWorkflow(id);
            }
            else {
                UUID id = extMd.getWorkflowTraceId();
                workflowFact.cancelWorkflow(id);
            }
        }
    }

    private final DBOperator operator;
    private final Time time;
    private final ApplicationProcessRunner runner;
    private final PipelineFactory pipeFact;
    private final UserLookupWrapper userLookup;

    /**
     * Production constructor. It takes the clock, database operator, user lookup, deploy service
     * and factories from their shared lookups.
     */
    public PipelineStateMachine() {
        time = new Time();
        operator = DBOperatorLookup.getDBOperator();
        userLookup = UserLookupWrapper.INSTANCE;
        runner = new ApplicationProcessRunner(userLookup,
                                              time,
                                              DeployService.getInstance(),
                                              FactoryLookup.getWorkflowFactory());
        pipeFact = FactoryLookup.getPipelineFactory();
    }

    // for unit tests
    PipelineStateMachine(Time time,
                         DBOperator operator,
                         ApplicationProcessRunner runner,
                         PipelineFactory pipeFact,
                         UserLookupWrapper userLookup) {
        this.time = time;
        time.getClass();
        this.operator = operator;
        operator.getClass();
        this.runner = runner;
        runner.getClass();
        this.pipeFact = pipeFact;
        pipeFact.getClass();
        this.userLookup = userLookup;
        userLookup.getClass();
    }

    /**
     * Each public method runs one operation synchronously. The operation captures only the entity
     * id and reloads the entity inside its own transaction.
     */
    public void start(PipelineExecution exe) {
        operator.runSync(null, new StartPipeline(exe));
    }

    public void cancel(PipelineExecution exe) {
        operator.runSync(null, new CancelPipeline(exe));
    }

    public void processCompleted(PipelineProcessExecution proc) {
        operator.runSync(null, new CompleteProcess(proc, Outcome.SUCCESS));
    }

    public void processFailed(PipelineProcessExecution proc) {
        operator.runSync(null, new CompleteProcess(proc, Outcome.FAILED));
    }

    public void processCanceled(PipelineProcessExecution proc) {
        operator.runSync(null, new CancelProcess(proc));
    }

    /**
     * The block fails if any process outcome is not SUCCESS. That includes processes never started
     * after an earlier failure, whose outcome is still unset. The stage completes only when every
     * block's status is in Status.complete, so the last block to finish triggers it.
     */
    private void blockCompleted(PipelineBlockExecution block, TxContext context) {
        block.setEndTime(time.current());
        block.setStatus(Status.COMPLETED);
        boolean failed =
            block.getProcesses().stream()
                .anyMatch(it -> it.getOutcome() != Outcome.SUCCESS);
        if (failed) {
            block.setOutcome(Outcome.FAILED);
        }
        else {
            block.setOutcome(Outcome.SUCCESS);
        }

        PipelineStageExecution stage = block.getStage();
        boolean stageComplete =
            stage.getBlocks().stream().allMatch(it -> Status.complete.contains(it.getStatus()));
        if (stageComplete) { // last block, end stage
            stageCompleted(stage, context);
        }
    }

    /**
     * A failed stage ends the whole pipeline at once, and later stages are never started. A
     * successful stage moves on to the next stage.
     */
    private void stageCompleted(PipelineStageExecution stage, TxContext context) {
        stage.setEndTime(time.current());

        stage.setStatus(Status.COMPLETED);
        boolean failed =
            stage.getBlocks().stream()
                .anyMatch(it -> it.getOutcome() != Outcome.SUCCESS);
        if (failed) {
            stage.setOutcome(Outcome.FAILED);
            // pipelineCompleted will then set the pipeline outcome to FAILED, because this stage's
            // outcome is no longer SUCCESS.
            pipelineCompleted(stage.getPipeline());
        }
        else {
            stage.setOutcome(Outcome.SUCCESS);
            startNext(stage, context);
        }
    }

    /**
     * Starts the process that follows proc in its block's list. If proc was last, the block is
     * completed instead.
     */
    private void startNext(PipelineProcessExecution proc, TxContext context) {
        PipelineBlockExecution block = proc.getBlock();
        Optional<PipelineProcessExecution> next = getNext(block.getProcesses(), proc);
        if (next.isPresent()) {
            startProcess(next.get(), context);
        }
        else {
            blockCompleted(block, context);
        }
    }

    /**
     * Starts the stage after this one, or completes the pipeline when this stage was the last.
     */
    private void startNext(PipelineStageExecution stage, TxContext context) {
        PipelineExecution exe = stage.getPipeline();
        Optional<PipelineStageExecution> next = getNext(exe.getStages(), stage);
        if (next.isPresent()) {
            if (startStage(next.get(), context) == Status.COMPLETED) {
                startNext(next.get(), context);
            }
        }
        else {
            pipelineCompleted(exe);
        }
    }

     /**
      * The pipeline fails if any stage outcome is not SUCCESS. Stages never started, for example
      * after an earlier stage failed, have no outcome and so also count as a failure.
      */
     private void pipelineCompleted(PipelineExecution exe) {
        exe.setEndTime(time.current());
        exe.setStatus(Status.COMPLETED);
        boolean failed =
            exe.getStages().stream()
                .anyMatch(it -> it.getOutcome() != Outcome.SUCCESS);
        if (failed) {
            exe.setOutcome(Outcome.FAILED);
        }
        else {
            exe.setOutcome(Outcome.SUCCESS);
        }
     }

    /**
     * Marks the process CANCELED and cascades the cancel upward to its block.
     */
    private void processCanceled0(PipelineProcessExecution proc) {
        proc.setStatus(Status.CANCELED);
        proc.setEndTime(time.current());
        blockCanceled(proc.getBlock());
    }

    private void blockCanceled(PipelineBlockExecution block) {
        block.setStatus(Status.CANCELED);
        block.setEndTime(time.current());
        PipelineStageExecution stage = block.getStage();
        // The stage is canceled only once every block is complete. stageCanceled then cancels the
        // pipeline directly, without looking at the other stages.
        boolean complete = stage.getBlocks().stream().allMatch(it -> it.isComplete());
        if (complete) {
            stageCanceled(stage);
        }
    }

    private void stageCanceled(PipelineStageExecution stage) {
        stage.setEndTime(time.current());
        stage.setStatus(Status.CANCELED);
        pipelineCanceled(stage.getPipeline());
    }

    private void pipelineCanceled(PipelineExecution exe) {
        exe.setEndTime(time.current());
        exe.setStatus(Status.CANCELED);
    }

    /**
     * Starts every block of the stage. The call comes before the && so that startBlock runs for
     * every block even after an earlier one returned RUNNING; putting complete first would
     * short-circuit and leave blocks unstarted.
     */
    private Status startStage(PipelineStageExecution stage, TxContext context) {
        stage.setStartTime(time.current());
        List<PipelineBlockExecution> blocks = stage.getBlocks();
        boolean complete = true;
        for (PipelineBlockExecution block : blocks) {
            complete = startBlock(block, context) == Status.COMPLETED && complete;
        }

        // If every block finished synchronously, for example because all their processes were
        // skipped, the stage is finished here with SUCCESS. Otherwise it stays RUNNING and
        // blockCompleted finishes it later.
        if (complete) {
            stage.setStatus(Status.COMPLETED);
            stage.setEndTime(time.current());
            stage.setOutcome(Outcome.SUCCESS);
            return Status.COMPLETED;
        }
        else {
            stage.setStatus(Status.RUNNING);
            return Status.RUNNING;
        }
    }

    /**
     * Returns COMPLETED only if every process finished synchronously. Otherwise it returns
     * RUNNING, and the remaining processes wait for startNext.
     */
    private Status startBlock(PipelineBlockExecution block, TxContext context) {
        block.setStartTime(time.current());
        boolean startedProcess = false;
        List<PipelineProcessExecution> procs = block.getProcesses();
        PipelineProcessExecution proc;
        // Start the application processes of this block in order
        // until one runs asynchronously
        for (int i = 0; i < procs.size() && !startedProcess; i++) {
            proc = procs.get(i);
            startProcess(proc, context);
            // A process skipped by startProcess is already COMPLETED, so the loop moves on. One
            // left STARTING stops the loop. For example, with processes [deleted, live, other],
            // the first is skipped, the second is queued and the third waits.
            startedProcess = proc.getStatus() != Status.COMPLETED;
        }

        if (!startedProcess) {
            block.setStatus(Status.COMPLETED);
            block.setEndTime(time.current());
            block.setOutcome(Outcome.SUCCESS);
            return Status.COMPLETED;
        }
        else {
            block.setStatus(Status.RUNNING);
            return Status.RUNNING;
        }
    }

    /**
     * A process whose application process exists and is not deleted is queued for submission after
     * commit and left STARTING. Any other process is completed immediately with SUCCESS.
     */
    private void startProcess(PipelineProcessExecution proc, TxContext context) {
        proc.setStartTime(time.current());
        ApplicationProcess appProc = proc.getProcess().getApplicationProcess();
        if (appProc != null && !appProc.getPersistenceData().isDeleted()) {
            // Start running the application process...
            context.queuePostCommitWork(() -> operator.runSync(null, innerctx -> {
                PipelineProcessExecution innerProc = pipeFact.getPipelineProcessExecution(proc.getId());

                try {
                    userLookup.doAsSystemUser(() -> runner.start(innerProc));
                }
                catch (RuntimeException e){
                    log.error(e.getMessage(), e);
                    innerProc.setStatus(Status.COMPLETED);
                    innerProc.setEndTime(time.current());
                    innerProc.setOutcome(Outcome.FAILED);
                    blockCompleted(innerProc.getBlock(), innerctx);
                }
            }));
            proc.setStatus(Status.STARTING);
        }
        else {
            proc.setStatus(Status.COMPLETED);
            proc.setOutcome(Outcome.SUCCESS);
            proc.setEndTime(time.current());
        }
    }

    /**
     * Only blocks whose status is in Status.cancelable are canceled. Blocks that are already
     * finished keep their state.
     */
    private void cancelStage(PipelineStageExecution stage, TxContext context) {
        stage.setStatus(Status.CANCELING);
        stage.getBlocks().stream()
            .filter(it -> Status.cancelable.contains(it.getStatus()))
            .forEach(it -> cancelBlock(it, context));
    }

    private void cancelBlock(PipelineBlockExecution block, TxContext context) {
        block.setStatus(Status.CANCELING);
        block.getProcesses().stream()
            .filter(it -> Status.cancelable.contains(it.getStatus()))
            .forEach(it -> cancelProcess(it, context));

    }

    /**
     * The process is marked CANCELING now, and the workflow cancel runs after commit. The final
     * CANCELED state arrives later, through processCanceled or through CompleteProcess finding
     * CANCELING.
     */
    private void cancelProcess(PipelineProcessExecution proc, TxContext context) {
        proc.setStatus(Status.CANCELING);
        context.queuePostCommitWork(() -> runner.cancel(proc));
    }

    /**
     * Returns the element just after the first one equal to ent. It returns empty when ent is last
     * or absent. For example, in [a, b, c], b gives c and c gives empty.
     */
    private <T extends PipelineExecutionEntity> Optional<T> getNext(List<T> list, T ent) {
        Iterator<T> i = list.iterator();
        while (i.hasNext()) {
            if (ent.equals(i.next()) && i.hasNext()) {
                return Optional.of(i.next());
            }
        }
        return Optional.empty();
    }

    /**
     * Always throws, with a message giving the verb, the entity's status and its id.
     */
    private void unexpectedState(PipelineExecutionEntity exe, String verb) {
        StringBuilder builder = new StringBuilder();
        builder.append("Unexpected state for ").append(verb).append(": [ ");
        builder.append("state: ").append(exe.getStatus());
        builder.append(", id: ").append(exe.getId()).append("]");
        throw new RuntimeException(builder.toString());
    }

    /**
     * Starts a pipeline, but only from NOT_STARTED. Any other status throws.
     */
    private class StartPipeline implements DBOperation {

        private final UUID exeId;

        private StartPipeline(PipelineExecution exe) {
            this.exeId = exe.getId();
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            PipelineExecution exe = pipeFact.getPipelineExecution(exeId);
            switch (exe.getStatus()) {
                case NOT_STARTED: {
                    // start
                    exe.setStatus(Status.RUNNING);
                    exe.setStartTime(time.current());
                    List<PipelineStageExecution> stages = exe.getStages();
                    Status state = Status.COMPLETED;
                    // Start each stage of the pipeline in sequential order
                    // as long as every stage completes
                    for (int i = 0; i < stages.size() && state == Status.COMPLETED; i++) {
                        state = startStage(stages.get(i), context);
                    }

                    if (state == Status.COMPLETED) {
                        // pipeline complete, end it
                        exe.setStatus(Status.COMPLETED);
                        exe.setEndTime(time.current());
                        exe.setOutcome(Outcome.SUCCESS);
                    }
                    // else the pipeline has kicked off async work

                    break;
                }
                default: {
                    unexpectedState(exe, "start");
                }
            }
        }
    }

    /**
     * A RUNNING or STARTING pipeline moves to CANCELING and cancels its cancelable stages.
     * Completed, canceling or canceled pipelines are left as they are, and any other status
     * throws.
     */
    private class CancelPipeline implements DBOperation {

        private final UUID exeId;

        private CancelPipeline(PipelineExecution exe) {
            this.exeId = exe.getId();
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            PipelineExecution exe = pipeFact.getPipelineExecution(exeId);
            Status curStatus = exe.getStatus();
            switch (curStatus) {
                case RUNNING:
                case STARTING:
                    exe.setStatus(Status.CANCELING);
                    exe.getStages()
                        .stream()
                        .filter(it -> Status.cancelable.contains(it.getStatus()))
                        .forEach(it -> cancelStage(it, context));
                    break;

                case COMPLETED:
                case CANCELING:
                case CANCELED:
                    break;

                default: {
                    unexpectedState(exe, "cancel");
                }
            }
        }

    }

    /**
     * Records the end of a process's deployment, with an outcome of SUCCESS or FAILED, and
     * advances the pipeline from there.
     */
    private class CompleteProcess implements DBOperation {

        private final UUID procExeId;
        private final Outcome outcome;

        private CompleteProcess(PipelineProcessExecution proc, Outcome outcome) {
            this.procExeId = proc.getId();
            this.outcome = outcome;
            // Rejects a null outcome at construction.
            this.outcome.getClass();
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            userLookup.doAsSystemUser(() -> {
                PipelineProcessExecution proc = pipeFact.getPipelineProcessExecution(procExeId);
                time.pauseForTesting();

                switch (proc.getStatus()) {
                    case RUNNING:
                    case STARTING: {
                        proc.setStatus(Status.COMPLETED);
                        proc.setOutcome(outcome);
                        proc.setEndTime(time.current());
                        // A failure skips the rest of the block's processes and completes the
                        // block, which marks it FAILED.
                        if (outcome == Outcome.FAILED) {
                            blockCompleted(proc.getBlock(), context);
                        }
                        else {
                            startNext(proc, context);
                        }
                        break;
                    }
                    // A process that finishes while a cancel is pending is recorded as CANCELED,
                    // and its outcome is ignored.
                    case CANCELING: {
                        processCanceled0(proc);
                        break;
                    }
                    default: {
                        // technically unexpected, but we'll allow it.
                        break;
                    }
                }
            });
        }
    }

    /**
     * Records a process cancel. STARTING is accepted, so a cancel that arrives before the runner
     * sets RUNNING still takes effect.
     */
    private class CancelProcess implements DBOperation {

        private final UUID procExeId;

        private CancelProcess(PipelineProcessExecution proc) {
            this.procExeId = proc.getId();
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            userLookup.doAsSystemUser(() -> {
                PipelineProcessExecution proc = pipeFact.getPipelineProcessExecution(procExeId);

                switch (proc.getStatus()) {
                    case RUNNING:
                    case STARTING:
                    case CANCELING: {
                        processCanceled0(proc);
                        break;
                    }
                    default: {
                        // technically unexpected, but we'll allow it.
                        break;
                    }
                }
            });
        }
    }
}
