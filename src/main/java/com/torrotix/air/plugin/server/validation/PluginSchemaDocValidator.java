package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

/**
 * Validates plugin.xml on the server, server extension elements included: the version chain holds
 * the version 1 descriptor whose check is a full parse by UDServerPluginXmlParser.
 */
public class PluginSchemaDocValidator extends SchemaDocValidator {

    public PluginSchemaDocValidator() {
        super(new SchemaVersionDescriptorChain()
                .append(new UDV1PluginServerSchemaVersionDescriptor()));
    }

    /**
     * Version 1 of plugin.xml as the server reads it.
     */
    static class UDV1PluginServerSchemaVersionDescriptor extends SchemaVersionDescriptor {

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getNamespaceUrl() {
            return UDV1PluginServerSchemaVersionDocValidator.SCHEMA_NAMESPACE;
        }

        @Override
        public SchemaVersionDocValidator getDocValidator() {
            return new UDV1PluginServerSchemaVersionDocValidator();
        }

        /**
         * Version 1 is the only version in the chain, so no translator is given.
         */
        @Override
        public SchemaVersionDocTranslator getDocVersionTranslator() {
            return null;
        }
    }
}
