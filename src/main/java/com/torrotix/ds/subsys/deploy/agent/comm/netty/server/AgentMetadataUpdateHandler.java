/*
 * Base for handlers that apply one agent message to the stored agent record. run reads the agent
 * id from the channel attributes and passes this object to the database operator, which calls
 * transaction and then one of the two callbacks. transaction loads the agent with its metadata,
 * records whether it was found, and passes the metadata to the subclass's updateMetadata. The
 * success callback logs the subclass's found or not-found text. agentId and found are set during
 * run and transaction and read by the callbacks, so one instance serves one message.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import static com.torrotix.air.devilfish.agentcomm.ACLoggers.formatSocketAddress;
import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import org.apache.log4j.Logger;

/*
 * Base class for a handler of a message that simply updates the metadata on an agent.
 */
abstract class AgentMetadataUpdateHandler implements AgentMessageHandler, DBOperation {
  private final Logger log;
  private final AttrHelper attrHelper;
  private final AgentFactory agentFactory;
  private final DBOperator dbOperator;
  private final Channel ch;
  /**
   * Taken from the channel in run before the transaction starts, and read by every callback.
   */
  private AgentId agentId;
  /**
   * Written by transaction and read by transactionSuccess; it is false when the agent lookup
   * returned null.
   */
  private boolean found;

  AgentMetadataUpdateHandler(
      Logger log,
      AttrHelper attrHelper,
      AgentFactory agentFactory,
      DBOperator dbOperator,
      Channel ch) {
    
    this.log = log;
    requireNonNull(this.log);
    this.attrHelper = attrHelper;
    requireNonNull(this.attrHelper);
    this.agentFactory = agentFactory;
    requireNonNull(agentFactory);
    this.dbOperator = dbOperator;
    requireNonNull(this.dbOperator);
    this.ch = ch;
    requireNonNull(this.ch);
  }

  /**
   * The id comes from the channel attributes rather than the message, so the update applies only
   * to the identity bound to this channel. A null id throws RuntimeException before any database
   * work starts.
   */
  @Override
  public void run() {
    // save the agent id from the channel attributes...
    setAgentId(attrHelper.getRemoteAgentId(ch));

    // if there is no agent id...
    if (getAgentId() == null) {
      // something is wrong... our invariant is broken... we are populating the agent id after
      // connection established... this must be programming error or security event; abort
      // message processing...
      throw new RuntimeException(String.format(
          "no authenticated agent ID associated with channel: ch=%s local=%s remote=%s peer=%s",
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
    }

    // run the update as a transaction under the agent's concurrency constraint...
    dbOperator.runWithConcurrencyConstraint(getAgentId(), null, this);
  }

  /**
   * A missing agent is not an error here. found becomes false, updateMetadata is skipped, and the
   * method returns normally.
   */
  @Override
  public void transaction(TxContext context) throws Exception {
    // update the metadata on the agent...
    Agent agent = agentFactory
        .byAgentId(getAgentId())
        .fetch(AgentFactory.AgentFetchHint.METADATA)
        .withoutSecurity()
        .get();

    setFound(agent != null);
    if (!isFound()) {
      return;
    }

    // Subclasses receive the fetched agent's metadata object and change it there; this class makes
    // no separate save call.
    updateMetadata(agent.getMetadata());
  }

  @Override
  public void transactionSuccess() throws Exception {
    // On success only the log line depends on found; nothing else happens.
    if (isFound()) {
      log.info(String.format("%s: ch=%s local=%s remote=%s agent=%s",
          agentFoundMessage(),
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()),
          getAgentId()));
    }
    else {
      log.info(String.format("%s: no such agent: ch=%s local=%s remote=%s agent=%s",
          agentNotFoundMessage(),
          ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()),
          getAgentId()));
    }
  }

  @Override
  public void transactionFailure(Throwable cause) {
    // Logs with the cause and does not consult found, which may never have been set if the failure
    // came before the lookup.
    log.error(String.format("%s: transaction failed: ch=%s local=%s remote=%s agent=%s",
        transactionFailureMessage(),
        ch.id(), formatSocketAddress(ch.localAddress()), formatSocketAddress(ch.remoteAddress()),
        getAgentId()),
        cause);
  }

  /*
   * Get/set methods.
   */

  protected AgentFactory getAgentFactory() {
    return this.agentFactory;
  }

  protected AgentId getAgentId() {
    return this.agentId;
  }

  protected void setAgentId(AgentId agentId) {
    this.agentId = agentId;
  }

  protected boolean isFound() {
    return this.found;
  }

  protected void setFound(boolean found) {
    this.found = found;
  }

  /*
   * To be implemented by subclasses.
   */

  protected abstract void updateMetadata(AgentMetadata metadata);

  /**
   * Each of these texts begins its log line, followed by the channel addresses and the agent id.
   */
  protected abstract String agentFoundMessage();

  protected abstract String agentNotFoundMessage();

  protected abstract String transactionFailureMessage();
}
