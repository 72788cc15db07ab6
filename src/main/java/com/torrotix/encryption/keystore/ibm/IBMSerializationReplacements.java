package com.torrotix.encryption.keystore.ibm;

import com.torrotix.encryption.keystore.openjdk.OpenJDKReplacementSealedObject;
import com.torrotix.encryption.keystore.openjdk.OpenJDKReplacementSealedObjectForKeyProtector;
import com.torrotix.encryption.keystore.openjdk.OpenJDKReplacementSecretKeySpec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * IBMSerializationReplacements
 *
 * Used during deserialization of a JCE keystore (JCEKS) written by the IBM JDK.
 *
 * The IBM JDK classes used to store a SecretKey in a keystore entry cannot be imported
 * here, so this table maps each of those class names to a local substitute class that
 * can read the serialized data instead.
 *
 */
public class IBMSerializationReplacements {
    private static final Map<String, Class<?>> replacements;
    static {
        // Keys are fully qualified class names as written in the stream. SealedObject and
        // SecretKeySpec share the OpenJDK replacements.
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put("com.ibm.crypto.provider.SealedObjectForKeyProtector", OpenJDKReplacementSealedObjectForKeyProtector.class);
        map.put("javax.crypto.SealedObject", OpenJDKReplacementSealedObject.class);
        map.put("javax.crypto.spec.SecretKeySpec", OpenJDKReplacementSecretKeySpec.class);
        map.put("com.ibm.crypto.provider.AESSecretKey", IBMReplacementAESSecretKey.class);
        map.put("com.ibm.crypto.provider.DESedeKey", IBMReplacementDESedeKey.class);
        // Unmodifiable, so getTable can hand out this one shared map; attempts to change it throw
        // UnsupportedOperationException.
        replacements = Collections.unmodifiableMap(map);
    }

    public static Map<String, Class<?>> getTable() {
        return replacements;
    }


    /**
     * Throws, so no instance can be made, not even by reflection.
     */
    private IBMSerializationReplacements() {
        // utility class
        throw new UnsupportedOperationException();
    }
}
