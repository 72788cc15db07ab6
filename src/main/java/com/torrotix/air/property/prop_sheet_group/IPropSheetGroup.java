/*
 * A set of property sheets with the sheet definitions they follow, either stored (PropSheetGroup)
 * or built in memory for one use (TransientPropSheetGroup).
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Set;
import java.util.UUID;

public interface IPropSheetGroup {

    UUID getId();

    Set<PropSheet> getPropSheetSet();

    void addPropSheet(PropSheet propSheet);

    PropSheet getPropSheet(String name);

    PropSheet getPropSheet(PropSheetDef propSheetDef);

    void removePropSheet(String name);

    void removePropSheet(PropSheetDef propSheetDef);

    void removePropSheet(PropSheet propSheet);

    Set<PropSheetDef> getPropSheetDefSet();

    void addPropSheetDef(PropSheetDef propSheetDef);

    PropSheetDef getPropSheetDef(String name);

    void removePropSheetDef(String name);

    void removePropSheetDef(PropSheetDef propSheetDef);

    /**
     * Sets the value of the named property in the group's sheets.
     */
    void setPropValue(String name, String value);

    boolean isVersioned();
}
