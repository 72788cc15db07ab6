package com.torrotix.commons.util.unix;

/**
 * A {@code PathSupplier} represents an operation that provides a path and is executed at most once.
 */
abstract class PathSupplier {
    /**
     * A distinct instance compared by identity, so a null or empty result from initialValue still
     * counts as computed.
     */
    private static final String UNDEFINED = new String();

    private volatile String value = UNDEFINED;

    /**
     * Gets the value.
     * 
     * @return the value
     */
    public final String get() {
        String result = value;
        if (result == UNDEFINED) {
            synchronized (this) {
                result = this.value;
                if (result == UNDEFINED) {
                    // The value is checked again under the lock and is volatile, so initialValue
                    // runs at most once even when callers race.
                    this.value = result = initialValue();
                }
            }
        }
        return result;
    }
    
    /**
     * Initializes the value.
     * 
     * @return the initial value
     */
    protected abstract String initialValue();
}
