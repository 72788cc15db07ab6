/*
 * Keeps four sets of interceptors, split by reads and writes of property sheets and of sheet
 * definitions, and runs each set in turn on the object passed in. Interceptors are added through
 * the register methods or directly through the live sets the getters return. clear empties all
 * four, for example between tests. A shared instance is reached through InterceptorRegistryLookup,
 * since the constructor is package-private.
 */
package com.torrotix.air.property.interceptors;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.HashSet;
import java.util.Set;

/**
  * This is used to configure the interceptors.  Interceptors can be
  * registered programmatically and are run on reads and writes of
  * property sheets and property sheet definitions.
  */
public class InterceptorRegistry {

    /**
     * HashSets give no fixed run order, and an interceptor equal to one already present is stored
     * only once.
     */
    private Set<ReadInterceptor<PropSheet>> propSheetReadInterceptors
        = new HashSet<ReadInterceptor<PropSheet>>();
    private Set<WriteInterceptor<PropSheet>> propSheetWriteInterceptors
        = new HashSet<WriteInterceptor<PropSheet>>();
    private Set<ReadInterceptor<PropSheetDef>> propSheetDefReadInterceptors
        = new HashSet<ReadInterceptor<PropSheetDef>>();
    private Set<WriteInterceptor<PropSheetDef>> propSheetDefWriteInterceptors
        = new HashSet<WriteInterceptor<PropSheetDef>>();

    /**
     * Package-private, so code outside this package gets an instance only through
     * InterceptorRegistryLookup.
     */
    InterceptorRegistry() {
    }

    /**
     * Returns the live set and not a copy, so changes by the caller affect later interceptRead
     * calls.
     */
    public Set<ReadInterceptor<PropSheet>> getPropSheetReadInterceptors() {
        return propSheetReadInterceptors;
    }
    
    public Set<WriteInterceptor<PropSheet>> getPropSheetWriteInterceptors() {
        return propSheetWriteInterceptors;
    }
    
    public Set<ReadInterceptor<PropSheetDef>> getPropSheetDefReadInterceptors() {
        return propSheetDefReadInterceptors;
    }
    
    public Set<WriteInterceptor<PropSheetDef>> getPropSheetDefWriteInterceptors() {
        return propSheetDefWriteInterceptors;
    }
    
    /**
     * Calls every registered sheet read interceptor on the same object. An exception from one
     * interceptor stops the loop, so the rest do not run.
     */
    public void interceptRead(PropSheet propSheet) {
        for (ReadInterceptor<PropSheet> interceptor : getPropSheetReadInterceptors()) {
            interceptor.interceptRead(propSheet);
        }
    }
    
    public void interceptRead(PropSheetDef propSheetDef) {
        for (ReadInterceptor<PropSheetDef> interceptor : getPropSheetDefReadInterceptors()) {
            interceptor.interceptRead(propSheetDef);
        }
    }
    
    /**
     * With no interceptors registered this loop does nothing and the sheet passes through
     * unchanged.
     */
    public void interceptWrite(PropSheet propSheet) {
        for (WriteInterceptor<PropSheet> interceptor : getPropSheetWriteInterceptors()) {
            interceptor.interceptWrite(propSheet);
        }
    }
    
    public void interceptWrite(PropSheetDef propSheetDef) {
        for (WriteInterceptor<PropSheetDef> interceptor : getPropSheetDefWriteInterceptors()) {
            interceptor.interceptWrite(propSheetDef);
        }
    }
    
    public void registerPropSheetReadInterceptor(ReadInterceptor<PropSheet> readInterceptor) {
        propSheetReadInterceptors.add(readInterceptor);
    }

    public void registerPropSheetWriteInterceptor(WriteInterceptor<PropSheet> writeInterceptor) {
        propSheetWriteInterceptors.add(writeInterceptor);
    }

    public void registerPropSheetDefReadInterceptor(ReadInterceptor<PropSheetDef> readInterceptor) {
        propSheetDefReadInterceptors.add(readInterceptor);
    }
    
    public void registerPropSheetDefWriteInterceptor(WriteInterceptor<PropSheetDef> writeInterceptor) {
        propSheetDefWriteInterceptors.add(writeInterceptor);
    }
    
    /**
     * Empties the sets in place, so any set a caller got from a getter is emptied as well.
     */
    public void clear() {
        propSheetReadInterceptors.clear();
        propSheetWriteInterceptors.clear();
        propSheetDefReadInterceptors.clear();
        propSheetDefWriteInterceptors.clear();
    }
}
