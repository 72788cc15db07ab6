/*
 * Reacts to the outcome of an agent command that applies configuration to a resource. On success
 * it saves any resources the agent reported under that resource and resumes the waiting workflow
 * along its success path; on failure it resumes the failure path. The DiscoveryExecutionListener
 * handlers run first and mark the execution record, and then this class opens its own transaction.
 * Continuations are never resumed directly: they are queued as post-commit work, so the workflow
 * moves on only after the transaction that recorded the result has committed.
 */
package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ApplyConfigExecutionListener extends DiscoveryExecutionListener {
    
    private static Logger log = Logger.getLogger(ApplyConfigExecutionListener.class);
    
    private final Continuation successCont;
    private final Continuation failureCont;
    
    /**
     * Runnable queued as post-commit work; it looks up the WorkflowRuntime from the service
     * registry when it runs and resumes the continuation it holds.
     */
    private class ContinuationHandler implements Runnable {
        private final Continuation continuation;
        
        private ContinuationHandler(Continuation continuation) {
            this.continuation = continuation;
        }


        @Override
        public void run() {
            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance()
                    .getInstance(WorkflowRuntime.class);
            workflowRuntime.continueWorkflow(continuation);
        }
    }

    public ApplyConfigExecutionListener(DiscoveryExecutionRecord record, Continuation successContinuation,
            Continuation failureContinuation) {
        super(record);
        this.successCont = successContinuation;
        this.failureCont = failureContinuation;
    }
    
    /**
     * Either continuation may be null; the success and failure handlers then skip resuming a
     * workflow for that outcome.
     */
    public ApplyConfigExecutionListener(UUID resourceId, String commandName, Continuation successContinuation,
            Continuation failureContinuation) {
        super(resourceId, commandName);
        this.successCont = successContinuation;
        this.failureCont = failureContinuation;
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        // The base handler marks the execution record SUCCESS in its own transaction before this
        // transaction begins.
        super.commandSucceeded(cmd);
        TxManager txman = UDTxManagerLookup.get();
        boolean failed = false;
        txman.begin();
        try {
            // The resource lookup and batch save run as the system user; the inner finally clears
            // the user even when saving throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Resource res = getResourceFactory().getResourceForId(getResourceId());
                String resourcesString = cmd.getOutputPropsAsProperties().getProperty("resources");
                // A missing, empty or whitespace-only resources property means nothing is saved,
                // but the success continuation is still queued.
                if (resourcesString != null && !resourcesString.trim().equals("")) {
                    ResourceAPIHelper.getInstance().batchSaveResource(new ResourceParam(res), resourcesString);
                }
                final String resourceName =res.getName();
                final String cmdName = getCommandName();
                if (successCont != null) {
                    queueContinuation(successCont);
                }
                txman.queuePostCommitWork(()->{
                    log.info("Successfully auto configured " + resourceName + " for command " + cmdName);
                });
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        catch (Throwable e) {
            // Any error, including one from the batch save, is logged; commit is then
            // skipped, so the work queued for after commit belongs to a commit that never
            // happened, and the failure continuation is queued in a new transaction instead.
            log.error("Error succeeding plugin task", e);
            failed = true;
        }
        finally {
            txman.end();
        }
        if (failed && failureCont != null) {
            queueFailureContinuation();
        }
    }
    
    @Override
    public void commandFailed(AgentCommand cmd) {
        // There is no catch here: an exception from queueing or committing propagates to the
        // caller once end() has run.
        super.commandFailed(cmd);
        queueFailureContinuation();
    }

    /** Queues the failure continuation, if there is one, in a transaction of its own. */
    private void queueFailureContinuation() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            if (failureCont != null) {
                queueContinuation(failureCont);
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
    
    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        super.addStateToAgentCommand(cmd);
        // Stores the type and both continuations on the command after the base class has set the
        // resource id.
        cmd.setType(AgentCommandType.APPLY_CONFIG);
        cmd.setSuccessContinuation(successCont);
        cmd.setFailureContinuation(failureCont);
    }
    
    /**
     * Must run inside a transaction already begun on the same TxManager, because the handler is
     * attached to that transaction's commit.
     */
    protected void queueContinuation(Continuation continuation) {
        TxManager txman = UDTxManagerLookup.get();
        ContinuationHandler continuationHandler = new ContinuationHandler(continuation);
        txman.queuePostCommitWork(continuationHandler);
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

}
