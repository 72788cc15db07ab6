package com.torrotix.encryption.keystore.openjdk;

/**
 * OpenJDKReplacementSealedObjectForKeyProtector
 *
 * An instance of this class is used during deserialization of a JCE keystore (JCEKS).
 *
 */
public class OpenJDKReplacementSealedObjectForKeyProtector extends OpenJDKReplacementSealedObject {
    /**
     * Inherits the sealed-object fields, which are filled from the superclass data in the stream.
     */
    private static final long serialVersionUID = 2921156667515366531L;
}
