package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

/**
 * Fired when beginning the processing of a new HTTP request.
 */
public class HttpRequestStartedEvent {
}
