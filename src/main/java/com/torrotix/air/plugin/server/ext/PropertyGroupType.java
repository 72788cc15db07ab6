package com.torrotix.air.plugin.server.ext;

/**
 * What a property group of a plugin defines: the properties of components made from a source
 * plugin (Component), the properties for importing versions (Import), or a resource role with its
 * properties (ResourceRole).
 */
public enum PropertyGroupType {
    Component,
    Import,
    ResourceRole
}
