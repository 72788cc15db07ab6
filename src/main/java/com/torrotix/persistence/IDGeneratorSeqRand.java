/*
 * Builds UUIDs whose top 44 bits hold a per-state millisecond clock and whose other 84 bits are
 * random. Threads are mapped by hashCode onto 2^scale State objects, the same way
 * IDGeneratorScalableRandom maps them. Each State guards its own clock and SecureRandom, so IDs
 * drawn from one state strictly increase in their time bits, while IDs from different states are
 * only roughly ordered by time.
 */
package com.torrotix.persistence;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generates unique (128-bit) IDs whose high bits hold a millisecond clock and whose remaining bits are random.
 */
public class IDGeneratorSeqRand
    extends IDGenerator
{
    // 
    // Static
    // 
    
    /**
     * System property naming the scale: the number of state objects is two to the power of this value.  More state
     * objects decrease contention when several threads generate IDs.
     */
    private static final String SCALE_KEY = "com.torrotix.persistence.IDGeneratorSeqRand.scale";
    
    /**
     * Scale default.
     */
    private static final int SCALE_DEFAULT = 5;
    
    /**
     * @return implied scale value.
     */
    static int getScale()
    {
        // A missing or non-numeric property gives the default, and the result is clamped so that 1
        // << scale stays a positive int.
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
     * State.  Holds a clock and a random source for the threads mapped to it.
     */
    static final class State
    {
        //
        // encapsulated state
        //
        
        /** Synchronize on this instance while using this object.  */
        private final SecureRandom random = IDGeneratorScalableRandom.createNewSecureRandom();
        
        /** Synchronize on this instance while using this object.  */
        private long clock;
        
        /**
         * @return a millisecond precision counter.
         */
        long tick()
        {
            // Never returns a value at or below the previous one. If the clock reads 1000 ms
            // twice, the second tick is 1001, and if the wall clock steps backwards, ticks carry
            // on from the last value plus one. Callers must hold the state's lock.
            return clock = Math.max(System.currentTimeMillis(), clock + 1);
        }
        
        int nextInt()
        {
            return random.nextInt();
        }
        
        long nextLong()
        {
            return random.nextLong();
        }
    }

    // 
    // Instance
    // 
    
    /**
     * Inner states.  Chosen per thread by the getState(Thread) method.
     */
    private final State[] states;
    
    /**
     * Creates an instance.
     */
    public IDGeneratorSeqRand()
    {
        this(getScale());
    }
    
    /**
     * @param scale {0..30} number of internal locks.
     */
    public IDGeneratorSeqRand(int scale)
    {
        super();
        
        if (scale < 0) {
            throw new IllegalArgumentException("scale < 0");
        }
        if (scale > 30) {
            throw new IllegalArgumentException("scale > 30");
        }
        
        // A power-of-two capacity lets getIndex select a state with a bit mask.
        int capacity = 1 << scale;
        
        states = new State[capacity];
        
        for (int i = 0; i < states.length; ++i) {
            states[i] = new State();
        }
    }
    
    //
    // IDGenerator overrides
    // 
    
    @Override
    public UUID newID()
    {
        long hi;
        long lo;
        
        Thread thread = Thread.currentThread();
        State state = getState(thread);
        
        // The tick and both random draws happen under one lock, so two threads sharing a state can
        // never receive the same tick.
        synchronized (state) {
            long t = state.tick();
            // The shift keeps the low 44 bits of the tick, and the mask adds 20 random bits. For
            // example, t = 1 with nextInt() = -1 gives hi = 0x100000 | 0xFFFFF = 0x1FFFFF.
            hi = (t << 20) | (state.nextInt() & 0xFFFFFL);
            lo = state.nextLong();
        }
        
        return new UUID(hi, lo);
    }
    
    //
    // Non-public methods
    //

    State getState(Thread thread)
    {
        int i = getIndex(thread);
        return states[i];
    }
    
    int getIndex(Thread thread)
    {
        int mask = states.length - 1;
        // With 32 states the mask is 31, so a hashCode of 1000 selects state 8.
        int i = thread.hashCode() & mask;
        return i;
    }
}
