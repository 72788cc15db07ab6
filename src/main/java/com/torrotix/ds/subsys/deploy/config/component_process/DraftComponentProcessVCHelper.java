/*
 * Binds the shared component-process VC helper to DraftComponentProcess, with the element names
 * draftComponentProcess and draftComponentProcesses, which differ from those of the promoted
 * helper.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import java.util.UUID;

public class DraftComponentProcessVCHelper extends ComponentProcessVCHelper<DraftComponentProcess> {
    public static final String COMPONENT_PROCESS_ELEMENT = "draftComponentProcess";
    public static final String COMPONENT_PROCESSES_ELEMENT = "draftComponentProcesses";

    @Override
    public String getObjectElementName() {
        return COMPONENT_PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return COMPONENT_PROCESSES_ELEMENT;
    }

    @Override
    public Class<DraftComponentProcess> getPersistentClass() {
        return DraftComponentProcess.class;
    }

    @Override
    protected DraftComponentProcess createNewInstance(UUID id, String name) {
        // Uses the restoring constructor, so instances built here start clean and do undergo the
        // duplicate-name check.
        return new DraftComponentProcess(id, name);
    }
}
