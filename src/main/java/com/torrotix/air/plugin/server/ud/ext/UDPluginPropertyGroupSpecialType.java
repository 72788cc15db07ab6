package com.torrotix.air.plugin.server.ud.ext;

/**
 * Special kinds of resource role a plugin can define. The names are those of
 * ResourceRole.ResourceRoleSpecialType, which they are converted to by name.
 */
public enum UDPluginPropertyGroupSpecialType {
    COMPONENT,
    DYNAMIC_GROUP,
    AGENT_PLACEHOLDER,
    AUTO_DISCOVERY
}
