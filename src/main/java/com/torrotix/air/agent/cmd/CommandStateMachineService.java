/*
 * Routes server requests about a command to that command's state machine. A state update looks up
 * the machine by id, or creates one with the given recovery object and starts it on the state
 * machine executor, and then hands it the new state and version. A log streaming request switches
 * the mode on the machine and runs it. It then tells the server through the separate communication
 * executor, so the network call never runs on the caller's thread. Streaming requests for unknown
 * ids are ignored, while state updates for unknown ids create a machine.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.SetLogStreamingModeRequest;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class CommandStateMachineService {
    private static final Logger log = Logger.getLogger(CommandStateMachineService.class);

    private final AgentId agentId;
    private final CommandStateMachineFactory csmFactory;
    private final Executor csmPool;
    private final Executor commPool;
    private final ApiClient client;

    public CommandStateMachineService(
            AgentId agentId,
            CommandStateMachineFactory csmFactory,
            Executor csmPool,
            Executor commPool,
            ApiClient client) {

        this.agentId = Objects.requireNonNull(agentId);
        this.csmFactory = Objects.requireNonNull(csmFactory);
        this.csmPool = Objects.requireNonNull(csmPool);
        this.commPool = Objects.requireNonNull(commPool);
        this.client = Objects.requireNonNull(client);
    }

    public void setLogStreamingMode(UUID id, boolean logStreamingMode) {
        CommandStateMachine csm = this.csmFactory.getCommandStateMachine(id);
        if (csm == null) {
            return;
        }

        // Once the machine reports streaming mode, every later call returns here, so a request
        // carrying false never switches it back off through this method.
        if (csm.isLogStreamingMode()) {
            return;
        }

        csm.setLogStreamingMode(logStreamingMode);
        csm.runStateMachine();
        log.info(String.format(
                "Set log streaming mode: mode=%s csm=%s",
                logStreamingMode, id));

        SetLogStreamingModeRequest request = new SetLogStreamingModeRequest();
        request.setAgentId(this.agentId);
        request.setCommandId(id);
        request.setLogStreamingMode(logStreamingMode);

        this.commPool.execute(new SetLogStreamModeOnServer(request));
    }

    public void updateStateMachine(
            UUID id,
            CommandState state,
            int stateVersion,
            LegacyRecoveryObject recoveryObject) {
        CommandStateMachine csm = this.csmFactory.getCommandStateMachine(id);
        if (csm == null) {
            // The recovery object is used only when the machine is created here; for a machine
            // that already exists it is ignored.
            csm = this.csmFactory.createCommandStateMachine(id, recoveryObject);
            // The new machine is a Runnable and is started on csmPool before it receives its first
            // state change.
            this.csmPool.execute(csm);
        }

        if (csm != null) {
            csm.onCommandStateChange(state, stateVersion);
        } else {
            throw new RuntimeException(String.format(
                    "Unexpected state: csm=null, id=%s, state=%s",
                    id, state));
        }
    }

    class SetLogStreamModeOnServer implements Runnable {
      private final SetLogStreamingModeRequest request;

      SetLogStreamModeOnServer(SetLogStreamingModeRequest request) {
          this.request = Objects.requireNonNull(request);
      }

      @Override
      public void run() {
          try {
              // Any failure, Errors included, is only logged. The mode already set on the machine
              // stays as it is.
              client.setLogStreamingMode(this.request);
          } catch (Throwable e) {
              log.error(String.format(
                      "Failed to set log streaming mode on server: cmd=%s mode=%s",
                      this.request.getCommandId(),
                      this.request.isLogStreamingMode()),
                      e);
          }
      }
  }
}
