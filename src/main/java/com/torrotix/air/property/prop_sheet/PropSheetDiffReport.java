/*
 * Compares two groups of property sheets by property name and sorts every name into one outcome
 * category. The constructor does all the work. It flattens each side into name-keyed maps of
 * values and definitions, merges the names into one sorted list, classifies each name once, and
 * sorts the category lists. After construction the getters, equivalence checks and toJSON only
 * read these maps and lists. When several sheets on one side share a name, the sheet visited later
 * overwrites the earlier entry.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropValueResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Useful for code (e.g. CLIs, plugins, etc) that needs to know the differences
 * between two property sheets.
 *
 * @see #arePropSheetsEquivalent()
 */
public class PropSheetDiffReport {

    // these maps contain all properties, even ones with null values.
    // note that they don't keep track of _which_ property sheet
    // those properties are in.
    // these mappings are maintained for reference; use the names lists
    // or the new, different, and mismatch lists for external access.
    private Map<String, PropValue> leftProps = new HashMap<String,PropValue>();
    /**
     * Definitions and values for a name are stored under the same key. A name from a sheet without
     * a definition is stored with a null definition, so the key still exists.
     */
    private Map<String, PropDef> leftPropDefs = new HashMap<String,PropDef>();
    private Map<String, PropValue> rightProps = new HashMap<String,PropValue>();
    private Map<String, PropDef> rightPropDefs = new HashMap<String,PropDef>();

    // these lists contain _names_ (not actual objects!) of the various diffs
    // note that they don't keep track of which property sheet those props
    // come from; use left/right prop maps for external access.
    private List<String> newInLeft = new ArrayList<String>();
    private List<String> newInRight = new ArrayList<String>();
    private List<String> differentValues = new ArrayList<String>();
    private List<String> securityMismatch = new ArrayList<String>();
    /**
     * Every name seen on either side, sorted. It drives both classification and the output order
     * of toJSON.
     */
    private List<String> allNames = new ArrayList<String>();
    /**
     * Names where at least one side has a definition and the type names differ. These names are
     * never also counted as value or security differences.
     */
    private List<String> propDefTypeMismatch = new ArrayList<String>();


    /**
     * Null sheets in either collection are skipped. Empty collections give a report with no names,
     * which counts as equivalent.
     */
    public PropSheetDiffReport(Collection<PropSheet> left, Collection<PropSheet> right) {
        for (PropSheet propSheet : left) {
            if (propSheet != null) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        String propName = propDef.getName();
                        leftPropDefs.put(propName, propDef);
                        // The value object may be null when the sheet has no value for a defined
                        // property. That null is kept, so the definition's default is what gets
                        // compared later.
                        leftProps.put(propName, propSheet.getPropValueObject(propName));
                    }
                } else { // accommodate prop sheets that have no prop sheet def
                    for (PropValue propValue : propSheet.getPropValueList()) {
                        String propName = propValue.getName();
                        leftProps.put(propName, propValue);
                        leftPropDefs.put(propName, null);
                    }
                }
            }
        }
        for (PropSheet propSheet : right) {
            if (propSheet != null) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        String propName = propDef.getName();
                        rightPropDefs.put(propName, propDef);
                        rightProps.put(propName, propSheet.getPropValueObject(propName));
                    }
                } else { // accommodate prop sheets that have no prop sheet def
                    for (PropValue propValue : propSheet.getPropValueList()) {
                        String propName = propValue.getName();
                        rightProps.put(propName, propValue);
                        rightPropDefs.put(propName, null);
                    }
                }
            }
        }

        // make an uber-set of all prop names, so we can loop through and
        // inspect each one.
        Set<String> allKeys = new HashSet<String>();
        allKeys.addAll(leftProps.keySet());
        allKeys.addAll(rightProps.keySet());
        allKeys.addAll(leftPropDefs.keySet());
        allKeys.addAll(rightPropDefs.keySet());
        allNames.addAll(allKeys);
        Collections.sort(allNames);

        // now collect lists of props that are new and different
        for (String name : allNames) {
            // pull out values, using double check for actual prop vs. prop def
            String leftValue = null;
            String leftType = null;
            boolean leftIsPropDef = false;
            boolean leftIsSecure = false;
            // A definition supplies the default value and type, and a value object found next
            // overrides the value. For a defined property with value "x" and default "y", the
            // compared value is "x". A value object whose value is null also replaces the default
            // with null.
            if (leftPropDefs.get(name) != null) {
                leftValue = leftPropDefs.get(name).getDefaultValue();
                leftType = leftPropDefs.get(name).getTypeName();
                leftIsPropDef = true;
            }
            if (leftProps.get(name) != null) {
                leftValue = leftProps.get(name).getValue();
                leftIsSecure = leftProps.get(name).isSecure();
            }

            String rightValue = null;
            String rightType = null;
            boolean rightIsPropDef = false;
            boolean rightIsSecure = false;
            if (rightPropDefs.get(name) != null) {
                rightValue = rightPropDefs.get(name).getDefaultValue();
                rightType = rightPropDefs.get(name).getTypeName();
                rightIsPropDef = true;
            }
            if (rightProps.get(name) != null) {
                rightValue = rightProps.get(name).getValue();
                rightIsSecure = rightProps.get(name).isSecure();
            }

            // start collecting results. these checks need to happen in a sensible order.
            if (rightValue == null && !rightIsPropDef) { // new property in left
                // Branch order decides the category. A name lands here whenever the right value is
                // null and the right side has no definition, even if the name exists on the right
                // with a null value. Only the later branches compare types, security and values.
                newInLeft.add(name);
            } else if (leftValue == null && !leftIsPropDef) { // new property in right
                newInRight.add(name);
            // compare security and values only when neither side is a prop def or the prop def types match
            } else if (!(leftIsPropDef || rightIsPropDef) || StringUtils.equals(leftType, rightType)) {
                // Security is compared before values, so a name whose security and value both
                // differ appears only in securityMismatch.
                if (leftIsSecure != rightIsSecure) { // security mismatch
                    securityMismatch.add(name);
                } else if (!StringUtils.equals(leftValue, rightValue)) { // simple difference
                    differentValues.add(name);
                }
            } else { // mismatch in prop def type  
                // Reached when a definition exists on at least one side and the type names differ.
                // A definition on one side facing a plain value on the other also lands here,
                // because the other side's type stays null.
                propDefTypeMismatch.add(name);
            }
        }

        // Sorted so callers see names alphabetically, independent of HashMap iteration order.
        Collections.sort(newInLeft);
        Collections.sort(newInRight);
        Collections.sort(differentValues);
        Collections.sort(securityMismatch);
        Collections.sort(propDefTypeMismatch);
    }
    
    /**
     * True when no name had conflicting definition types. Value and security differences are
     * ignored here.
     */
    public boolean doPropDefTypesMatch() {
        return propDefTypeMismatch.isEmpty();
    }

    
    /**
     * True only when all five difference lists are empty, that is, every name matched in type,
     * security and value.
     */
    public boolean arePropSheetsEquivalent() {
        boolean result = false;

        if (differentValues.isEmpty() &&
            newInLeft.isEmpty() && newInRight.isEmpty() &&
            securityMismatch.isEmpty() && propDefTypeMismatch.isEmpty()) {
            result = true;
        }

        return result;
    }

    /**
     * Returns left value objects for the names in newInLeft, in sorted order. An entry is null
     * when the name has no left value object, for example a name present only as a left
     * definition without a value.
     */
    public List<PropValue> getNewLeftPropValues() {
        List<PropValue> result = new ArrayList<PropValue>();
        for (String key : newInLeft) {
            result.add(leftProps.get(key));
        }
        return result;
    }

    public List<PropValue> getNewRightPropValues() {
        List<PropValue> result = new ArrayList<PropValue>();
        for (String key : newInRight) {
            result.add(rightProps.get(key));
        }
        return result;
    }

    /**
     * Read-only view over the live list. It holds names only; use the value getters or toJSON for
     * the objects.
     */
    public List<String> getDifferentPropValueNames() {
        return Collections.unmodifiableList(differentValues);
    }

    public List<String> getSecurityMismatchNames() {
        return Collections.unmodifiableList(securityMismatch);
    }

    
    /**
     * Builds one JSON object per name in allNames, holding both sides' value and definition as
     * rendered by the REST resources. "errored" marks a type mismatch, while "different" is true
     * for any category, so an errored entry is always also different.
     */
    public JSONArray toJSON() throws Exception {
        JSONArray result = new JSONArray();
        
        for (String name : allNames) {
            result.put(
                    new JSONObject()
                        .put("name", name)
                        .put("leftPropValue", new PropValueResource().toJSON(leftProps.get(name)))
                        .put("leftPropDef", new PropDefResource().toJSON(leftPropDefs.get(name)))
                        .put("rightPropValue", new PropValueResource().toJSON(rightProps.get(name)))
                        .put("rightPropDef", new PropDefResource().toJSON(rightPropDefs.get(name)))
                        .put("errored", propDefTypeMismatch.contains(name))
                        .put("different",
                            (differentValues.contains(name) ||
                                newInRight.contains(name) ||
                                newInLeft.contains(name) ||
                                securityMismatch.contains(name) ||
                                propDefTypeMismatch.contains(name))
                        )
            );
        }
        
        return result;
    }

}
