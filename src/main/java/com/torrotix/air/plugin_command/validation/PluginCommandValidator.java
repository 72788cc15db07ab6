/*
 * Validates plugin.xml documents through the inherited SchemaDocValidator, using a version chain
 * that holds only the version 1 plugin descriptor.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

public class PluginCommandValidator extends SchemaDocValidator {

    /**
     * Entry name that PluginZipValidator reads from the plugin zip.
     */
    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml";

    public PluginCommandValidator() {
        super(new SchemaVersionDescriptorChain()
                .append(new V1_SchemaVersionDescriptor()));
    }

}
