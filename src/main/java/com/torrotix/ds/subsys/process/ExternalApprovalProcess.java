/*
 * A process kind for external approvals that takes all its state and persistence from
 * SecuredPersistentProcess; its constructors only pass their arguments to the matching super
 * constructors, and it differs only in reporting that it cannot be executed.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.ds.security.SecuredHelper;

import java.util.UUID;

public class ExternalApprovalProcess extends SecuredPersistentProcess {
    
    /**
     * Enable serialization.
     */
    private static final long serialVersionUID = 7237986005190842704L;

    /**
     * @param resourceId
     */
    protected ExternalApprovalProcess(String resourceId) {
        super(resourceId);
    }

    /**
     * @param resourceId
     * @param systemId
     */
    protected ExternalApprovalProcess(String resourceId, UUID systemId) {
        super(resourceId, systemId);
    }
    
    /**
     * @param systemId
     */
    protected ExternalApprovalProcess(UUID systemId) {
        super(systemId);
    }
    
    /**
     * @param helper
     */
    protected ExternalApprovalProcess(SecuredHelper helper) {
        super(helper);
    }

    @Override
    public boolean hasExecute() {
        return false;
    }
}
