package com.torrotix.encryption.keystore.openjdk;

import com.torrotix.encryption.keystore.KeyBytes;
import com.torrotix.encryption.keystore.exception.ComplexKeyStoreException;

import java.io.Serializable;
import java.security.KeyRep;

/**
 * OpenJDKReplacementKeyRep
 *
 * Stands in for java.security.KeyRep during deserialization of keystore entries.
 *
 * The KeyRep class contains information about a Key such as its algorithm, format,
 * and byte encoding. Only secret keys in RAW format are accepted; anything else
 * is rejected during readResolve.
 *
 */
public class OpenJDKReplacementKeyRep implements Serializable, KeyBytes {
    private static final long serialVersionUID = -4757683898830641853L;

    private static final String RAW = "RAW";

    private String algorithm;
    private byte [] encoded;
    private String format;
    /**
     * The real KeyRep.Type enum, which the stream restores by constant name.
     */
    private KeyRep.Type type;

    @Override
    public byte[] getBytes() {
        return encoded;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    public KeyRep.Type getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    protected Object readResolve() throws ComplexKeyStoreException {
        // Calling equals on the constant avoids a null format failing here. A null type or format
        // falls through and is rejected.
        if (getType() == KeyRep.Type.SECRET && RAW.equals(getFormat())) {
            return this;
        }
        // Example message: type=PRIVATE format=[PKCS#8]. The brackets show an empty format as [].
        throw new ComplexKeyStoreException(String.format("unsupported key type/format: type=%s format=[%s]", getType(), getFormat()));
    }
}
