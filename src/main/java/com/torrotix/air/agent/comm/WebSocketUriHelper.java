/*
 * Recognises URIs wrapped as random:(...), matching the prefix case-insensitively because only the
 * input is lowercased, and unwraps them; any other URI passes through unchanged.
 */
package com.torrotix.air.agent.comm;

public class WebSocketUriHelper {
    
    protected static final String PREFIX = "random:(";
    
    
    protected static final String SUFFIX = ")";
    
    
    public boolean isRandomURLScheme(String uri) {
        return uri.toLowerCase().startsWith(PREFIX);
    }
    
    
    /**
     * Example: "Random:(a,b)" yields "a,b", while "random:(a,b" throws with baseMessage followed
     * by the missing-parenthesis note.
     */
    public String stripRandomURLScheme(String uri, String baseMessage) {
        if (isRandomURLScheme(uri)) {
            uri = uri.substring(PREFIX.length());
            if (!uri.endsWith(SUFFIX)) {
                throw new RuntimeException(baseMessage + ": missing final ')'");
            }
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }
}
