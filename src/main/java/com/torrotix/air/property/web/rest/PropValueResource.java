/*
 * Converts single property values to JSON and writes submitted JSON fields back onto them.
 * PropSheetResource uses the shared instance for every per-value rendering and update. Basic
 * output shows the safe form of the value. Export swaps in the raw value, encrypting secure values
 * that are not already encrypted, and drops the id.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.function.Consumer;

import org.codehaus.jettison.json.JSONObject;

public class PropValueResource
    extends AbstractResource<PropValue> {
    /**
     * Single shared instance, reached through getInstance.
     */
    private static PropValueResource instance = new PropValueResource();

    public static PropValueResource getInstance() { return instance; }

    @Override
    protected JSONObject getBasicJSON(PropValue propValue)
        throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", propValue.getId());
        result.put("name", propValue.getName());
        // Uses getSafeValue, not the raw value; the raw value appears only in export output.
        result.put("value", propValue.getSafeValue());
        result.put("label", propValue.getLabel());
        result.put("description", propValue.getDescription());
        result.put("secure", propValue.isSecure());

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropValue propValue) throws Exception {
        JSONObject result = new JSONObject();
        result.put("usingDefault", propValue.isUsingDefault());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropValue propValue) throws Exception {
        // Export starts from the basic fields and then overwrites "value". A secure plain value is
        // encrypted, while an already-encrypted or non-secure value is copied as is. The id is
        // removed so the output does not refer to this record.
        JSONObject result = getBasicJSON(propValue);

        String rawValue = propValue.getRawValue();

        if (propValue.isSecure() && !CryptStringUtil.isEncrypted(rawValue)) {
            String encryptedValue = CryptStringUtil.encrypt(rawValue);
            result.put("value", encryptedValue);
        }
        else {
            result.put("value", rawValue);
        }

        result.remove("id");

        return result;
    }

    /**
     * Only keys present in the JSON are applied, and absent keys leave the current field as it is.
     * "secure" is applied before "value", so the value is set after the flag has been updated.
     */
    public void setValuesFromJSON(final PropValue propValue, final JSONObject submittedJson) {
        updateString(submittedJson, "name", propValue::setName);
        updateString(submittedJson, "description", propValue::setDescription);
        updateBoolean(submittedJson, "secure", propValue::setSecure);
        updateString(submittedJson, "value", propValue::setValue);
        updateString(submittedJson, "label", propValue::setLabel);
    }

    /**
     * Function that will update the object string if the JSONObject contains the value
     *
     * @param obj the submitted JSONObject that contains data to be updated
     * @param name the name of the value that is being set
     * @param func the update function to call with the string value
     */
    protected void updateString(final JSONObject obj, final String name, final Consumer<String> func) {
        // Presence is tested with has, so a key that is present with an empty string still
        // overwrites the field.
        if (obj.has(name)) {
            func.accept(JSONUtilities.getStringFromJsonObject(obj, name));
        }
    }

    /**
     * Function that will update the object boolean if the JSONObject contains the value
     *
     * @param obj the submitted JSONObject that contains data to be updated
     * @param name the name of the value that is being set
     * @param func the update function to call with the boolean value
     */
    protected void updateBoolean(final JSONObject obj, final String name, final Consumer<Boolean> func) {
        // As in updateString, only a present key triggers the setter, which receives the parsed
        // boolean.
        if (obj.has(name)) {
            func.accept(JSONUtilities.getBooleanFromJsonObject(obj, name));
        }
    }
}
