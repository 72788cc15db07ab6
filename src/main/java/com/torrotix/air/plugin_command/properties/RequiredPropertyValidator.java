/*
 * Checks that each required plugin property has a value somewhere in the scope chain. It gathers
 * every missing one before throwing a single PropertyValueMissingException.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.Collection;

public class RequiredPropertyValidator {

    private final PropertyValueScope valueProvider;

    public RequiredPropertyValidator(PropertyValueScope valueProvider) {
        super();
        this.valueProvider = valueProvider;
    }

    public void validate(Collection<PluginCommandProperty> pluginProps) throws PropertyValueMissingException {
        PropertyValueMissingException exception = new PropertyValueMissingException();

        for (PluginCommandProperty def : pluginProps) {
            String value = valueProvider.get(def.getName());
            // Only null counts as missing, so an empty string passes, and properties that are not
            // required are never reported.
            if ((value == null) && def.isRequired()) {
                exception.addPluginPropertyWithNoValue(def);
            }
        }

        if (!exception.getListOfPluginPropertiesWithNoValues().isEmpty()) {
            throw exception;
        }
    }
}
