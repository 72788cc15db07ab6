/*
 * Turns a request parameter string into a PropSheetDef for Jersey resource methods, or wraps a
 * definition already in hand. The string constructor passes the raw text to the base class.
 */
package com.torrotix.air.property.web.param;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.AbstractParam;

import javax.ws.rs.WebApplicationException;

/**
 * Jersey-expected configuration Bean for annotation-driven parameter parsing
 * of PropGroupDefs to property sheet IDs in HTTP requests
 */
public class PropSheetDefParam extends AbstractParam<PropSheetDef>
{
    public PropSheetDefParam(PropSheetDef value) {
        super(value);
    }

    public PropSheetDefParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected PropSheetDef parse(String param) throws Throwable {
        // The text is tried first as a UUID ID through the registered factory, then as a Handle
        // name. The message passed is the not-found text.
        return parseByIdThenName(
                this::attemptUUIDConversion,
                PropSheetDefFactoryRegistry.getFactory()::getPropSheetDefForId,
                n -> PropSheetDefFactoryRegistry.getFactory()
                        .getPropSheetDefForHandle(new Handle(n)),
                i18nMsg("No property definition group for parameter"));
    }
}
