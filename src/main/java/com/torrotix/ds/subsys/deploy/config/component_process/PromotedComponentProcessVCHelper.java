/*
 * Binds the shared component-process VC helper to PromotedComponentProcess, with the element names
 * componentProcess and componentProcesses. The single-element name matches
 * PromotedComponentProcess.METADATA_TYPE.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import java.util.UUID;

public class PromotedComponentProcessVCHelper extends ComponentProcessVCHelper<PromotedComponentProcess> {
    public static final String COMPONENT_PROCESS_ELEMENT = "componentProcess";
    public static final String COMPONENT_PROCESSES_ELEMENT = "componentProcesses";

    @Override
    public Class<PromotedComponentProcess> getPersistentClass() {
        return PromotedComponentProcess.class;
    }

    @Override
    public String getObjectElementName() {
        return COMPONENT_PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return COMPONENT_PROCESSES_ELEMENT;
    }

    @Override
    protected PromotedComponentProcess createNewInstance(UUID id, String name) {
        // Rebuilds instances through the protected restoring constructor, which leaves each
        // process clean.
        return new PromotedComponentProcess(id, name);
    }
}
