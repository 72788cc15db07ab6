/*
 * Builds, once when the class loads, a read-only set of class names that keystore deserialization
 * may accept, and getTable hands out that one shared set. The set holds byte arrays, enum support,
 * the key representation type, and every class name that is a key in either serialization
 * replacement table.
 */
package com.torrotix.encryption.keystore;

import com.torrotix.encryption.keystore.ibm.IBMSerializationReplacements;
import com.torrotix.encryption.keystore.openjdk.OpenJDKSerializationReplacements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the classes that are allowed during keystore deserialization.
 */
class DeserializationSafeClasses {

    private static final Set<String> safeClasses;

    static {
        ArrayList<String> classes = new ArrayList<>();

        // "[B" is the JVM binary name of the byte[] class, so raw byte arrays can be read.
        classes.add("[B");

        // A serialized enum constant such as KeyRep$Type carries Enum as its superclass
        // descriptor, so Enum must be accepted as well.
        classes.add("java.lang.Enum");

        classes.add("java.security.KeyRep$Type");

        // Only the keys of each replacement table are taken, and names repeated across sources
        // collapse into one entry in the HashSet below.
        classes.addAll(IBMSerializationReplacements.getTable().keySet());
        classes.addAll(OpenJDKSerializationReplacements.getTable().keySet());

        // Wrapped as unmodifiable so callers of getTable cannot change the shared set.
        safeClasses = Collections.unmodifiableSet(new HashSet<>(classes));
    }

    public static Set<String> getTable() {
        return safeClasses;
    }

    private DeserializationSafeClasses() {
        throw new UnsupportedOperationException();
    }
}
