package com.torrotix.air.agent.javahome;

/**
 * Indicates the agent is running in an environment where an attempt has been
 * made to use a feature that's not supported.
 */
class UnsupportedFeatureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so no throws clause is needed along the call path.
     */
    UnsupportedFeatureException(String message) {
        super(message);
    }
}
