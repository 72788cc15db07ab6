/*
 * Validates upgrade.xml documents through the inherited SchemaDocValidator, using a version chain
 * that holds only the version 1 upgrade descriptor.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

public class PluginUpgradeValidator extends SchemaDocValidator {

    public static final String HANDLER_DESCRIPTOR_FILE = "upgrade.xml";

    public PluginUpgradeValidator() {
        super(new SchemaVersionDescriptorChain()
                .append(new V1_UpgradeSchemaVersionDescriptor()));
    }

}
