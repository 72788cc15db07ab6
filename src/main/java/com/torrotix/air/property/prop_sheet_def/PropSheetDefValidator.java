/*
 * Checks the values in a property sheet against its definition's property defs and collects error
 * messages keyed by property name. The public validate looks up each definition's value and hands
 * it to the protected validate, which applies a required check and an allowed-values check. A
 * sheet with no definition yields an empty map.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropSheetDefValidator {

    public Map<String, String> validate(PropSheet propSheet) {
        Map<String, String> errors = new HashMap<String, String>();
        
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                // A property with no stored value gets a null PropValue, which the check below
                // treats as empty.
                PropValue propValue = propSheet.getPropValueObject(propDef.getName());
                validate(propDef, propValue, errors);
            }
        }
        
        return errors;
    }

    protected void validate(PropDef propDef, PropValue propValue, Map<String, String> errors) {
        PropDef.PropDefType propType = propDef.getType();
        String name = propDef.getName();
        List<String> allowedValues = new ArrayList<String>();
        for (PropDefAllowedValue allowedValue : propDef.getAllowedValues()) {
            allowedValues.add(allowedValue.getValue());
        }
        
        // A missing PropValue and a null value are handled alike.
        String rawValue = (propValue == null ? null : propValue.getValue());
        // A value counts as secure when it is flagged secure or its definition has type SECURE; a
        // non-null rawValue ensures propValue is not null here.
        boolean secure = (rawValue != null && (propValue.isSecure() || PropDef.PropDefType.SECURE.equals(propType)));
        List<String> selectedValues = new ArrayList<String>();
        if (propType.isMultiValued()) {
            if (rawValue != null) {
                String delimiterRegex = ",";
                // Multi-valued input is split on commas without trimming: "a, b" gives "a" and "
                // b", and trailing empty pieces are dropped.
                Collections.addAll(selectedValues, rawValue.split(delimiterRegex));
            }
        }
        else { // single value, use the full string
            selectedValues.add(rawValue);
        }
    
        // An empty value only fails when required; the message uses the label, or the name if no
        // label is set.
        if (StringUtil.isEmpty(rawValue)) {
            if (propDef.isRequired()) {
                String label = propDef.getLabel() == null ? name : propDef.getLabel();
                errors.put(name, label + " is required.");
            }
        }
        else if (propType.hasAllowedValues()) {
            // Every selection must be allowed: with allowed a and b, "a,c" fails because of c.
            if (!allowedValues.containsAll(selectedValues)) {
                if (secure) {
                    // For a secure property, report only the selections that
                    // are not allowed instead of the whole raw value.
                    //
                    String allowedValuesString = allowedValues.toString();
                    // For a multi-valued property only the rejected selections are shown, e.g. [c],
                    // in input order with duplicates removed; a single value is not shown at all,
                    // so the secure raw value is not echoed.
                    Set<String> illegalSelections = new LinkedHashSet<String>(selectedValues);
                    illegalSelections.removeAll(allowedValues);
                    String illegalSelectionsString = propType.isMultiValued() ? " '" + illegalSelections.toString() + "'" : "";
                    errors.put(name, "Provided value" + illegalSelectionsString + " is not in the allowed values '" + allowedValuesString + "'.");
                }
                else {
                    // Non-secure values are echoed in full.
                    errors.put(name, rawValue + " is not an allowed value.");
                }
            }
        }
    }
}
