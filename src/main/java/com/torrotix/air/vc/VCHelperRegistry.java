/*
 * Looks up registered VCHelpers by persistent class or by element name, scanning the list in
 * registration order.
 */
package com.torrotix.air.vc;

import java.util.ArrayList;
import java.util.List;

public class VCHelperRegistry {

    private List<VCHelper<?>> registry = new ArrayList<VCHelper<?>>();
    
    public void registerHelper(VCHelper<?> helper) {
        this.registry.add(helper);
    }
    
    @SuppressWarnings("unchecked")
    public <T> VCHelper<T> getHelper(Class<? extends T> clazz) {
        VCHelper<T> result = null;
        for (VCHelper<?> helper : registry) {
            if (helper.getPersistentClass().equals(clazz)) {
                if (result != null) {
                    throw new RuntimeException(
                            "More than one VCHelper would take class "
                            + clazz + " ("
                            + result.getClass() + " and "
                            + helper.getClass() + ")");
                }
                else {
                    result = (VCHelper<T>) helper;
                }
            }
        }
        if (result == null) {
            // loop again, this time accepting helpers for a superclass or interface
            for (VCHelper<?> helper : registry) {
                if (helper.getPersistentClass().isAssignableFrom(clazz)) {
                    result = (VCHelper<T>) helper;
                }
            }
        }
        if (result == null) {
            throw new RuntimeException("No helper found for class " + clazz);
        }
        return result;
    }
    
    /**
     * Element names need an exact and unique match; unlike the class lookup, there is no fallback.
     */
    public VCHelper<?> getHelper(String element) {
        VCHelper<?> result = null;
        for (VCHelper<?> helper : registry) {
            if (helper.getObjectElementName().equals(element)) {
                if (result != null) {
                    throw new RuntimeException(
                            "More than one VCHelper would take object element name "
                            + element + " ("
                            + result.getClass() + " and "
                            + helper.getClass() + ")");
                }
                else {
                    result = helper;
                }
            }
        }
        if (result == null) {
            throw new RuntimeException("No helper found for element name " + element);
        }
        return result;
    }
    
}
