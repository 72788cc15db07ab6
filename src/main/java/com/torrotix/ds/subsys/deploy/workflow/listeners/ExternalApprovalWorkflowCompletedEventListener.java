/*
 * Handles the end of an external approval workflow. It records the result on the approval process
 * request and queues a completion event for after commit. On success it resumes the approved
 * application request after commit, or completes the component request inside the transaction. On
 * failure of an application approval it sets the final status to failure, queues HTTP
 * notifications and, once the transaction returns, fails the linked pipeline. All request ids come
 * from runtime properties of the workflow's root execution context, and collaborators are
 * transient and looked up lazily.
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
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.task.domain.ExternalApprovalCompletedEvent;

import java.util.EventObject;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Reports the results for the external approval process and
 * queues the next task in the deployment process
 */
public class ExternalApprovalWorkflowCompletedEventListener
        extends PostDeployHttpAwareEventListener {

    /**
     * Logger.
     */
    private static final Logger log =
        Logger.getLogger(ExternalApprovalWorkflowCompletedEventListener.class);

    /**
     * ID for serializing.
     */
    private static final long serialVersionUID = 1801959056376464800L;

    /**
     * Always access through {@link #getDbOperator()}, can be null
     */
    private transient DBOperator dbOperator;

    /**
     * Always access through {@link #getPipelineFactory()}, can be null
     */
    private transient PipelineFactory pipelineFactory;

    /**
     * Always access through {@link #getDeployService()}, can be null
     */
    private transient DeployService deployService;

    /**
     * Always access through {@link #getDeployServerEventManager()}, can be null
     */
    private transient DeployServerEventManager deployServerEventManager;

    /**
     * deployRuntimeFactory is an inherited field; as in the other listener, each argument is
     * assigned before its null check.
     */
    ExternalApprovalWorkflowCompletedEventListener(DeployService deployService,
                                                        PipelineFactory pipelineFactory,
                                                        DeployRuntimeFactory deployRuntimeFactory,
                                                        DBOperator dbOperator) {
        this.deployService = deployService;
        Objects.requireNonNull(deployService, "deployService");
        this.pipelineFactory = pipelineFactory;
        Objects.requireNonNull(pipelineFactory, "pipelineFactory");
        this.deployRuntimeFactory = deployRuntimeFactory;
        Objects.requireNonNull(deployRuntimeFactory, "deployRuntimeFactory");
        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator, "dbOperator");

    }

    /**
     * Passes the component request id and the type string to the superclass.
     */
    public ExternalApprovalWorkflowCompletedEventListener(ComponentProcessRequest cpr) {
        super(cpr.getId().toString(), "componentProcess");
    }

    /**
     * Passes the application request id and the type string to the superclass.
     */
    public ExternalApprovalWorkflowCompletedEventListener(ApplicationProcessRequest apr) {
        super(apr.getId().toString(), "applicationProcess");
    }
    @Override
    public void onCompleted(EventObject event) {
        // The result is read from the listener's workflow, not from the event argument, which is
        // not used.
        final ExecutionResult result = this.getWorkflow().getExecutionResult();
        if(log.isDebugEnabled()) {
            log.debug("External Approval process had result: " + result);
        }

        // A one-element array carries the pipeline process out of the lambda, because captured
        // locals must be effectively final.
        PipelineProcessExecution[] pipelineProc = new PipelineProcessExecution[1];
        this.getDbOperator().runSync(null, txContext -> {
            // Each property defaults to null; application and component ids may be absent, while
            // the approval request id is parsed unconditionally below.
            String appRequestIdString = this.getWorkflow().getRootExecutionContext().getRuntimeProperty("activity.app.request.id", null);
            String compRequestIdString = this.getWorkflow().getRootExecutionContext().getRuntimeProperty("activity.comp.request.id", null);
            String eapRequestIdString = this.getWorkflow().getRootExecutionContext().getRuntimeProperty("process.request.id", null);
            // The completion event is queued for every result and is sent only after commit.
            txContext.queuePostCommitWork(() -> this.sendExternalApprovalCompletedEvent(appRequestIdString, compRequestIdString, result));

            UUID eapRequestId = UUIDUtil.fromString(eapRequestIdString);
            ProcessRequest eapRequest = FactoryLookup.getProcessRequestFactory().getProcessRequest(eapRequestId);
            eapRequest.setResult(result);

            UUID appProcReqId = null;
            if (appRequestIdString != null) {
                appProcReqId = UUIDUtil.fromString(appRequestIdString);
            }

            // On success an application id takes precedence; the component branch runs only when
            // no application id is present.
            if (result == ExecutionResult.SUCCEEDED) {
                if (appProcReqId != null) {
                    ApplicationProcessRequest appRequest = this.getApplicationProcessRequestWithoutSecurity(appProcReqId);
                    // The external secrets entry is handed on with the resumed request.
                    SecurePropMap externalProps = (SecurePropMap) this.getWorkflow().getRootExecutionContext().getRuntimeDataEntry("UCD_EXTERNAL_SECRETS");
                    if (appRequest != null) {
                        // Queued after commit, so the application request resumes only once the
                        // approval result is stored; a null lookup queues nothing.
                        txContext.queuePostCommitWork(() -> this.queueApplicationProcessRequest(appRequest, eapRequest, externalProps));
                    }
                } else if(compRequestIdString != null) {
                    UUID compRequestId = UUIDUtil.fromString(compRequestIdString);
                    SecurePropMap externalProps = (SecurePropMap) this.getWorkflow().getRootExecutionContext().getRuntimeDataEntry("UCD_EXTERNAL_SECRETS");
                    // Unlike the application case, component completion runs inside this
                    // transaction through txContext.
                    this.getDeployService().completeComponentProcessExternalApprovalInRetry(txContext, compRequestId, eapRequestId, externalProps);
                }
            }
            else if (result != ExecutionResult.SUCCEEDED) {
                if (appProcReqId != null) {
                    // finalStatus is set before both notifications are queued on the same
                    // transaction context; a failed component approval records only the result.
                    this.getPropSheet().setPropValue("finalStatus", ApplicationProcessRequestStatus.FAILURE.getText());
                    this.queueGenericHttpNotification(txContext);
                    this.queueInsightsHttpNotification(txContext);
                    // the pipeline failure state is set after the transaction finishes
                    pipelineProc[0] = this.getAssociatedPipelineProcess(appProcReqId);
                }
            }

            txContext.flush();
        }).syncUninterruptibly();
        // The pipeline is failed outside the transaction and is not reached if runSync throws.
        if (pipelineProc[0] != null) {
            this.updatePipeline(pipelineProc[0]);
        }
    }

    /**
     * The event id prefers the application id, then the component id, and is null when neither is
     * present. Any exception is rethrown as a RuntimeException, and because this runs as
     * post-commit work the approval result is already committed.
     */
    void sendExternalApprovalCompletedEvent(String appRequestIdString, String compRequestIdString, ExecutionResult result) {
        try {
            UUID requestId = null;
            if (appRequestIdString != null) {
                requestId = UUIDUtil.fromString(appRequestIdString);
            }
            else if (compRequestIdString != null) {
                requestId = UUIDUtil.fromString(compRequestIdString);
            }
            Event event = ExternalApprovalCompletedEvent.newEvent(requestId, result);
            this.getDeployServerEventManager().sendEvent(event);
        }
        catch(Exception e) {
            throw new RuntimeException("Error sending external approval completed notification event", e);
        }
    }


    /**
     * Looks up the application request without security checks, then finds the pipeline execution
     * for its deployment request.
     */
    private PipelineProcessExecution getAssociatedPipelineProcess(UUID aprId) {
        ApplicationProcessRequest apr = this.getApplicationProcessRequestWithoutSecurity(aprId);
        DeploymentRequest dr = apr.getDeploymentRequest();
        return this.getPipelineFactory().getPipelineProcessExecutionForRequest(dr);
    }
    
    /**
     * Only failure reaches here; a successful approval never touches the pipeline in this
     * listener.
     */
    private void updatePipeline(PipelineProcessExecution proc) {
        this.getPipelineFactory().newStateMachine().processFailed(proc);
    }

    /**
     * Lazy lookup through FactoryLookup, because the field is transient and may be null.
     */
    private PipelineFactory getPipelineFactory() {
        if (this.pipelineFactory == null) {
            this.pipelineFactory = FactoryLookup.getPipelineFactory();
        }
        return this.pipelineFactory;
    }

    /**
     * Lazy fallback to DeployService.getInstance() when none was injected.
     */
    private DeployService getDeployService() {
        if (this.deployService == null) {
            this.deployService = DeployService.getInstance();
        }
        return this.deployService;
    }

    /**
     * Runs as post-commit work and hands the approval request and secrets to
     * DeployService.queueRequest.
     */
    private void queueApplicationProcessRequest(ApplicationProcessRequest appRequest,
                                                ProcessRequest eapRequest,
                                                SecurePropMap map) {
        if(log.isDebugEnabled()) {
            log.debug("Queueing application request " + appRequest.getId());
        }
        this.getDeployService().queueRequest(appRequest, eapRequest, map);
    }

    /**
     * Lazy fallback to DeployServerEventManager.getInstance(); no constructor sets this field.
     */
    private DeployServerEventManager getDeployServerEventManager() {
        if (this.deployServerEventManager == null) {
            this.deployServerEventManager = DeployServerEventManager.getInstance();
        }
        return this.deployServerEventManager;
    }

    /**
     * Lazy fallback to the operator from DBOperatorLookup when none was injected.
     */
    private DBOperator getDbOperator() {
        if (this.dbOperator == null) {
            this.dbOperator = DBOperatorLookup.getDBOperator();
        }
        return this.dbOperator;
    }

}
