/*
 * Checked exception for plugin runtime failures, with the four usual constructor forms that pass
 * an optional message and an optional cause straight to Exception.
 */
package com.torrotix.air.plugin_command.runtime;

public class AutomationPluginRuntimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public AutomationPluginRuntimeException() {
        super();
    }

    public AutomationPluginRuntimeException(String message) {
        super(message);
    }

    public AutomationPluginRuntimeException(Throwable cause) {
        super(cause);
    }

    public AutomationPluginRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
