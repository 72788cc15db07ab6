/*
 * Each method forwards its arguments unchanged to the same-named static method of CLIUtilities and
 * returns that method's result. Behaviour, including the thrown WebApplicationException, is
 * therefore identical.
 */
package com.torrotix.ds.web.cli;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;

import org.codehaus.jettison.json.JSONObject;

/**
 * Instance wrapper around the static methods of CLIUtilities.
 */
public class CLIUtilitiesWrapper {
    
    /**
     * One shared instance is enough, since the class keeps no state of its own.
     */
    public static final CLIUtilitiesWrapper INSTANCE = new CLIUtilitiesWrapper();
    
    public void assertNonEmptyInput(String input) {
        CLIUtilities.assertNonEmptyInput(input);
    }

    public void checkRequiredJsonProperties(JSONObject json, String... requiredProperties) {
        CLIUtilities.checkRequiredJsonProperties(json, requiredProperties);
    }
    
    public PropValue setPropValueFromJson(PropSheet propSheet, 
            PropSheet templatePropSheet, JSONObject inputJson) {
        return CLIUtilities.setPropValueFromJson(propSheet, templatePropSheet, inputJson);
    }
}
