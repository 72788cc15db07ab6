/*
 * Holds what is kept from one recovery file: the command id, its properties copied as strings, and
 * the file itself, which is deleted once recovery is done.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.plugin_command.PluginRecoveryObject;
import com.torrotix.commons.util.UUIDUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

public class LegacyRecoveryObject {
    private UUID id;
    private Map<String, String> outputProperties;
    private File recoveryFile;

    public LegacyRecoveryObject(File recoveryFile, PluginRecoveryObject recoveryObject) {
        Objects.requireNonNull(recoveryFile);
        Objects.requireNonNull(recoveryObject);

        this.recoveryFile = recoveryFile;

        this.id = UUIDUtil.fromString(recoveryObject.getDialogueId());
        this.outputProperties = new HashMap<>();
        Properties properties = recoveryObject.getProperties();
        if (properties != null) {
            // Keys and values go through String.valueOf, so an Integer 3 becomes "3". Null
            // properties leave the map empty.
            for (Entry<Object,Object> e : properties.entrySet()) {
                this.outputProperties.put(
                        String.valueOf(e.getKey()),
                        String.valueOf(e.getValue()));
            }
        }
    }

    public UUID getId() {
        return this.id;
    }

    public Map<String, String> getOutputProperties() {
        // Returns the internal map, so any change a caller makes is seen here too.
        return this.outputProperties;
    }

    public void recoveryComplete() {
        this.recoveryFile.delete();
    }
}
