package com.torrotix.air.plugin.runtime;

/**
 * Resolves property references against a PluginPropertyProvider, optional references included.
 */
public class PluginPropertyResolver extends AbstractPropertyResolver {

    public PluginPropertyResolver(PluginPropertyProvider provider) {
        super(provider, true);
    }

    public PluginPropertyResolver(PluginPropertyProvider provider, boolean resolveOptionalProps) {
        super(provider, resolveOptionalProps);
    }
}
