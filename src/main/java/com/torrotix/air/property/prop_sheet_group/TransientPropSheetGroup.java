/*
 * Keeps property sheets and sheet definitions in memory in two maps, each keyed by name, under an
 * id created once from IDGenerator when the group is built. Every lookup or removal that takes a
 * definition or a sheet reduces to that name, so a sheet and a definition match only when their
 * names are equal. setPropValue reads a "sheet/property" path and passes the value to the named
 * sheet, and isVersioned is always false.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.persistence.IDGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TransientPropSheetGroup implements IPropSheetGroup {
    
    private UUID id = IDGenerator.createID();
    /**
     * Keyed by sheet name, so adding a second sheet with the same name replaces the first one.
     */
    private Map<String, PropSheet> psMap = new HashMap<String, PropSheet>();
    private Map<String, PropSheetDef> psdMap = new HashMap<String, PropSheetDef>();

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Set<PropSheet> getPropSheetSet() {
        // The values are copied into a new set before wrapping, so later adds and removes do not
        // show in the returned set and callers cannot change it.
        return Collections.unmodifiableSet(new HashSet<PropSheet>(psMap.values()));
    }

    @Override
    public void addPropSheet(PropSheet propSheet) {
        String name = propSheet.getName();
        psMap.put(name, propSheet);
    }

    @Override
    public PropSheet getPropSheet(String name) {
        return psMap.get(name);
    }

    @Override
    public PropSheet getPropSheet(PropSheetDef propSheetDef) {
        String psdName = propSheetDef.getName();
        return getPropSheet(psdName);
    }

    @Override
    public void removePropSheet(String name) {
        psMap.remove(name);
    }

    @Override
    public void removePropSheet(PropSheetDef propSheetDef) {
        String psdName = propSheetDef.getName();
        removePropSheet(psdName);
    }

    @Override
    public void removePropSheet(PropSheet propSheet) {
        removePropSheet(propSheet.getName());
    }

    @Override
    public Set<PropSheetDef> getPropSheetDefSet() {
        return Collections.unmodifiableSet(new HashSet<PropSheetDef>(psdMap.values()));
    }

    @Override
    public void addPropSheetDef(PropSheetDef propSheetDef) {
        String name = propSheetDef.getName();
        psdMap.put(name, propSheetDef);
    }

    @Override
    public PropSheetDef getPropSheetDef(String name) {
        return psdMap.get(name);
    }

    @Override
    public void removePropSheetDef(String name) {
        psdMap.remove(name);
    }

    @Override
    public void removePropSheetDef(PropSheetDef propSheetDef) {
        removePropSheetDef(propSheetDef.getName());
    }
    
    @Override
    public void setPropValue(String name, String value) {
        // The limit of 2 keeps later slashes in the property name: "env/port" gives sheet "env"
        // and property "port", and "env/a/b" gives property "a/b"; a name with no slash gives a
        // one-element array, and reading parts[1] then throws ArrayIndexOutOfBoundsException
        // before any lookup.
        String[] parts = name.split("/", 2);
        String propSheetName = parts[0];
        String propName = parts[1];
        
        PropSheet ps = psMap.get(propSheetName);
        if (ps != null) {
            ps.setPropValue(propName, value);
            return;
        }
        
        // Reached only when no sheet of that name is held.
        throw new IllegalArgumentException("Property sheet not found to set property '" + name + "'.");
    }

    @Override
    public boolean isVersioned() {
        return false;
    }
}
