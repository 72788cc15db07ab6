/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

class NoAliasFoundException
extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public NoAliasFoundException(String msg) {
        super(msg);
    }
    
}
