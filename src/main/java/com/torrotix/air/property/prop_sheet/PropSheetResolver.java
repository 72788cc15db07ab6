/*
 * Parses a string ID into a UUID and fetches the sheet with that ID from the registered property
 * sheet factory.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.commons.util.UUIDUtil;

import java.util.UUID;

public class PropSheetResolver {

    public PropSheet resolveReference(String referencedPropSheetId) {

        PropSheet propSheet = null;
        UUID propSheetUUID = null;
        try {
            propSheetUUID = UUIDUtil.fromString(referencedPropSheetId);
            propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetUUID);
            return propSheet;
        }
        catch (IllegalArgumentException e) {
            // A malformed ID surfaces as a RuntimeException that keeps the parse error as its
            // cause.
            throw new RuntimeException("The referenced property sheet ID was not a UUID.", e);
        }
    }
}
