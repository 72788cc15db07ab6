/*
 * Gives every instance of this class the same registry, built once when the class is initialized.
 */
package com.torrotix.commons.webext.util;

public class NamedJSONOutputFormatterRegistryLookup {

    private static final NamedJSONOutputFormatterRegistry registry
            = new NamedJSONOutputFormatterRegistry();

    public NamedJSONOutputFormatterRegistry getRegistry() {
        return registry;
    }

}
