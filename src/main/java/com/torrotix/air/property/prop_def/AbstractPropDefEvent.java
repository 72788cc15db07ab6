/*
 * Carries the identity of a changed property definition: its name, plus either a version handle
 * for a versioned sheet definition or the plain id of an unversioned one. The getters do not read
 * the fields. They read string entries from the event's stored data under the key constants and
 * parse those entries into a UUID or a Handle.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.UUIDUtil;

import java.util.UUID;

public class AbstractPropDefEvent extends Event {
    private static final long serialVersionUID = 4032008353006418933L;

    protected static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    protected static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
    protected static final String PROP_DEF_NAME = "propDefName";

    protected String propDefName;
    protected UUID propSheetDefId;
    protected Handle propSheetDefHandle;

    public AbstractPropDefEvent(PropDef propDef) {
        this.propDefName = propDef.getName();

        PropSheetDef propSheetDef = propDef.getPropSheetDef();
        // Only one of handle or id is set. A versioned sheet is identified by its handle, so
        // propSheetDefId stays null for it.
        if (propSheetDef.isVersioned()) {
            this.propSheetDefHandle = new Handle(propSheetDef);
        }
        else {
            this.propSheetDefId = propSheetDef.getId();
        }
    }

    public UUID getPropSheetDefId() {
        String propSheetDefId = getString(PROP_SHEET_DEF_ID);
        UUID result = null;
        // A missing key yields null instead of being parsed.
        if (propSheetDefId != null) {
            result = UUIDUtil.fromString(propSheetDefId);
        }
        return result;
    }

    public Handle getPropSheetDefHandle() {
        String propSheetDefHandleString = getString(PROP_SHEET_DEF_HANDLE);
        Handle result = null;
        if (propSheetDefHandleString != null) {
            result = new Handle(propSheetDefHandleString);
        }
        return result;
    }

    public String getPropDefName() {
        return getString(PROP_DEF_NAME);
    }
}
