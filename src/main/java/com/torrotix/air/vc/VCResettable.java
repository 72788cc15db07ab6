/*
 * Single-method interface that a persistent implements to be told it was loaded as latest.
 */
package com.torrotix.air.vc;

public interface VCResettable {
    /**
     * Only called for persistents that are initially loaded at the latest
     * commit. It indicates that this object may be returned as part of a
     * findLatest call.
     */
    public void setAsLatest();
}
