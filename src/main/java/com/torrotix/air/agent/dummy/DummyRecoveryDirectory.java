/*
 * Keeps nothing on disk: creating the directory does nothing, and no recovery objects are ever
 * found, so the result is an immutable empty map.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryObject;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class DummyRecoveryDirectory implements LegacyRecoveryDirectory {

    @Override
    public void createDiskDirectory() {
        // do nothing
    }

    @Override
    public Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects() {
        return Collections.emptyMap();
    }
}
