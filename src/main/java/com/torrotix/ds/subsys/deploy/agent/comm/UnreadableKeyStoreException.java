/*
 * Unchecked exception that carries a message together with the underlying cause.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

class UnreadableKeyStoreException
extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public UnreadableKeyStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
}
