/*
 * Pluggable part whose API compatibility with another is decided by apiEquals.
 */
package com.torrotix.air.plugin_command;

public interface Extension {
    boolean apiEquals(Extension that);
}
