/*
 * Unchecked exception that carries only a message, with no underlying cause.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

class BadCertificateChainException
extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    public BadCertificateChainException(String msg) {
        super(msg);
    }
    
}
