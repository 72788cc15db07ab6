package com.torrotix.encryption.keystore.openjdk;

import com.torrotix.encryption.keystore.KeyPassword;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * OpenJDKReplacementSealedObject
 *
 * An instance of this class is used during deserialization of a JCE keystore (JCEKS).
 *
 */
public class OpenJDKReplacementSealedObject implements Serializable {
    private static final long serialVersionUID = 4482838265551344752L;

    private byte [] encryptedContent;
    private byte [] encodedParams;
    private String sealAlg;
    private String paramsAlg;

    public byte [] getEncryptedContent() {
        return encryptedContent;
    }

    public byte [] getEncodedParams() {
        return encodedParams;
    }

    public String getSealAlg() {
        return sealAlg;
    }

    public String getParamsAlg() {
        return paramsAlg;
    }

    /**
     * Attempt to get the key object hidden within this SealedObject using the required password.
     * @param password the real password for the key hidden in the sealed object (not the keystore pw).
     * @return the key bytes; the caller will be responsible for making a key object.
     * @throws GeneralSecurityException if the content cannot be unsealed, e.g. because the pw is wrong.
     */
    public byte [] decrypt(KeyPassword password) throws IOException, GeneralSecurityException {

        // The password becomes a PBE key through the seal algorithm, and the same name then
        // selects the cipher.
        SecretKeyFactory skf = SecretKeyFactory.getInstance(getSealAlg());
        SecretKey key = skf.generateSecret(new PBEKeySpec(password.get()));

        // For PBE these hold the salt and iteration count. Without them, decryption would not use
        // the key the seal used.
        AlgorithmParameters params = getParameters();
        Cipher cipher = Cipher.getInstance(getSealAlg());

        cipher.init(Cipher.DECRYPT_MODE, key, params);
        // A wrong password usually surfaces here as a GeneralSecurityException, such as bad
        // padding.
        return cipher.doFinal(getEncryptedContent());

    }


    /**
     * Creates a fresh instance on each call, since AlgorithmParameters can be initialised only
     * once. A malformed encoding raises IOException.
     */
    AlgorithmParameters getParameters() throws IOException, GeneralSecurityException {
        AlgorithmParameters params = AlgorithmParameters.getInstance(getParamsAlg());
        params.init(getEncodedParams());
        return params;
    }
}
