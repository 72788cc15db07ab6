/*
 * Marks a Runnable that processes one received agent message once.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

public interface AgentMessageHandler extends Runnable {

}
