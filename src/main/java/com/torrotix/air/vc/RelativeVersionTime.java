/*
 * Immutable holder that pairs a relative version number with a long time value.
 */
package com.torrotix.air.vc;

class RelativeVersionTime {
    final int relativeVersion;
    final long time;
    
    public RelativeVersionTime(int relativeVersion, long time) {
        this.relativeVersion = relativeVersion;
        this.time = time;
    }
}
