/*
 * Validates info.xml documents through the inherited SchemaDocValidator, using a version chain
 * that holds only the version 1 info descriptor.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

public class PluginInfoValidator extends SchemaDocValidator {

    public static final String HANDLER_DESCRIPTOR_FILE = "info.xml";

    public PluginInfoValidator() {
        super(new SchemaVersionDescriptorChain()
                .append(new V1_InfoSchemaVersionDescriptor()));
    }

}
