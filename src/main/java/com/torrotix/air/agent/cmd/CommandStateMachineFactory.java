/*
 * Builds command state machines from one fixed set of collaborators and finds them by command id.
 * The agent id, executor, registry, controller factory and API client given to the constructor go
 * unchanged into every machine it creates. Each new machine is placed in the registry before it is
 * returned. Creating a machine does not start it; running it is left to the caller.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

public class CommandStateMachineFactory {
    private final AgentId agentId;
    private final CommandStateMachineRegistry csmRegistry;
    private final CommandControllerFactory cmdControllerFactory;
    private final ApiClient client;
    private final Executor executor;

    public CommandStateMachineFactory(
            AgentId agentId,
            Executor executor,
            CommandStateMachineRegistry csmRegistry,
            CommandControllerFactory cmdControllerFactory,
            ApiClient client) {

        this.agentId = Objects.requireNonNull(agentId);
        this.executor = Objects.requireNonNull(executor);
        this.csmRegistry = Objects.requireNonNull(csmRegistry);
        this.cmdControllerFactory = Objects.requireNonNull(cmdControllerFactory);
        this.client = Objects.requireNonNull(client);
    }

    /**
     * Returns null when no machine is registered for the id.
     */
    public CommandStateMachine getCommandStateMachine(UUID id) {
        return this.csmRegistry.get(id);
    }

    /**
     * Creates and registers a new CommandStateMachine.
     *
     * @param id the Command id
     * @param recoveryObject (optional) recovery object
     * @return the new CommandStateMachine instance
     */
    public CommandStateMachine createCommandStateMachine(UUID id, LegacyRecoveryObject recoveryObject) {
        // Because registration happens after construction, a lookup only ever sees fully built
        // machines. A second create with the same id replaces the earlier registry entry.
        CommandStateMachine csm = new CommandStateMachine(
                this.agentId,
                id,
                this.client,
                this.cmdControllerFactory,
                this.csmRegistry,
                this.executor,
                recoveryObject);

        this.csmRegistry.register(csm);

        return csm;
    }
}
