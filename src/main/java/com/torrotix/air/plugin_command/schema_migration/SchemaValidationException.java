package com.torrotix.air.plugin_command.schema_migration;

/**
 * Thrown when a plugin document (plugin.xml, info.xml, upgrade.xml) cannot be read, does not
 * validate against its schema, or cannot be translated to the latest schema version.
 */
public class SchemaValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchemaValidationException(String message) {
        super(message);
    }

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaValidationException(Throwable cause) {
        super(cause);
    }
}
