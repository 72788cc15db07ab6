/*
 * Gives a partitioned flag and a map from each Server to its ServerConnectivityState.Status.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerConnectivityState;

import java.util.Map;

public interface ConnectivityState {

    boolean isPartitioned();

    Map<Server, ServerConnectivityState.Status> getConnectivityState();
}
