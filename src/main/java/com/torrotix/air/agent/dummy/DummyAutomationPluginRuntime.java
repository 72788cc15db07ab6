package com.torrotix.air.agent.dummy;

import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;

/**
 * Adds no collaborators; all behavior except the purge lock comes from AutomationPluginRuntime.
 */
class DummyAutomationPluginRuntime extends AutomationPluginRuntime {

    /**
     * The dummy agents keep no plugins, so there is nothing to purge: the plugin system is always
     * unlocked (the no-argument base constructor leaves the purge lock null).
     */
    @Override
    public boolean isSystemUnlocked() {
        return true;
    }
}
