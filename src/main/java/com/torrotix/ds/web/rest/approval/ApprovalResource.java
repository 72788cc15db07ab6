/*
 * Serves approvals as JSON under /approval/approval. It turns an Approval domain object into three
 * layers: basic fields on who started or failed it and its state, the process requests it is
 * linked to, and extended task counts and properties. restore looks an approval up by UUID through
 * the task factory. getApprovalWithTrace combines restore, the full serialization and the workflow
 * activity trace for the same id into one response. Factories are fetched from FactoryLookup on
 * every call, so the resource keeps no state of its own.
 */
package com.torrotix.ds.web.rest.approval;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;

@Path("/approval/approval")
public class ApprovalResource extends AbstractResource<Approval> {
    /**
     * Returns a fresh instance on every call; nothing is cached or shared between callers.
     */
    public static ApprovalResource getInstance() {
        return new ApprovalResource();
    }

    @Override
    protected JSONObject getBasicJSON(Approval approval) throws Exception {
        JSONObject approvalJO = new JSONObject();
        approvalJO.put("id", approval.getId());
        approvalJO.put("name", approval.getName());
        approvalJO.put("startDate", approval.getDateStarted());
        // Obtain the user name. If the user has been deleted, set to deleted.
        final SecurityUser startedUser = approval.getStartedByUser();
        // Final and assigned in both branches below, so the startedBy key is always present. It
        // holds either the user's actual name or the translated deleted label wrapped in
        // parentheses.
        final String startedByUsername;
        if (startedUser != null) {
            startedByUsername = startedUser.getActualName();
        }
        else {
            startedByUsername = "("
                    + TranslateUtil.getInstance().getValue("deleted") + ")";
        }
        approvalJO.put("startedBy", startedByUsername);
        // If the approval failed record who failed it and when
        final SecurityUser failedUser = approval.getFailedByUser();
        // failedBy and failedDate are written together, and only when a failing user is recorded,
        // so consumers must treat both keys as optional.
        if (failedUser != null) {
            approvalJO.put("failedBy", failedUser.getActualName());
            approvalJO.put("failedDate", approval.getDateFailed());
        }
        // Record whether the approval has finished, failed or been cancelled.
        approvalJO.put("finished", approval.isFinished());
        approvalJO.put("failed", approval.isFailed());
        approvalJO.put("cancelled", approval.isCancelled());
        // The value is computed for the user making the current request, as returned by
        // UserLookup, so the same approval can serialize differently for different callers.
        approvalJO.put("userCanRevoke", approval.userCanRevoke(UserLookup.getUser()));
        return approvalJO;
    }
    
    @Override
    protected JSONObject getLinkedJSON(Approval approval) throws Exception {
        JSONObject approvalJO = new JSONObject();
        // Each request id is checked on its own, so the linked JSON may hold appRequest,
        // compRequest, both or neither. An approval with no request ids gives an empty object.
        UUID appRequestId = approval.getApplicationProcessRequestId();
        if (appRequestId != null) {
            ApplicationProcessRequest appRequest = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
            approvalJO.put("appRequest", ApplicationProcessRequestResource.getInstance().toJSON(appRequest));
        }
        
        UUID compRequestId = approval.getComponentProcessRequestId();
        if (compRequestId != null) {
            ComponentProcessRequest compRequest = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
            approvalJO.put("compRequest", ComponentProcessRequestResource.getInstance().toJSON(compRequest));
        }
        
        return approvalJO;
    }

    @Override
    protected JSONObject getExtendedJSON(Approval approval) throws Exception {
        JSONObject approvalJO = new JSONObject();
        // Include the number of total tasks for the approval and the number of tasks in a closed status.
        approvalJO.put("totalTasks", approval.getTaskList().size());
        approvalJO.put("tasksClosed", approval.getClosedTaskCount());
        // Include the properties of the approval
        approvalJO.put("properties", PropSheetResource.getInstance().getPropValues(approval.getPropSheet()));
        
        return approvalJO;
    }

    @Override
    public Approval restore(Object id) {
        // Only UUID ids are accepted. Any other type, such as the string form of an id, is
        // rejected with an IllegalArgumentException naming its class rather than being parsed.
        if (id instanceof UUID) {
            Approval result = getTaskFactory().getApprovalForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    /**
     * Return an approval together with its workflow activity trace.
     * 
     * @param approvalId The id of the approval to return
     * @return A JSON object representing the approval, with its activity under "activity"
     */
    @GET
    @Path("{approvalId}/withTrace")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getApprovalWithTrace(@PathParam("approvalId") UUID approvalId) throws Exception {
        // The approval is first serialized at the ALL output type. The workflow trace is then
        // looked up by the string form of the same id through a new WorkflowTraceResource and
        // added under the activity key.
        Approval approval = restore(approvalId);
        JSONObject result = toJSON(approval, JSONOutputType.ALL);
        
        WorkflowTraceResource workflowTraceResource = new WorkflowTraceResource();
        JSONObject approvalActivity = workflowTraceResource.getActivityByApprovalId(approvalId.toString());
        result.put("activity", approvalActivity);
        
        return result;
    }

    /**
     * Looked up on each use instead of kept in a field, the same as getTaskFactory below.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
