/*
 * Adds execute-permission checks to secured Hibernate entities, delegating both to the shared
 * SecuredHelper, whose assertExecute calls back into this type's hasExecute.
 */
package com.torrotix.ds.security;

import com.torrotix.security.SecurityResource;

/**
 * abstract class to lay out helper functions
 */
public abstract class SecuredExecutableAbstractEntity extends SecuredAbstractEntity {
    
    private static final long serialVersionUID = 1L;
    
    public SecuredExecutableAbstractEntity() {
    }

    public SecuredExecutableAbstractEntity(SecurityResource resource) {
        super(resource);
    }

    public boolean hasExecute() {
        return getHelper().hasExecute();
    }
    
    public void assertExecute() throws SecurityException {
        getHelper().assertExecute();
    }
}
