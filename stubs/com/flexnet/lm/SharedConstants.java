/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. Holds only the request constants the project's code names.
 */
package com.flexnet.lm;

public final class SharedConstants {

    private SharedConstants() {
    }

    /** Units of a licence borrow interval. */
    public enum ExpirationUnits {
        SECOND
    }

    /** What a capability request asks the licence server to do. */
    public enum RequestOperation {
        PREVIEW
    }
}
