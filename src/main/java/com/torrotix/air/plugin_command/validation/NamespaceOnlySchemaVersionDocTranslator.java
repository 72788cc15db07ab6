/*
 * Supplies a fixed previous and current namespace URL to the inherited
 * SchemaVersionDocIdentityTranslator through its two overridden getters; both values are set once
 * in the constructor and never change afterwards.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocIdentityTranslator;

public class NamespaceOnlySchemaVersionDocTranslator extends SchemaVersionDocIdentityTranslator {

    private final String previousVersionUrl;
    private final String versionUrl;

    public NamespaceOnlySchemaVersionDocTranslator(String previousVersionUrl, String versionUrl) {
        this.previousVersionUrl = previousVersionUrl;
        this.versionUrl = versionUrl;
    }

    @Override
    protected String getPreviousVersionUrl() {
        return previousVersionUrl;
    }

    @Override
    protected String getVersionUrl() {
        return versionUrl;
    }

}
