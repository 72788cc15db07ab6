/*
 * Instance wrapper over TaskResponseToken's static factories; parsing always gets its token helper
 * from a new HelperLookup.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.ds.HelperLookup;

import java.util.UUID;

public class TaskResponseTokenFactory {
    public TaskResponseToken create(UUID taskId, String userId)
            throws Exception {
        return TaskResponseToken.create(taskId, userId);
    }


    public TaskResponseToken createFromToken(String token) throws Exception {
        return TaskResponseToken.createFromToken(token, new HelperLookup());
    }
}
