/*
 * Unchecked exception that WebAgentCommConfig throws for invalid or unusable configuration,
 * carrying a readable message and optionally the underlying cause.
 */
package com.torrotix.air.agent;

public class WebAgentCommConfigException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public WebAgentCommConfigException() {
    }
    
    public WebAgentCommConfigException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public WebAgentCommConfigException(final String message) {
        super(message);
    }
    
    public WebAgentCommConfigException(final Throwable cause) {
        super(cause);
    }
}
