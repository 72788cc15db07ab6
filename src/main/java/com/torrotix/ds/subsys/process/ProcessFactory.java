/*
 * Factory for plain secured processes on the shared global process factory: each override returns
 * one fixed value, namely a new SecuredPersistentProcess for a resource id, the create permission,
 * the version-control path, the resource type name and the entity class.
 * ExternalApprovalProcessFactory fills the same hooks for its own kind, so the two differ only in
 * these values.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

public class ProcessFactory extends AbstractGlobalProcessFactory<SecuredPersistentProcess>
        implements SecurableFactory {
    
    public ProcessFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * @see com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory#newProcess(java.lang.String)
     */
    @Override
    SecuredPersistentProcess newProcess(String resId) {
        return new SecuredPersistentProcess(resId);
    }

    /**
     * @see com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory#getCreatePermission()
     */
    @Override
    String getCreatePermission() {
        return "Create Processes";
    }

    /**
     * @see com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory#getVCPath()
     */
    @Override
    String getVCPath() {
        // Distinct from externalApprovalProcesses, the path ExternalApprovalProcessFactory
        // returns.
        return "processes";
    }

    /**
     * @see com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory#resourceTypeName()
     */
    @Override
    String resourceTypeName() {
        return "Process";
    }

    /**
     * @see com.torrotix.ds.subsys.process.AbstractGlobalProcessFactory#getEntityClass()
     */
    @Override
    Class<SecuredPersistentProcess> getEntityClass() {
        return SecuredPersistentProcess.class;
    }
}
