/*
 * Empty marker event that BaseApiHandler fires through the pipeline for each request it receives.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

public class HttpRequestCompletedEvent {
}
