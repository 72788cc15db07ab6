package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Common contract for reversible ciphers and one-way hashes. Call decode() only when
 * isDecodeSupported() is true; hash implementations throw.
 */
public interface CryptStringAlgorithm {
    
    public boolean usesAlg(String enc);
    
    public String getAlgPrefix();
    
    public boolean isSupported();
    
    public String encode(String value) throws GeneralSecurityException;
    
    public boolean isDecodeSupported();
    
    public String decode(String encoded) throws GeneralSecurityException;
    
    /**
     * Returns whether plainText matches the stored value. Hashes recompute with the salt and
     * parameters taken from cipherText.
     */
    public boolean validate(String plainText, String cipherText) throws GeneralSecurityException;

    /**
     * This method indicates if the ciphertext token should be re-encoded with the {@link #encode(String)}
     * method, for example because a weaker set of parameters was used to generate the ciphertext.
     *
     * @param cipherText - A String representing an encoded value for this or any ciphering algorithm.
     *
     * @return {@code true} if the ciphertext should be re-coded with the {@link #encode(String)} method,
     *  otherwise {@code false}.
     */
    public boolean shouldReencode(String cipherText);
    
    /**
     * Returns null until setSecureRandom() is called. Hash algorithms draw their salts from it
     * when encoding.
     */
    public SecureRandom getSecureRandom();
    
    public void setSecureRandom(SecureRandom secureRandom);

    /**
     * Extracts the name of the key which is used to encrypt the string representation.
     *
     * @param encoded - A String representing an encoded value for this or any ciphering algorithm.
     *
     * @return If the value is encrypted by this algorithm, the name of the key used to encrypt the string will
     *  be returned. Algorithms without keys return <tt>null</tt>.
     */
    String getKeyName(String encoded);
}
