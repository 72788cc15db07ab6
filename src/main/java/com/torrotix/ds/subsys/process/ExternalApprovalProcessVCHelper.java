/*
 * Reads and writes external approval processes in XML by filling in the hooks of
 * AbstractProcessVCHelper: the two makeProcess methods build an ExternalApprovalProcess with or
 * without a resource id, and the element names are externalApproval for one item and
 * externalApprovals for a collection.
 */
package com.torrotix.ds.subsys.process;

import java.util.UUID;

public class ExternalApprovalProcessVCHelper extends AbstractProcessVCHelper<ExternalApprovalProcess> {

    public static final String EXTERNAL_APPROVAL_ELEMENT = "externalApproval";
    public static final String EXTERNAL_APPROVALS_ELEMENT = "externalApprovals";
    
    /**
     * @see com.torrotix.ds.subsys.process.AbstractProcessVCHelper#makeProcess(java.lang.String, java.util.UUID)
     */
    @Override
    ExternalApprovalProcess makeProcess(String resId, UUID id) {
        return new ExternalApprovalProcess(resId, id);
    }

    /**
     * @see com.torrotix.ds.subsys.process.AbstractProcessVCHelper#makeProcess(java.util.UUID)
     */
    @Override
    ExternalApprovalProcess makeProcess(UUID id) {
        return new ExternalApprovalProcess(id);
    }

    @Override
    public String getObjectElementName() {
        return EXTERNAL_APPROVAL_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return EXTERNAL_APPROVALS_ELEMENT;
    }

    @Override
    public Class<ExternalApprovalProcess> getPersistentClass() {
        return ExternalApprovalProcess.class;
    }
}
