/*
 * Base of the ID generators and holder of the process-wide one. createID() draws from the
 * installed instance, which is an IDGeneratorScalableRandom until setInstance replaces it (the
 * server installs an IDGeneratorSeqRand at startup). Subclasses produce 128-bit values through
 * newID(); toBytes and randomUUID help them turn raw bits into version 4 (random) UUIDs.
 */
package com.torrotix.persistence;

import java.util.UUID;

/**
 * Generates unique (128-bit) IDs.
 */
public abstract class IDGenerator
{
    // 
    // Static
    // 
    
    /**
     * Generator used by createID().  Created on first use.
     */
    private static volatile IDGenerator instance;
    
    /**
     * @return the installed generator, creating the default one on first use.
     */
    public static IDGenerator getInstance()
    {
        IDGenerator rval = instance;
        if (rval == null) {
            synchronized (IDGenerator.class) {
                rval = instance;
                if (rval == null) {
                    instance = rval = new IDGeneratorScalableRandom();
                }
            }
        }
        return rval;
    }
    
    /**
     * Installs the generator used by createID().
     * 
     * @param generator non-null generator.
     */
    public static void setInstance(IDGenerator generator)
    {
        if (generator == null) {
            throw new NullPointerException("generator");
        }
        synchronized (IDGenerator.class) {
            instance = generator;
        }
    }
    
    /**
     * @return a new unique ID from the installed generator.
     */
    public static UUID createID()
    {
        return getInstance().newID();
    }
    
    /**
     * @return the 16 big-endian bytes of the two values, hi first.
     */
    protected static byte[] toBytes(long hi, long lo)
    {
        byte[] rval = new byte[16];
        for (int i = 0; i < 8; ++i) {
            rval[i] = (byte) (hi >>> (56 - 8 * i));
            rval[8 + i] = (byte) (lo >>> (56 - 8 * i));
        }
        return rval;
    }
    
    /**
     * Builds a version 4 (random), IETF variant UUID from the first 16 bytes.  The bytes are not
     * changed; the version and variant bits are set on the result only.
     * 
     * @param bytes at least 16 random bytes.
     */
    protected static UUID randomUUID(byte[] bytes)
    {
        if (bytes.length < 16) {
            throw new IllegalArgumentException("need 16 bytes, got " + bytes.length);
        }
        long hi = 0;
        long lo = 0;
        for (int i = 0; i < 8; ++i) {
            hi = (hi << 8) | (bytes[i] & 0xFF);
            lo = (lo << 8) | (bytes[8 + i] & 0xFF);
        }
        // version 4 in bits 12-15 of the time_hi field
        hi = (hi & ~0xF000L) | 0x4000L;
        // IETF variant (10xx) in the top bits of the clock_seq field
        lo = (lo & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        return new UUID(hi, lo);
    }
    
    // 
    // Instance
    // 
    
    protected IDGenerator()
    {
        super();
    }
    
    /**
     * @return a new unique ID.
     */
    public abstract UUID newID();
}
