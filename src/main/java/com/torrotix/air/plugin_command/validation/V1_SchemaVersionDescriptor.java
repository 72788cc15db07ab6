/*
 * Describes version 1 of the plugin schema: its version number, its namespace URL and a validator
 * for documents of this version. getDocVersionTranslator returns null for this version.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

public class V1_SchemaVersionDescriptor extends SchemaVersionDescriptor {

    /**
     * Same string as V1_SchemaVersionDocumentValidator.SCHEMA_NAMESPACE_URI.
     */
    public static final String HANDLER_V1_URL = "http://www.torrotix.com/PluginXMLSchema_v1";

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getNamespaceUrl() {
        return HANDLER_V1_URL;
    }

    @Override
    public SchemaVersionDocValidator getDocValidator() {
        // A new validator is created on each call rather than shared.
        return new V1_SchemaVersionDocumentValidator();
    }

    @Override
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        return null;
    }

}
