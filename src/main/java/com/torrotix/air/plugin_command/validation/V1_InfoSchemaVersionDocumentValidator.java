/*
 * Supplies the inputs that the inherited schema validation uses for version 1 info documents.
 * These are a one-element list holding the info namespace URI and a matching one-element list
 * naming info_v1.xsd. Each getter builds a new list on every call, so callers may modify the
 * result.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

import java.util.ArrayList;
import java.util.List;

public class V1_InfoSchemaVersionDocumentValidator extends SchemaVersionDocValidator {

    public static final String SCHEMA_NAMESPACE_URI = "http://www.torrotix.com/InfoXMLSchema_v1";
    public static final String SCHEMA_FILE_NAME = "info_v1.xsd";

    @Override
    protected List<String> getSchemaNamespaceURIs() {
        List<String> schemaFileNameList = new ArrayList<String>();
        schemaFileNameList.add(SCHEMA_NAMESPACE_URI);
        return schemaFileNameList;
    }

    @Override
    protected List<String> getSchemaFileNames() {
        List<String> schemaFileNameList = new ArrayList<String>();
        schemaFileNameList.add(SCHEMA_FILE_NAME);
        return schemaFileNameList;
    }

    /**
     * Empty body, so a document that passes the schema is accepted as is.
     */
    public void validateDocBeyondSchema(String docText) throws SchemaValidationException {
        // no additional checks needed
    }

}
