/*
 * Static front for the HTTP property info helper that forwards every request to a replaceable
 * provider. Both methods are synchronized on the class, so a provider swapped in by setProvider is
 * seen by later getters.
 */
package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

/**
 * This class provides a static interface for accessing dynamically configured info helper classes
 * 
 * If you need to override the provider, this is the spot.
 */
public class PropSheetHelpersLookup {
    
    private static PropSheetHelpersLookupProvider propSheetHelpersLookupProvider = 
            new PropSheetHelpersLookupProvider();
    
    /**
     * Any later call to getHttpPropInfoHelper uses the new provider, and passing null would make
     * those calls fail.
     */
    public static synchronized void setProvider(
            PropSheetHelpersLookupProvider newProv) {
                
        propSheetHelpersLookupProvider = newProv;
    }
    
    public static synchronized HttpPropInfoHelper getHttpPropInfoHelper() {
        return propSheetHelpersLookupProvider.getHttpPropInfoHelper();
    }
}
