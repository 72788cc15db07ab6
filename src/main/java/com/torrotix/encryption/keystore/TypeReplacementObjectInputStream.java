/*
 * Deserializes objects under an allow-list of class names and substitutes local classes for
 * selected stream classes. readClassDescriptor checks each descriptor name read from the stream
 * against safeClassTable. When replacementTable has an entry for the name, it returns the local
 * class's descriptor instead, so class resolution and object construction use the replacement.
 */
package com.torrotix.encryption.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class TypeReplacementObjectInputStream extends ObjectInputStream {
    /**
     * Shares JCEKeyStoreReader's logger, so one debug setting covers both classes.
     */
    private static final Logger log = JCEKeyStoreReader.log;

    private final Set<String> safeClassTable;
    private final Map<String,Class<?>> replacementTable;

    public TypeReplacementObjectInputStream(
            InputStream in,
            Set<String> safeClassTable,
            Map<String,Class<?>> replacementTable) throws IOException {
        super(in);
        this.safeClassTable = safeClassTable;
        this.safeClassTable.getClass(); // null check
        this.replacementTable = replacementTable;
        this.replacementTable.getClass(); // null check
    }

    /**
     * Adds only logging; it receives the descriptor returned by readClassDescriptor, so a replaced
     * name resolves to the local class.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (log.isDebugEnabled()) {
            log.debug("RESOLVE-CLASS " + desc.getName());
        }

        return super.resolveClass(desc);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass descriptor = super.readClassDescriptor();
        String name = descriptor.getName();

        if (log.isDebugEnabled()) {
            log.debug("READ-CLASS-DESCRIPTOR " + name);
            log.debug("  SERIAL " + descriptor.getSerialVersionUID());
            for (ObjectStreamField f: descriptor.getFields()) {
                log.debug("  FIELD " + f.getName() + " " + f.getTypeString());
            }
        }

        // The check uses the name as written in the stream, before replacement, so a replaced
        // class must itself be listed in safeClassTable; rejection happens before any class is
        // loaded.
        if (!safeClassTable.contains(name)) {
            throw new IOException(String.format(
                "class not recognized as safe for deserialization: class=[%s]",
                name));
        }

        ObjectStreamClass replacement = lookupReplacement(name);

        if (replacement != null) {
            if (log.isDebugEnabled()) {
                log.debug("  REPLACE " + replacement.getName());
            }

            return replacement;
        }

        return descriptor;
    }

    private ObjectStreamClass lookupReplacement(String name) {
        Class<?> r = replacementTable.get(name);
        if (r == null) {
            return null;
        }

        // Returns null when the class is not serializable, in which case the stream's own
        // descriptor is used.
        return ObjectStreamClass.lookup(r);
    }
}
