package com.torrotix.ds.web.rest.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.web.cli.rest.deploy.TaskAPIHelper;
import com.torrotix.ds.web.rest.approval.TaskResource;
import com.torrotix.ds.web.tasks.TaskResponseToken;
import com.torrotix.ds.web.tasks.TaskResponseTokenFactory;
import com.torrotix.security.rest.user.UserResource;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;

@Path("/approval/task")
public class TaskResponseResource {

    TaskAPIHelper taskAPIHelper = new TaskAPIHelper();

    /**
     * Package-private constructor that replaces the default helper created by the field
     * initializer.
     */
    TaskResponseResource(TaskAPIHelper taskAPIHelper) {
        this.taskAPIHelper = taskAPIHelper;
    }

    public TaskResponseResource() {}

    @GET
    @Path("{token}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApproval(@PathParam("token") String tokenString) throws Exception {
        // The path segment is not a task id; the factory decodes it into a token, and the token
        // carries the task id.
        TaskResponseToken token = getTokenFactory().createFromToken(tokenString);
        UUID taskId = token.getTaskId();
        Task task = FactoryLookup.getTaskFactory().getTaskForId(taskId);

        JSONObject response = new TaskResource().toJSON(task);

        // respondingUser is the user from UserLookup for this request, not a user stored on the
        // task.
        response.put("respondingUser", new UserResource().toJSON(UserLookup.getUser()));

        return response;
    }

    @POST
    @Path("{token}/respond")
    @Produces(MediaType.APPLICATION_JSON)
    public void respond(@PathParam("token") String tokenString, String input) {
        // taskId starts as null so the error message below can still be built when decoding the
        // token fails; in that case the message shows null instead of an id.
        UUID taskId = null;
        try {
            TaskResponseToken token = getTokenFactory().createFromToken(tokenString);
            taskId = token.getTaskId();
            getTaskAPIHelper().closeTask(taskId, input);

        } catch (Exception e) {
            // Any failure from decoding, lookup or closing is wrapped into a single
            // TranslatableException that keeps the cause.
            throw new TranslatableException("Unable to respond to the task %s.", taskId, e);
        }
    }

    /**
     * respond reaches the helper through this accessor rather than the field.
     */
    TaskAPIHelper getTaskAPIHelper() {
        return taskAPIHelper;
    }

    private TaskResponseTokenFactory getTokenFactory() {
        return FactoryLookup.getTaskResponseTokenFactory();
    }
}
