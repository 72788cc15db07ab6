/*
 * Static helpers that CLI REST handlers use to validate request input and to write a property
 * described in JSON onto a property sheet. Failed validation throws a WebApplicationException
 * carrying a 400 response with a plain-text message, so the exception itself becomes the HTTP
 * reply. setPropValueFromJson writes either into a template sheet or into the target sheet,
 * depending on whether the template defines the name.
 */
package com.torrotix.ds.web.cli;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class CLIUtilities {
    /**
     * Both null and the empty string fail here; a whitespace-only string passes, because
     * StringUtils.isEmpty does not trim.
     */
    public static void assertNonEmptyInput(String input) {
        if (StringUtils.isEmpty(input)) {
            throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("Use the Json template to set this property.")
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build());
        }
    }

    /**
     * Checks every listed key before throwing, so a single response names all the missing
     * properties, not just the first. A key counts as missing when its value is null or an empty
     * string; values such as false or 0 count as present.
     */
    public static void checkRequiredJsonProperties(JSONObject json, String... requiredProperties) {
        List<String> missingProps = new ArrayList<String>();
        for (String prop : requiredProperties) {
            Object o = JSONUtilities.getObjectFromJsonObject(json, prop);
            boolean isEmptyString = (o instanceof String && StringUtils.isEmpty((String) o));
            if (o == null || isEmptyString) {
                missingProps.add(prop);
            }
        }

        if (!missingProps.isEmpty()) {
            StringBuilder message =
                    new StringBuilder("The following required properties are missing or empty: ");
            // The delimiter starts empty and becomes a comma after the first name, so missing keys
            // a and c produce "a, c" with no leading separator.
            String delimiter = "";
            for (String property : missingProps) {
                message.append(delimiter);
                message.append(property);
                delimiter = ", ";
            }

            throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(message.toString())
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build());
        }
    }
    
    public static PropValue setPropValueFromJson(PropSheet propSheet, PropSheet templatePropSheet, 
            JSONObject inputJson) {
        String propertyName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        String description = JSONUtilities.getStringFromJsonObject(inputJson, "description");
        String label = JSONUtilities.getStringFromJsonObject(inputJson, "label");
        
        // An absent value is stored as an empty string, never as null.
        if (propValue == null) {
            propValue = "";
        }

        boolean wasSecure = false;
        PropValue propValueObject = null;
        
        // The property is defined by the template, so set it there
        if (templatePropSheet != null && templatePropSheet.getPropValueNames()
                .contains(propertyName)) {
            // On the template path only the value is set; isSecure, description and label from the
            // JSON are ignored.
            propValueObject =
                    templatePropSheet.setPropValue(propertyName, propValue);
        }
        // No template or the template does not define the property
        else {
            // The existing entry is read before it is overwritten, so its secure flag survives
            // when the JSON omits isSecure. For example, updating an existing secure property
            // without isSecure keeps it secure.
            propValueObject = propSheet.getPropValueObject(propertyName);
            if (propValueObject != null) {
                wasSecure = propValueObject.isSecure();
            }
            propValueObject = propSheet.setPropValue(propertyName, propValue);
            propValueObject.setSecure(isSecure != null ? isSecure : wasSecure);
            // Description and label are always written, so a key missing from the JSON replaces
            // the old text with whatever the lookup returned for it.
            propValueObject.setDescription(description);
            propValueObject.setLabel(label);
        }
        
        return propValueObject;
    }
}
