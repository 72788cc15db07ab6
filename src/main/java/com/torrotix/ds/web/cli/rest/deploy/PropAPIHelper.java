/*
 * Renders the property values of a property context as JSON with secure values redacted. It also
 * checks that an update changing a property whose secure companion is already stored supplies that
 * companion again. Values come from the context's own sheet unprefixed, then from each mapped
 * sheet under "prefix/name". A single shared instance is handed out by getInstance.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;

import java.util.Map;
import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropAPIHelper {

    private static PropAPIHelper instance = new PropAPIHelper();

    public static PropAPIHelper getInstance() {
        return instance;
    }

    public JSONArray getAllPropValues(PropertyContext target) throws Exception {
        JSONArray result = new JSONArray();
        target.getPropertyResolutionMap(); //make sure all the lazy loading has been done
        SecurePropSet securePropSet = target.getSecureValues();
        for (PropValue propValue : target.getPropSheet().getPropValueList()) {
            // The context's own values carry no prefix; every value in a mapped sheet is named
            // prefix + "/" + name, so prefix env and name port give env/port.
            JSONObject propValueJson = getBasicJSON("", propValue, securePropSet);
            result.put(propValueJson);
        }
        for (PropertyContextGroupMapping mapping : target.getPropSheetMappings()) {
            PropSheet propSheet = mapping.getPropSheet();
            String prefix = mapping.getPrefix() + "/";
            for (PropValue propValue : propSheet.getPropValueList()) {
                JSONObject propValueJson = getBasicJSON(prefix, propValue, securePropSet);
                result.put(propValueJson);
            }
        }
        return result;
    }

    protected JSONObject getBasicJSON(String prefix, PropValue propValue, SecurePropSet securePropSet) throws Exception {
        String safeValue = propValue.getSafeValue();
        // The redaction is applied to getSafeValue's result only when the context has a secure
        // set; otherwise the safe value is returned as is.
        if (securePropSet != null) {
            safeValue = securePropSet.redactSecureValues(safeValue);
        }
        JSONObject result = new JSONObject();
        result.put("id", propValue.getId());
        result.put("name", prefix + propValue.getName());
        result.put("value", safeValue);
        result.put("label", propValue.getLabel());
        result.put("description", propValue.getDescription());
        result.put("secure", propValue.isSecure());
        return result;
    }

    /**
     * The check runs only when mainPropName is in the submitted JSON with a value different from
     * the stored one. It then fails if secureProp is neither resubmitted nor blank in storage.
     */
    public void validateDependentPropertyChanges(String mainPropName, String secureProp, Map<String, String> propertyValueMap, JSONObject propertiesJson) throws JSONException {
        JettisonUtils utils = JettisonUtils.INSTANCE;
        if(!propertiesJson.has(mainPropName)) {
            return; //no change, property not included in update
        }
        String newMainValue = utils.getString(propertiesJson, mainPropName);
        String oldMainValue = propertyValueMap.get(mainPropName);
        // Objects.equals also treats a stored null and a submitted null as unchanged.
        if (Objects.equals(oldMainValue,  newMainValue) ) {
            return; //no change, property not changed
        }
        String newSecureValue = utils.optString(propertiesJson, secureProp);
        // "****" is taken as an echoed placeholder rather than a new value. So with host changed
        // from h1 to h2, password sent as **** or omitted, and a stored password that is not
        // empty, the exception is thrown.
        boolean hasSecureValue = propertiesJson.has(secureProp) && !"****".equals(newSecureValue);
        if (hasSecureValue) {
            return; //secure value provided, no check necessary
        }
        // A missing stored secure value defaults to empty, which lets the change through.
        String oldSecureValue = propertyValueMap.getOrDefault(secureProp, "");
        if (!oldSecureValue.isEmpty()) {
            throw new TranslatableException("You must reenter the following value when updating %s: %s", mainPropName, secureProp);
        }
    }
}
