/*
 * Produces random UUIDs through 2^scale inner generators, each with its own SecureRandom and its
 * own lock. Each calling thread is mapped by its hashCode to one of them, so threads that land in
 * different slots never contend. Every SecureRandom comes from createNewSecureRandom. On its first
 * call it tries a SHA1PRNG seeded from a shared NativePRNGNonBlocking source, and after the first
 * failure it falls back to SecureRandomHelper for good. That mode and the seed source are static,
 * so all instances share them, and so does IDGeneratorSeqRand, which calls the same factory.
 */
package com.torrotix.persistence;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Splits ID generation across independent inner generators to reduce lock contention.
 */
public class IDGeneratorScalableRandom
    extends IDGenerator
{
    // 
    // Static
    // 
    
    private static final Logger log = Logger.getLogger(IDGeneratorScalableRandom.class);
    
    /**
     * Scale key.
     */
    private static final String SCALE_KEY = "com.torrotix.persistence.IDGeneratorScalableRandom.scale";
    
    /**
     * Scale default.
     */
    private static final int SCALE_DEFAULT = 5;
    
    /**
     * Initialized on first use.
     */
    private static volatile SecureRandom seedRandom;
    
    /** Mode. */
    private static final int MODE_FAST = 0;
    
    /** Mode. */
    private static final int MODE_UNDEFINED = 1;
    
    /** Mode. */
    private static final int MODE_DELEGATE = 2;
    
    /** Mode state. */
    private static volatile int createRandomMode = MODE_UNDEFINED;
    
    /**
     * Scale.
     * 
     * @return implied scale value.
     */
    static int getScale()
    {
        // The property is read on every call, and a missing or non-numeric value gives the
        // default. Clamping keeps 1 << scale a positive int: a property of 40 becomes 30, and -2
        // becomes 0.
        int rval = Integer.getInteger(SCALE_KEY, SCALE_DEFAULT);
        if (rval < 0) {
            rval = 0;
        }
        if (rval > 30) {
            rval = 30;
        }
        return rval;
    }
    
    /**
     * @return 55 seed bytes from a non-blocking native source.
     */
    private static byte[] createSeed()
        throws NoSuchAlgorithmException
    {
        // Double-checked lazy initialization. The field is volatile so that another thread sees a
        // fully built instance once the reference is set.
        SecureRandom r = seedRandom;
        if (r == null) {
            synchronized (IDGeneratorScalableRandom.class) {
                r = seedRandom;
                if (r == null) {
                    // Throws NoSuchAlgorithmException where the platform has no provider for this
                    // algorithm, and createNewSecureRandom catches that to switch modes.
                    seedRandom = r = SecureRandom.getInstance("NativePRNGNonBlocking");
                }
            }
        }
        return r.generateSeed(55);
    }
    
    /**
     * @return a new secure random.
     */
    private static SecureRandom createNewFastSecureRandom()
        throws NoSuchAlgorithmException
    {
        byte[] seed = createSeed();
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // The seed is applied before any output is drawn, so the SHA1PRNG output comes from these
        // 55 bytes rather than from its own self-seeding.
        random.setSeed(seed);
        return random;
    }
    
    /**
     * @return a fast newly seeded secure random object.
     */
    public static SecureRandom createNewSecureRandom()
    {
        // The volatile mode is read once, so the switch acts on a single snapshot even while
        // another thread changes it.
        int mode = createRandomMode;
        
        switch (mode) {
        case MODE_FAST:
            try {
                return createNewFastSecureRandom();
            }
            catch (Exception e) {
                // switch to default mode
                log.debug("Unable to create and seed SHA1PRNG", e);
                // The delegate mode sticks, so later calls skip the failing fast path altogether.
                createRandomMode = MODE_DELEGATE;
                return SecureRandomHelper.createNewSecureRandom();
            }
            
        // The first call probes the fast path. Success sets the fast mode and failure sets the
        // delegate mode, and from then on the switch takes the matching branch directly.
        case MODE_UNDEFINED:
            try {
                SecureRandom random = createNewFastSecureRandom();
                
                // switch to fast mode
                createRandomMode = MODE_FAST;
                
                return random;
            }
            catch (Exception e) {
                // switch to default mode
                log.debug("Unable to create and seed SHA1PRNG", e);
                createRandomMode = MODE_DELEGATE;
                return SecureRandomHelper.createNewSecureRandom();
            }
            
        case MODE_DELEGATE:
            return SecureRandomHelper.createNewSecureRandom();
            
        default:
           // Only the three mode constants are ever assigned, so this branch is not reached.
           throw new RuntimeException("invalid creation mode: " + mode);
        }
    }
    
    /**
     * Separate ID generation context.  Decreases contention.
     */
    static final class Inner
        extends IDGenerator
    {
        //
        // encapsulated state
        //
        
        /** Protected by synchronizing on this instance. */
        private final SecureRandom random = createNewSecureRandom();
        
        /** Protected by synchronizing on this instance. */
        private final byte[] bytes = new byte[16];
        
        /**
         * The shared 16-byte buffer is refilled and passed to randomUUID while this instance's
         * lock is held, so two threads mapped here cannot interleave writes to it.
         */
        @Override
        public synchronized UUID newID()
        {
            random.nextBytes(bytes);
            return randomUUID(bytes);
        }
    }
    
    // 
    // Instance
    // 
    
    /**
     * Inner generators.
     */
    private final IDGenerator[] generators;
    
    /**
     * Creates an instance.
     */
    public IDGeneratorScalableRandom()
    {
        this(getScale());
    }
    
    /**
     * @param scale {0..30} number of internal locks.
     */
    public IDGeneratorScalableRandom(int scale)
    {
        super();
        
        // Unlike getScale, which clamps, an explicit out-of-range scale is rejected.
        if (scale < 0) {
            throw new IllegalArgumentException("scale < 0");
        }
        if (scale > 30) {
            throw new IllegalArgumentException("scale > 30");
        }
        
        // A scale of 5 gives 32 generators, and a power of two lets getIndex use a bit mask
        // instead of a modulo.
        int capacity = 1 << scale;
        
        generators = new IDGenerator[capacity];
        
        for (int i = 0; i < generators.length; ++i) {
            // Every inner generator is built eagerly and draws its own seed, so construction cost
            // grows with 2^scale.
            generators[i] = new Inner();
        }
    }
    
    //
    // IDGenerator overrides
    // 
    
    @Override
    public UUID newID()
    {
        Thread thread = Thread.currentThread();
        IDGenerator generator = getGenerator(thread);
        
        return generator.newID();
    }
    
    //
    // Non-public methods
    //

    IDGenerator getGenerator(Thread thread)
    {
        int i = getIndex(thread);
        return generators[i];
    }
    
    int getIndex(Thread thread)
    {
        // Masking with length - 1 keeps only the low bits, so any hashCode, negative ones
        // included, lands in range: with 32 slots the mask is 31, and a hashCode of 1000 maps to
        // 1000 & 31 = 8.
        int mask = generators.length - 1;
        int i = thread.hashCode() & mask;
        return i;
    }
}
