/*
 * Builds, once at class initialization, an unmodifiable map from stream class names to replacement
 * classes by merging the OpenJDK and IBM tables.
 */
package com.torrotix.encryption.keystore;

import com.torrotix.encryption.keystore.ibm.IBMSerializationReplacements;
import com.torrotix.encryption.keystore.openjdk.OpenJDKSerializationReplacements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UniversalSerializationReplacements {
    private static final Map<String,Class<?>> replacements;

    static {
        Map<String,Class<?>> map = new HashMap<>();

        map.putAll(OpenJDKSerializationReplacements.getTable());

        for (Map.Entry<String,Class<?>> e: IBMSerializationReplacements.getTable().entrySet()) {
            String key = e.getKey();
            Class<?> val = e.getValue();
            // A name in both tables is allowed only when both map to the same class; a differing
            // class fails class initialization.
            Class<?> oldVal = map.putIfAbsent(key, val);
            if (oldVal != null && val != oldVal) {
                throw new RuntimeException("conflicting replacement class: " + key);
            }
        }

        replacements = Collections.unmodifiableMap(map);
    }

    public static Map<String,Class<?>> getTable() {
        return replacements;
    }

    /**
     * Throws so the class cannot be instantiated, even reflectively.
     */
    private UniversalSerializationReplacements() {
        throw new UnsupportedOperationException();
    }
}
