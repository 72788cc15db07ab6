/*
 * Generates 128-bit UUIDs by AES-encrypting a 16-byte block built from a fixed prefix and a
 * per-instance counter, under a key that is either random or supplied by the caller. Under one
 * key, AES maps distinct input blocks to distinct output blocks, so each counter value yields its
 * own ciphertext. The cipher and counter are shared state, and the synchronized newID keeps each
 * block encrypted whole. The ciphertext is then handed to the inherited randomUUID.
 */
package com.torrotix.persistence;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates unique (128-bit) IDs by encrypting a counter with AES.  The encrypted blocks are turned into UUID-based
 * values.
 */
public class IDGeneratorCryptoRandom
    extends IDGenerator
{
    // 
    // Static
    // 

    /** Algorithm for the seed key. */
    private static final String KEY_ALGO = "AES";
    
    /** Cipher algorithm. */
    private static final String CIPHER_ALGO = "AES/ECB/NoPadding";
    
    /** Constant counter value prefix. */
    private static final long COUNTER_PREFIX = 6325086362282927577L;
    
    /**
     * @return 16 random seed bytes.
     */
    static byte[] getRandomSeed()
    {
        byte[] rval = new byte[16];
        // Sixteen bytes make a 128-bit AES key, which every standard AES provider accepts.
        SecureRandomHelper.getSecureRandom().nextBytes(rval);

        return rval;
    }

    
    //
    // Instance
    //
    
    /** Cipher to create output values. */
    private final Cipher cipher;
    
    /** Counter value to generate. */
    private long counter;
    
    /**
     * Creates an instance.
     */
    public IDGeneratorCryptoRandom()
    {
        this(getRandomSeed());
    }
    
    /**
     * Creates an instance.
     * 
     * @param seed non-null secret key seed bytes.
     */
    public IDGeneratorCryptoRandom(byte[] seed)
    {
        super();
        
        try {
            // The seed length must be one AES accepts (16, 24 or 32 bytes), or the key is rejected
            // during init and surfaces as the RuntimeException below.
            SecretKeySpec key = new SecretKeySpec(seed, KEY_ALGO);
            // ECB with no padding encrypts each 16-byte input on its own to exactly 16 output
            // bytes, so update returns one full block per call and nothing chains from one ID to
            // the next.
            cipher = Cipher.getInstance(CIPHER_ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        catch (GeneralSecurityException e) {
            // Construction fails outright rather than leaving an instance with no usable cipher.
            throw new RuntimeException(e);
        }
    }
    
    // 
    // IDGenerator methods
    // 

    @Override
    public synchronized UUID newID()
    {
        // create a message with a fixed prefix and the next counter value
        long n = counter++;
        // The counter is read and advanced under the method's lock, so no two calls get the same
        // n. Starting at zero, a long takes 2^64 calls to come back to a value it has already
        // used.
        byte[] input = toBytes(COUNTER_PREFIX, n);
        
        // encrypt the message
        byte[] output = cipher.update(input);
        
        // create a UUID value from the encrypted message
        return randomUUID(output);
    }

}
