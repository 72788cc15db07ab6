package com.torrotix.commons.util;

import com.torrotix.commons.util.assertionerrors.CallDoesNotReturnError;

public final class Exceptions {
    /**
     * Throws the exception as if it were an unchecked exception. Recall
     * that checked exceptions can only be thrown from methods that explicitly
     * declare their propagation; this method allows for the concise throwing of
     * these exceptions, while still forcing code maintainers to explicitly
     * include the exceptions that could be propagated in the {@code throws}
     * clause of any caller. (If additional clarity is needed on <em>which</em>
     * of the declared checked exceptions may actually be thrown, additional
     * {@link Preconditions} checks should be used with this method).
     * <p>
     * It is the caller's responsibility to ensure that the method's signature
     * includes any exceptions thrown by this method.
     * 
     * @param throwable exception to convert to an unchecked throw
     * 
     * @exception CallDoesNotReturnError if this <em>does</em> return normally.
     * This type is an {@link Error}, indicating that programmer intervention
     * is required.
     */
    public static void throwIt(final Throwable throwable) {
        Exceptions.throwItMagically(throwable);
        // Never reached because throwItMagically always throws. A null argument fails there as a
        // NullPointerException, since "throw null" does.
        throw new CallDoesNotReturnError();
    }
             
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwItMagically(Throwable throwable)
        throws T {
        
        // The cast is erased at runtime, so any Throwable, checked or not, is rethrown unchanged
        // without a throws clause here.
        throw (T) throwable;
    }
    
    private Exceptions() {
        // Non-instantiable.
    }
}
