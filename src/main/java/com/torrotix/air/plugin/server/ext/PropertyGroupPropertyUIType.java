package com.torrotix.air.plugin.server.ext;

/**
 * The type attribute of the property-ui of a property group property; the constant names are the
 * attribute values.
 */
public enum PropertyGroupPropertyUIType {
    textBox,
    textAreaBox,
    selectBox,
    checkBox,
    secureBox
}
