package com.torrotix.air.agent.dummy;

import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;

/**
 * Adds no members; all behavior comes from AutomationPluginRuntime.
 */
class DummyAutomationPluginRuntime extends AutomationPluginRuntime {

}
