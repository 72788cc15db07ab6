/*
 * Holds shared property names, default values and status strings for the plugin command runtime;
 * the private constructor keeps it from being instantiated.
 */
package com.torrotix.air.plugin_command.runtime;

/**
 * Runtime constants for use in the AutomationPluginRuntime.
 */
public class CommandRuntimeConstants {
public static final String PLUGIN_TRANSCODE_EXTENSIONS_PROP = "plugin.transcode.extensions";
/**
 * Default extension list used by CharsetTranscoder when the property is unset; entries are
 * comma-separated with no spaces.
 */
public static final String PLUGIN_TRANSCODE_EXTENSIONS_DEFAULT = "groovy,txt,py,cmd,bat,conf,cmd,sh,gvy,pl,rb";

private CommandRuntimeConstants() {}
public static final String SYSTEM_ENCODING_PROP = "system.default.encoding";
public static final String SUPPRESS_ILLEGAL_REFLECTIVE_ACCESS_WARNINGS = "suppress.illegalReflectiveAccessWarnings";
public static final String DEFAULT_ENCODING = "UTF-8";
public static final String PROP_STATUS = "Status";
public static final String STATUS_CANCELLED_VALUE = "PLUGIN_TASK_CANCELLED";
public static final String STATUS_SUCCESS_VALUE = "Success";
public static final String STATUS_FAILURE_VALUE = "Failure";
}
