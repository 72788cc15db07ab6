package com.torrotix.air.agent.javahome;

import java.util.Optional;

/**
 * Provides access to Java home test results.
 */
public interface JavaHomeTestResult {
    
    /**
     * @return Whether this is a well-formed and a valid Java home.
     */
    public boolean isValid();
    
    /**
     * @return The java vendor, if this Java home is well-formed and valid.
     */
    public Optional<String> getVendor();
    
    /**
     * @return The java version, if this Java home is well-formed and valid.
     */
    public Optional<String> getVersion();
    
    /**
     * @return The failure, unless this Java home is well-formed and valid.
     */
    public BadJavaHomeException getFailure();
}
