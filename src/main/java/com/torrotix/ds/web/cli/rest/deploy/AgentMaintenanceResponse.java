/*
 * Holds the outcome of one maintenance request for one agent: either the task that was created or
 * a WebApplicationException error. AgentJsonSerializer writes the error message when isError is
 * true and calls getTask only otherwise, so a response built with the error constructor never
 * needs a task.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;

import javax.ws.rs.WebApplicationException;

abstract class AgentMaintenanceResponse<
	TASK extends AgentMaintenanceTask,
	REQUEST extends AgentMaintenanceRequest<TASK, REQUEST, RESPONSE>,
	RESPONSE extends AgentMaintenanceResponse<TASK, REQUEST, RESPONSE>
> extends AgentBulkResponse<TASK, REQUEST, RESPONSE> {

	/**
	 * Constructor for normal operation.
	 *
	 * @param request - the request for which this is the response
	 * @param task - the task that was created
	 */
	protected AgentMaintenanceResponse(REQUEST request, TASK task) {
		super(request, task);
	}

	/**
	 * Constructor for error conditions.
	 *
	 * @param request - the request for which this is the response
	 * @param error - error from agent
	 */
	protected AgentMaintenanceResponse(REQUEST request, WebApplicationException error) {
		super(request, error);
	}

	/**
	 * Shortcut for getEntity();
	 *
	 * @return the agent task (entity)
	 */
	public TASK getTask() {
		return getEntity();
	}
}
