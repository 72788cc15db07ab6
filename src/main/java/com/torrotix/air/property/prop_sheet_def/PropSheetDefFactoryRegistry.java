/*
 * Process-wide holder of the PropSheetDefFactory in use, so that property objects and resources reach
 * the configured factory (PropertyConfiguration.configureStandardFactories installs the standard
 * one) and tests can swap it.
 */
package com.torrotix.air.property.prop_sheet_def;

public class PropSheetDefFactoryRegistry {

    private static final PropSheetDefFactoryRegistry instance = new PropSheetDefFactoryRegistry();

    public static PropSheetDefFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * @return the configured property sheet definition factory
     * @throws IllegalStateException if none has been configured
     */
    public static PropSheetDefFactory getFactory() {
        PropSheetDefFactory result = instance.factory;
        if (result == null) {
            throw new IllegalStateException("No PropSheetDefFactory has been configured");
        }
        return result;
    }

    private volatile PropSheetDefFactory factory;

    private PropSheetDefFactoryRegistry() {
    }

    public void setFactory(PropSheetDefFactory factory) {
        this.factory = factory;
    }
}
