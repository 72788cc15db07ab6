/*
 * Gives access to the system-wide property data by resolving it through the globally registered
 * prop-sheet and prop-sheet-group factories, using a fixed ID for the group and a fixed path for
 * the sheet.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.UUID;

public class SystemPropertyFactory extends VCFactory  {

    /**
     * Fixed key used by getSystemPropSheetGroup, so every call resolves the same group.
     */
    public static final UUID SYSTEM_ID = UUIDUtil.fromString("00000000-0000-0000-0000-000000000000");
    public static final String SYSTEM_PROPERTY_PATH = "system/properties";

    public SystemPropertyFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public PropSheetGroup getSystemPropSheetGroup() {
        return PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForId(SYSTEM_ID);
    }

    /**
     * @return The system prop-sheet.
     */
    public PropSheet getSystemPropSheet() {
        // The handle is built from the fixed path and looked up through the registry on every call
        // rather than cached, so the sheet comes from whichever factory is registered at call
        // time.
        Handle handle = new Handle(SYSTEM_PROPERTY_PATH, -1);

        return PropSheetFactoryRegistry.getFactory()
                .getPropSheetForHandle(handle);
    }
}
