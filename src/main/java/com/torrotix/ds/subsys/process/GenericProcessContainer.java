/*
 * An object whose processes can call generic processes (through Run Process steps): applications,
 * components, component templates and processes themselves.
 */
package com.torrotix.ds.subsys.process;

import java.util.Set;
import java.util.UUID;

public interface GenericProcessContainer {

    /**
     * The generic processes called from this object's processes, each once.
     */
    Set<SecuredPersistentProcess> getLinkedGenericProcesses();

    /**
     * The ids of the generic processes called from this object's processes, each once.
     */
    Set<UUID> getLinkedGenericProcessIds();
}
