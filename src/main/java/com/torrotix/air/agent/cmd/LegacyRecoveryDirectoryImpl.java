/*
 * Reads leftover recovery files from one directory and turns each readable one into a
 * LegacyRecoveryObject keyed by its id. Each file is Java-deserialized as a PluginRecoveryObject
 * and then wrapped. A file that fails either step is logged and deleted, so a bad file is only
 * tried once.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.plugin_command.PluginRecoveryObject;
import com.torrotix.commons.util.IO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class LegacyRecoveryDirectoryImpl implements LegacyRecoveryDirectory{
    private static final Logger log = Logger.getLogger(LegacyRecoveryDirectoryImpl.class);

    private final File directory;

    public LegacyRecoveryDirectoryImpl(File directory) {
        this.directory = directory.getAbsoluteFile();
    }

    @Override
    public void createDiskDirectory() throws IOException {
        // mkdirs returns false when the path already exists, so the isDirectory check lets an
        // existing directory pass. It throws only when the path is still not a directory
        // afterwards.
        if (!this.directory.mkdirs() && !this.directory.isDirectory()) {
            throw new IOException(String.format(
                    "Cannot create recovery directory path={%s}",
                    this.directory.getAbsolutePath()));
        }
    }

    @Override
    public Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects() {
        File[] files = this.directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return Collections.emptyMap();
        }

        Map<UUID, LegacyRecoveryObject> objects = new HashMap<>();
        for(File file: files) {
            LegacyRecoveryObject object = createLegacyRecoveryObject(
                    file,
                    loadPluginRecoveryObject(file));
            if (object != null) {
                // If two files carry the same id, the file listed later replaces the earlier one
                // in the map, and the listing order is not defined.
                objects.put(object.getId(), object);
            }
        }

        return objects;
    }

    private LegacyRecoveryObject createLegacyRecoveryObject(
            File file,
            PluginRecoveryObject object) {
        // A file whose stream held a null object reaches this point and is skipped without being
        // deleted.
        if (object == null) {
            return null;
        }

        try {
            return new LegacyRecoveryObject(file, object);
        } catch (Exception e) {
            log.info(String.format(
                    "Unable construct LegacyRecoveryObject: file={%s}",
                    file.getAbsolutePath()),
                    e);
            file.delete();
            return null;
        }
    }

    private PluginRecoveryObject loadPluginRecoveryObject(File file) {
        try (
                BufferedInputStream bin = IO.openInput(file);
                ObjectInputStream in = new ObjectInputStream(bin);
        ){
            // The cast is inside the try, so a file holding another type is treated like a corrupt
            // one and deleted.
            return (PluginRecoveryObject) in.readObject();
        } catch (Exception e) {
            log.info(String.format(
                    "Unable to deserialize recovery file: file={%s}",
                    file.getAbsolutePath()),
                    e);
            file.delete();
            return null;
        }
    }
}
