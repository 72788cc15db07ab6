/*
 * Stand-in for the RCL licence-server client, which no package registry serves; it always
 * refuses. The licence counts of one feature as a licence server reports them; the stand-in never
 * reaches a server, so none is ever produced.
 */
package com.ibm.rcl.ibmratl;

public interface FeatureInfo {

    /**
     * @return the number of licences of the feature that are available
     */
    int isAvailable();

    /**
     * @return the number of licences of the feature in use
     */
    int isUsed();
}
