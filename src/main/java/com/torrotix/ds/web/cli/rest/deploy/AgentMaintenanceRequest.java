/*
 * Base for the requests that create one maintenance task on one agent. The self-referential
 * TASK/REQUEST/RESPONSE type parameters make each concrete request and its response name each
 * other's exact types. Subclasses only supply createTask. createEntity passes that result on with
 * a non-null guarantee, and every subclass shares a single agent permission check.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.web.param.agent.AgentParam;

import java.util.Objects;

abstract class AgentMaintenanceRequest<
	TASK extends AgentMaintenanceTask,
	REQUEST extends AgentMaintenanceRequest<TASK, REQUEST, RESPONSE>,
	RESPONSE extends AgentMaintenanceResponse<TASK, REQUEST, RESPONSE>
> extends AgentBulkRequest<TASK, REQUEST, RESPONSE> {

	private final AgentControlManager agentControlManager;

	/**
	 * Constructor
	 *
	 * @param agentControlManager
	 * @param agentParam - agent to contact
	 */
	AgentMaintenanceRequest(
		ResponseFactory responseFactory,
		AgentControlManager agentControlManager,
		AgentParam agentParam
	) {
		super(responseFactory, agentParam);
		this.agentControlManager = Objects.requireNonNull(agentControlManager);
	}

	protected abstract TASK createTask();

	@Override
	protected TASK createEntity() {
		// A subclass that returns null from createTask fails here with a NullPointerException,
		// before any response is built.
		return Objects.requireNonNull(createTask());
	}

	@Override
	protected void doCheckRequirements() {
		// All maintenance subclasses require this one permission name unless they override this
		// method.
		requireAgentPermission("Upgrade Agents");
	}

	/**
	 * Get the agent control manager.
	 *
	 * @return the agent control manager
	 */
	protected AgentControlManager getAgentControlManager() {
		return agentControlManager;
	}
}
