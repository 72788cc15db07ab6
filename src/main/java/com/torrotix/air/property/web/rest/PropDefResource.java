/*
 * Acts as the single shared resource that converts property definitions to and from JSON for the
 * REST layer, handing every conversion to the PropDefAPIHelper singleton. The basic and export
 * views differ only in the JSONOutputType passed. getUnsafeJSON builds the basic view and then
 * adds the HTTP password when the definition's type is HTTP-based.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.web.cli.rest.deploy.PropDefAPIHelper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropDefResource extends AbstractResource<PropDef>
{
    public final static String SECURE_PROP_OBFUSCATE = "****";

    /**
     * Created eagerly when the class loads and returned by getInstance, so all callers share one
     * object, which holds no per-request state.
     */
    private static PropDefResource instance = new PropDefResource();

    public static PropDefResource getInstance() {
        return instance;
    }

     @Override
    protected JSONObject getBasicJSON(PropDef propDef) throws Exception {
        return PropDefAPIHelper.getInstance().toJSON(propDef, JSONOutputType.BASIC);
    }

    @Override
    protected JSONObject getExportJSON(PropDef propDef) throws Exception {
        return PropDefAPIHelper.getInstance().toJSON(propDef, JSONOutputType.EXPORT);
    }

    public void setValuesFromJSON(final PropDef propDef, final JSONObject submittedJson)
            throws JSONException {
        PropDefAPIHelper.getInstance().setValuesFromJSON(propDef, submittedJson);
    }

    /**
     * isUpgrade is passed through unchanged, so the helper alone decides how an upgrade import
     * differs.
     */
    public void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson,
            boolean isUpgrade) throws JSONException {
        PropDefAPIHelper.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    public JSONObject getUnsafeJSON(PropDef propDef) throws Exception {
        JSONObject propertyJsonObject = PropDefAPIHelper.getInstance().toJSON(propDef,
                                                                              JSONOutputType.BASIC);
        // For other types the result is exactly the basic JSON. For HTTP-based types the password
        // from getHttpPropInfo is added under httpPassword, replacing any value the helper wrote
        // under that key.
        if (propDef.getType().isHttpBased()) {
            propertyJsonObject.put("httpPassword", propDef.getHttpPropInfo().getPassword());
        }
        return propertyJsonObject;
    }
}
