/*
 * Reacts to the end of an approval workflow by reloading the approval it waited on and deciding,
 * inside one database transaction, what happens to the request that asked for it. An approved
 * request that has not yet run is handed back for execution: application requests are queued after
 * commit, and component requests complete their approval inside the transaction. A rejected
 * application request is marked failed and its HTTP notifications are queued. The linked pipeline
 * execution is failed only after the transaction has finished. The approval id and the
 * run-after-approval flag are kept as listener properties, and the collaborators are resolved
 * lazily.
 */
package com.torrotix.ds.subsys.deploy.workflow.listeners;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineProcessExecution;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalCompletedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;

import java.util.EventObject;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The collaborator fields are transient, so Java serialization skips them and they come back null.
 * Each getter below then looks them up again, which means a restored listener keeps working from
 * its string properties alone.
 */
public class ApprovalWorkflowCompletedEventListener extends PostDeployHttpAwareEventListener {
	
    /*************************************************************************
     * Constants
     *************************************************************************/

    private static final Logger log = Logger.getLogger(ApprovalWorkflowCompletedEventListener.class);
    
    private static final long serialVersionUID = 0;

    private transient PipelineFactory pipelineFactory;

    private transient TaskFactory taskFactory;

    private transient DeployService deployService;
    
    private transient DeployServerEventManager deployServerEventManager;

    private transient DBOperator dbOperator;

    /*************************************************************************
     * Ctor
     *************************************************************************/
    ApprovalWorkflowCompletedEventListener(String reqId,
            String procType,
            DeployService deployService,
            DeployServerEventManager deployServerEventManager,
            DeployRuntimeFactory deployRuntimeFactory,
            TaskFactory taskFactory,
            PipelineFactory pipelineFactory,
            DBOperator dbOperator,
            Approval approval,
            boolean runDeploymentAfterApproval) {
        // Stores the properties first and then injects each collaborator. Every getClass() call
        // throws NullPointerException for a null argument, so a missing dependency fails here
        // rather than later inside the transaction.
        this(reqId, procType, approval.getId().toString(), runDeploymentAfterApproval);
        this.deployService = deployService;
        deployService.getClass();
        this.deployServerEventManager = deployServerEventManager;
        deployServerEventManager.getClass();
        this.taskFactory = taskFactory;
        taskFactory.getClass();
        this.deployRuntimeFactory = deployRuntimeFactory;
        deployRuntimeFactory.getClass();
        this.pipelineFactory = pipelineFactory;
        pipelineFactory.getClass();
        this.dbOperator = dbOperator;
        dbOperator.getClass();
    }

    /**
     * Leaves the properties unset and every collaborator null; the lazy loaders resolve the
     * collaborators on first use.
     */
    public ApprovalWorkflowCompletedEventListener() {}

    public ApprovalWorkflowCompletedEventListener(ApplicationProcessRequest req, Approval approval,
                                                  boolean runDeploymentAfterApproval) {
        // The literal process type goes to the parent together with the request id; the component
        // constructor below passes "componentProcess" instead.
        this(req.getId().toString(),
                "applicationProcess",
                approval.getId().toString(),
                runDeploymentAfterApproval);
    }

    public ApprovalWorkflowCompletedEventListener(ComponentProcessRequest req, Approval approval,
                                                  boolean runDeploymentAfterApproval) {
        this(req.getId().toString(),
                "componentProcess",
                approval.getId().toString(),
                runDeploymentAfterApproval);
    }

    private ApprovalWorkflowCompletedEventListener(String requestId,
                                                   String procType,
                                                   String approvalId,
                                                   boolean runDepAfterApp) {
        super(requestId, procType);
        // Stored as "true" or "false" and read back with Boolean.valueOf, so a missing or
        // different value reads as false.
        setProperty("approvalId", approvalId);
        setProperty("approvalScheduledFlag", String.valueOf(runDepAfterApp));
    }

    /**
     * Returns the approval from the approval id
     * @return the approval being waited on
     */
    public Approval getApproval() {
        String approvalIdString = getProperty("approvalId");

        UUID approvalId = UUIDUtil.fromString(approvalIdString);
        // The approval is reloaded by id on every call instead of being cached, so each
        // transaction reads its current row.
        return getTaskFactory().getApprovalForId(approvalId);
    }

    /**
     * Determines whether or not this was supposed to re-run deployment after the approval
     * passed. 
     * @return true if so, or false if not
     */
    public boolean willRunDeploymentAfterApproval() {
        return Boolean.valueOf(getProperty("approvalScheduledFlag"));
    }

    @Override
    public void onCompleted(EventObject event) {
        ExecutionResult result = getWorkflow().getExecutionResult();

        boolean runDeploymentAfterApproval = willRunDeploymentAfterApproval();

        if (log.isDebugEnabled()) {
            log.debug("Approval process had result: " + result);
        }

        // A one-element array lets the transaction lambda hand a value out, because captured
        // locals must be effectively final. The pipeline is failed from here only after the
        // transaction has returned.
        PipelineProcessExecution[] pipelineProcToFail = new PipelineProcessExecution[1];
    
        // runSync runs the lambda with a transaction context, and syncUninterruptibly blocks until
        // it has finished, so the code after it sees the final state.
        getDbOperator().runSync(null, txContext -> {
            Approval approval = getApproval();

            // Queued before any branch, so the completed event is queued for every result:
            // approved, rejected, or approved with the deployment already scheduled.
            txContext.queuePostCommitWork(() -> sendApprovalCompletedEvent(approval));

            final UUID appRequestId = approval.getApplicationProcessRequestId();

            // Outcomes are: success without the flag resumes the request; success with the flag
            // does nothing further; any other result fails application requests only, and a
            // rejected component-only approval changes nothing beyond the event.
            if (result == ExecutionResult.SUCCEEDED && !runDeploymentAfterApproval) {
                // approved and didn't yet run deployment
                final UUID compRequestId = approval.getComponentProcessRequestId();
                // External secrets held in the workflow's root runtime data travel with the
                // resumed request, whether it is queued or retried.
                final SecurePropMap spm = (SecurePropMap) getWorkflow().getRootExecutionContext()
                        .getRuntimeDataEntry("UCD_EXTERNAL_SECRETS");

                if (appRequestId != null) {
                    ApplicationProcessRequest appRequest =
                            getApplicationProcessRequestWithoutSecurity(appRequestId);

                    PipelineProcessExecution pe = getAssociatedPipelineProcess(appRequestId);

                    if (appRequest != null) {
                        // Deferred until after commit, together with the pipeline execution, so
                        // that queueApplicationProcessRequest can fail the pipeline if queueing
                        // throws.
                        txContext.queuePostCommitWork(() -> queueApplicationProcessRequest(appRequest, spm, pe));
                    }
                } else if (compRequestId != null) {
                    // Unlike the application case, the component approval is completed inside the
                    // same transaction context, before flush.
                    getDeployService().completeComponentProcessApprovalInRetry(txContext, compRequestId, spm);
                }
            } else if (result != ExecutionResult.SUCCEEDED && appRequestId != null) {
                // not approved: fail the whole request
                getPropSheet().setPropValue("finalStatus", ApplicationProcessRequestStatus.FAILURE.getText());
                queueGenericHttpNotification(txContext);
                queueInsightsHttpNotification(txContext);
                // The pipeline is only recorded here; failing it waits until runSync has returned.
                pipelineProcToFail[0] = getAssociatedPipelineProcess(appRequestId);
            }

            // do the saves
            txContext.flush();
        }).syncUninterruptibly();

        if (pipelineProcToFail[0] != null) {
            // Runs outside the transaction, after syncUninterruptibly has returned.
            failPipelineProcess(pipelineProcToFail[0]);
        }
    }

    private void failPipelineProcess(PipelineProcessExecution proc) {
        getPipelineFactory().newStateMachine().processFailed(proc);
    }
    

    /**
     * Goes from the application request, without security checks, to its deployment request and
     * then to the pipeline execution. Callers treat a null result as meaning there is no pipeline
     * to fail.
     */
    private PipelineProcessExecution getAssociatedPipelineProcess(UUID aprId) {
        ApplicationProcessRequest apr = getApplicationProcessRequestWithoutSecurity(aprId);
        DeploymentRequest dr = apr.getDeploymentRequest();

        return getPipelineFactory().getPipelineProcessExecutionForRequest(dr);
    }

    private void sendApprovalCompletedEvent(Approval approval) {
        try {
            Event approvalCompletedEvent = ApprovalCompletedEvent.newEvent(approval);
            getDeployServerEventManager().sendEvent(approvalCompletedEvent);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with its cause kept.
            throw new RuntimeException("Error sending approval completed event", e);
        }
    }

    private void queueApplicationProcessRequest(ApplicationProcessRequest appRequest,
                                                SecurePropMap spm,
                                                PipelineProcessExecution pe) {
        if (log.isDebugEnabled()) {
            log.debug("Queueing application request " + appRequest.getId());
        }

        try {
            getDeployService().queueExternalApproval(appRequest, spm);
        } catch (Throwable t) {
            if (pe != null) {
                failPipelineProcess(pe);
            }
            throw t;
        }
    }

    /*************************************************************************
     * Lazy loaders
     *************************************************************************/

    private TaskFactory getTaskFactory() {
        // Each lazy loader falls back to a global lookup when the field was not injected or was
        // lost in serialization.
        if (taskFactory == null) {
            taskFactory = FactoryLookup.getTaskFactory();
        }
        return taskFactory;
    }

    private PipelineFactory getPipelineFactory() {
        if (pipelineFactory == null) {
            pipelineFactory = FactoryLookup.getPipelineFactory();
        }

        return pipelineFactory;
    }

    private DeployService getDeployService() {
        if (deployService == null) {
            deployService = DeployService.getInstance();
        }
        return deployService;
    }
    
    private DeployServerEventManager getDeployServerEventManager() {
        if (deployServerEventManager == null) {
            deployServerEventManager = DeployServerEventManager.getInstance();
        }
        return deployServerEventManager;
    }

    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            dbOperator = DBOperatorLookup.getDBOperator();
        }
        return dbOperator;
    }
}
