/*
 * Creates the on-disk recovery directory and reads saved recovery objects from it, keyed by
 * command id.
 */
package com.torrotix.air.agent.cmd;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public interface LegacyRecoveryDirectory {
    public void createDiskDirectory() throws IOException;

    public Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects();
}
