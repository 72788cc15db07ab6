package com.torrotix.encryption.keystore.openjdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * OpenJDKSerializationReplacements
 *
 * Used during deserialization of keystore entries written by OpenJDK.
 *
 * This table maps the OpenJDK class names found in serialized keystore entries to local
 * replacement classes, so the entries can be read without depending on the JDK's own
 * class definitions.
 *
 */
public class OpenJDKSerializationReplacements {
    private static final Map<String, Class<?>> replacements;
    static {
        // Keys are class names as written in the stream. KeyRep is mapped here but not in the IBM
        // table.
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put("com.sun.crypto.provider.SealedObjectForKeyProtector", OpenJDKReplacementSealedObjectForKeyProtector.class);
        map.put("javax.crypto.SealedObject", OpenJDKReplacementSealedObject.class);
        map.put("javax.crypto.spec.SecretKeySpec", OpenJDKReplacementSecretKeySpec.class);
        map.put("com.sun.crypto.provider.DESedeKey", OpenJDKReplacementDESedeKey.class);
        map.put("java.security.KeyRep", OpenJDKReplacementKeyRep.class);
        // Unmodifiable, so the shared map returned by getTable cannot be changed by callers.
        replacements = Collections.unmodifiableMap(map);
    }


    public static Map<String, Class<?>> getTable() {
        return replacements;
    }


    /**
     * Throws, so no instance can be made, not even by reflection.
     */
    private OpenJDKSerializationReplacements() {
        // utility class
        throw new UnsupportedOperationException();
    }
}
