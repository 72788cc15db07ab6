package com.torrotix.air.plugin.server.ext;

/**
 * The type attribute of property-ui in plugin.xml; the constant names are the attribute values.
 */
public enum PluginCommandPropertyUIType {
    textBox,
    textAreaBox,
    selectBox,
    checkBox,
    secureBox
}
