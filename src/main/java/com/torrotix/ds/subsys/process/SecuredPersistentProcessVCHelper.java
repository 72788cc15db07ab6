/*
 * Reads and writes generic processes in XML by filling in the hooks of AbstractProcessVCHelper:
 * the two makeProcess methods build a SecuredPersistentProcess with or without a resource id, and
 * the element names are process for one item and processes for a collection.
 */
package com.torrotix.ds.subsys.process;

import java.util.UUID;

public class SecuredPersistentProcessVCHelper extends AbstractProcessVCHelper<SecuredPersistentProcess> {

    public static final String PROCESS_ELEMENT = "process";
    public static final String PROCESSES_ELEMENT = "processes";

    @Override
    SecuredPersistentProcess makeProcess(String resId, UUID id) {
        return new SecuredPersistentProcess(resId, id);
    }

    @Override
    SecuredPersistentProcess makeProcess(UUID id) {
        return new SecuredPersistentProcess(id);
    }

    @Override
    public String getObjectElementName() {
        return PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROCESSES_ELEMENT;
    }

    @Override
    public Class<SecuredPersistentProcess> getPersistentClass() {
        return SecuredPersistentProcess.class;
    }
}
