/*
 * Exposes an endpoint's identity as a string through getId.
 */
package com.torrotix.air.devilfish.agentcomm;

public interface EndpointId {

    String getId();
}
