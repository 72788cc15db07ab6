/*
 * Process-wide holder of the PropSheetGroupFactory in use, so that property objects and resources reach
 * the configured factory (PropertyConfiguration.configureStandardFactories installs the standard
 * one) and tests can swap it.
 */
package com.torrotix.air.property.prop_sheet_group;

public class PropSheetGroupFactoryRegistry {

    private static final PropSheetGroupFactoryRegistry instance = new PropSheetGroupFactoryRegistry();

    public static PropSheetGroupFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * @return the configured property sheet group factory
     * @throws IllegalStateException if none has been configured
     */
    public static PropSheetGroupFactory getFactory() {
        PropSheetGroupFactory result = instance.factory;
        if (result == null) {
            throw new IllegalStateException("No PropSheetGroupFactory has been configured");
        }
        return result;
    }

    private volatile PropSheetGroupFactory factory;

    private PropSheetGroupFactoryRegistry() {
    }

    public void setFactory(PropSheetGroupFactory factory) {
        this.factory = factory;
    }
}
