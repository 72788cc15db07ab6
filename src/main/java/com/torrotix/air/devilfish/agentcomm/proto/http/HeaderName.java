/*
 * Names of the custom HTTP headers used by this protocol, kept as string constants; the private
 * constructor stops the class being instantiated.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public final class HeaderName {
    
    public static final String AGENT_ID = "X-UCD-Agent-ID";
    
    public static final String REQUEST_ID = "X-UCD-Request-ID";
    
    public static final String REQUEST_ATTEMPT = "X-UCD-Request-Attempt";
    
    public static final String AFFINITY_TOKEN = "X-UCD-Affinity-Token";
    
    public static final String RELAY_ID = "X-UCD-Relay-ID";
    
    public static final String SERVER_ID = "X-UCD-Server-ID";


    
    private HeaderName() {}
}
