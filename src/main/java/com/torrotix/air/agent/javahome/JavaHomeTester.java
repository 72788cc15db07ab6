package com.torrotix.air.agent.javahome;

import java.nio.file.Path;

/**
 * Provides facilities to test Java homes.
 */
public interface JavaHomeTester {

    /**
     * Tests whether the specified path is a valid Java home.
     * @param location The Java home location.
     * @return Whether it is a valid Java home.
     */
    public boolean isValid(Path location);
    
    /**
     * Tests whether the specified path is a valid Java home.
     * @param location The Java home location.
     * @throws BadJavaHomeException If it is an invalid Java home.
     */
    public void assertValid(Path location) throws BadJavaHomeException;

    /**
     * Tests a Java home and provides metadata for further inspection.
     * @param location The Java home location.
     * @return The test result.
     */
    public JavaHomeTestResult test(Path location);
}
