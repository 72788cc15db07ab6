/*
 * Process-wide holder of the PropSheetFactory in use, so that property objects and resources reach
 * the configured factory (PropertyConfiguration.configureStandardFactories installs the standard
 * one) and tests can swap it.
 */
package com.torrotix.air.property.prop_sheet;

public class PropSheetFactoryRegistry {

    private static final PropSheetFactoryRegistry instance = new PropSheetFactoryRegistry();

    public static PropSheetFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * @return the configured property sheet factory
     * @throws IllegalStateException if none has been configured
     */
    public static PropSheetFactory getFactory() {
        PropSheetFactory result = instance.factory;
        if (result == null) {
            throw new IllegalStateException("No PropSheetFactory has been configured");
        }
        return result;
    }

    private volatile PropSheetFactory factory;

    private PropSheetFactoryRegistry() {
    }

    public void setFactory(PropSheetFactory factory) {
        this.factory = factory;
    }
}
