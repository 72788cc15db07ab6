/*
 * Groups version names under component names for display in notifications. addVersionMapping and
 * addVersionSelectors append into one shared map in call order. A component can gather values from
 * both sources. getComponents lists the names, and getVersionsForComp joins one component's values
 * into a single string.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.RequestVersionMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintableVersionMap {
    /**
     * Collects Component Version Mappings and Version Selectors into a printable map
     * that maps 1 component name to N version names
     */
    private Map<String, List<String>> componentNameToVersionNames = new HashMap<String, List<String>>();
    
    public Collection<String> getComponents() {
        // Returns the map's live key set, so later additions show up in it.
        return componentNameToVersionNames.keySet();
    }
    
    public String getVersionsForComp(String comp) {
        // For a component holding ["1.0", "1.1"] this returns "1.0, 1.1". comp must be a name from
        // getComponents, because an unknown name yields null and String.join then throws
        // NullPointerException.
        return String.join(", ", componentNameToVersionNames.get(comp));
    }
    
    public void addVersionMapping(List<RequestVersionMapping> versionMapping) {
        for (RequestVersionMapping rvm : versionMapping) {
            // Keyed by the name of the component that owns the mapped version; the value is that
            // version's own name.
            putOrAppend(this.componentNameToVersionNames,
                    rvm.getComponentVersion().getComponent().getName(),
                    rvm.getComponentVersion().getName());
        }        
    }
    
    public void addVersionSelectors(List<VersionSelector> versionSelectorMapping) {
        for (VersionSelector vs : versionSelectorMapping) {
            // A selector adds its toString text rather than a concrete version name.
            putOrAppend(this.componentNameToVersionNames, vs.getComponent().getName(),
                    vs.toString());

        }
    }

    private void putOrAppend(Map<String, List<String>> map, String key, String val) {
        // Adding the same value twice leaves it in the list twice.
        if (map.containsKey(key)) {
            List<String> versionNames = map.get(key);
            versionNames.add(val);
        }
        else {
            List<String> versionNames = new ArrayList<String>();
            versionNames.add(val);
            map.put(key, versionNames);
        }
    }
}
