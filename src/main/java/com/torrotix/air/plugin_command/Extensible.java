/*
 * Exposes one replaceable Extension slot, implemented by plugins and commands.
 */
package com.torrotix.air.plugin_command;

public interface Extensible {
    Extension getExtension();

    void setExtension(Extension extension);
}
