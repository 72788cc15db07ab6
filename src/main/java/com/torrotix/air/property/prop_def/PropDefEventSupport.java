/*
 * Writes the identity fields of a property definition event (definition name, and the sheet
 * definition's handle when versioned or its id otherwise) into the event's JSON content, where
 * the AbstractPropDefEvent getters read them.
 */
package com.torrotix.air.property.prop_def;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

final class PropDefEventSupport {

    private PropDefEventSupport() {
    }

    static void storeIdentity(AbstractPropDefEvent event) {
        put(event, AbstractPropDefEvent.PROP_DEF_NAME, event.propDefName);
        if (event.propSheetDefHandle != null) {
            put(event, AbstractPropDefEvent.PROP_SHEET_DEF_HANDLE, event.propSheetDefHandle.toString());
        }
        if (event.propSheetDefId != null) {
            put(event, AbstractPropDefEvent.PROP_SHEET_DEF_ID, event.propSheetDefId.toString());
        }
    }

    static void put(AbstractPropDefEvent event, String key, Object value) {
        JSONObject properties = event.getProperties();
        try {
            if (value == null) {
                properties.remove(key);
            }
            else {
                properties.put(key, value);
            }
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("Cannot store event property " + key, e);
        }
    }
}
