/*
 * Handles the outcome of an agent command that compares a resource's configuration with the remote
 * one. On success, any resources text the agent returned is written to a temporary file and
 * uploaded as the log compare.json for that command, and then the success continuation is queued.
 * On failure, the failure continuation is queued. The base handlers run first to mark the
 * execution record. Continuations run as post-commit work through ContinuationHandler, and the
 * outer finally removes the temporary file however the handler ends.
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
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CompareConfigExecutionListener extends DiscoveryExecutionListener {
    
    private static Logger log = Logger.getLogger(CompareConfigExecutionListener.class);
    
    private final Continuation successCont;
    private final Continuation failureCont;
    
    /**
     * Resumes the held continuation on the WorkflowRuntime fetched from the service registry when
     * it runs after commit.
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

    public CompareConfigExecutionListener(DiscoveryExecutionRecord record, Continuation successContinuation,
            Continuation failureContinuation) {
        super(record);
        this.successCont = successContinuation;
        this.failureCont = failureContinuation;
    }
    
    public CompareConfigExecutionListener(UUID resourceId, String commandName, Continuation successContinuation,
            Continuation failureContinuation) {
        super(resourceId, commandName);
        this.successCont = successContinuation;
        this.failureCont = failureContinuation;
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        super.commandSucceeded(cmd);
        Properties properties = cmd.getOutputPropsAsProperties();
        // Declared outside every try so that the outermost finally can delete the file whether the
        // upload, the commit or an earlier step fails.
        File temp = null;
        boolean failed = false;
        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    Resource res = getResourceFactory().getResourceForId(getResourceId());
                    String resourcesString = properties.getProperty("resources");
                    // Only a non-blank resources value is uploaded; blank or missing output still
                    // queues the success continuation.
                    if (resourcesString != null && !resourcesString.trim().equals("")) {
                        AgentLogFileService agentLogFileService = ServiceRegistry.getInstance()
                                .getInstance(AgentLogFileService.class);
                        // The text is written as UTF-8 into a temp file from the log service and
                        // uploaded under the command's id with the fixed name compare.json.
                        temp = agentLogFileService.createTempLogFile();
                        FactoryLookup.getFileFactory().writeTextFile(temp, resourcesString, StandardCharsets.UTF_8);
                        agentLogFileService.uploadLogFile(cmd.getId().toString(), temp, "compare.json");
                    }
                    final String resourceName =res.getName();
                    final String cmdName = getCommandName();
                    if (successCont != null) {
                        queueContinuation(successCont);
                    }
                    txman.queuePostCommitWork(()->{
                        log.info("Successfully found remote configuration on " + resourceName + " for command " + cmdName);
                    });
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            catch (Throwable e) {
                // Any failure, including a failed upload, is logged and commit is skipped; the
                // failure continuation is then queued, and the file cleanup below still runs.
                log.error("Error succeeding plugin task", e);
                failed = true;
            }
            finally {
                txman.end();
            }
            if (failed && failureCont != null) {
                queueFailureContinuation();
            }
        } finally {
            // Deletion is tried only when the file exists, and the warning is logged only if
            // delete returns false and the file is still there afterwards.
            if (temp != null && temp.exists() && !temp.delete() && temp.exists()) {
                log.warn(String.format("Unable to remove temporary log file: file={%s}", temp.getAbsolutePath()));
            }
        }
    }
    
    @Override
    public void commandFailed(AgentCommand cmd) {
        // The base handler marks the record FAILURE; here only the failure continuation is queued,
        // and exceptions are not caught.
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
        cmd.setType(AgentCommandType.COMPARE_CONFIG);
        cmd.setSuccessContinuation(successCont);
        cmd.setFailureContinuation(failureCont);
    }
    
    protected void queueContinuation(Continuation continuation) {
        // Must be called inside a transaction already begun on this TxManager; the handler is tied
        // to that transaction's commit.
        TxManager txman = UDTxManagerLookup.get();
        ContinuationHandler continuationHandler = new ContinuationHandler(continuation);
        txman.queuePostCommitWork(continuationHandler);
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

}
