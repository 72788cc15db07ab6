/*
 * Chooses aggregate items by path.
 */
package com.torrotix.codestation2.common.aggregate;

@FunctionalInterface
public interface PathFilter {
    boolean accept(String path);
}
