package com.torrotix.commons.util;

import java.util.UUID;

/**
 * Creates identifiers that are unique across hosts and restarts.
 */
public final class UniqueIDGenerator {

    private UniqueIDGenerator() {
    }

    /** A new random (type 4) UUID in its canonical string form. */
    public static String getNextID() {
        return UUID.randomUUID().toString();
    }
}
