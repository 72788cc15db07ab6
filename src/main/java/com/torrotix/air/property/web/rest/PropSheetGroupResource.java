/*
 * Converts property sheet groups to JSON and rebuilds them from JSON. One shared instance serves
 * three output levels. The basic view carries the id and, for versioned groups only, persistence
 * details. The extended and export views hand each contained sheet to PropSheetResource with ALL
 * or EXPORT formatting. getPropertyValueArray flattens every value of every sheet into one array,
 * and import walks a "propSheets" array, reusing or creating sheets before PropSheetResource fills
 * them.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class PropSheetGroupResource 
extends AbstractResource<PropSheetGroup> {

    /**
     * Created eagerly at class load; the class holds no other fields, so callers share it without
     * per-call state.
     */
    private static PropSheetGroupResource instance = new PropSheetGroupResource();

    public static PropSheetGroupResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropSheetGroup propSheetGroup)
    throws Exception {
        final JSONObject result = new JSONObject();
        result.put("id", propSheetGroup.getId());
        // "versioned" is written in both branches, so a client can test it before reading path,
        // version, versionCount and commit, which exist only for versioned groups.
        if (propSheetGroup.isVersioned()) {
            result.put("path", propSheetGroup.getPersistenceData().getPath());
            result.put("version", propSheetGroup.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheetGroup.getPersistenceData().getVersionCount());
            result.put("commit", propSheetGroup.getPersistenceData().getCommit());
            result.put("versioned", true);
        }
        else {
            result.put("versioned", false);
        }
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropSheetGroup propSheetGroup)
    throws Exception {
        final JSONObject result = new JSONObject();
        // Extended output nests each sheet at full detail, while the export form below uses the
        // EXPORT format so the result can be fed back into importPropSheetGroup.
        result.put("propSheets", PropSheetResource.getInstance().toJSON(
                propSheetGroup.getPropSheetSet(), new JSONOutputFormatter[]{JSONOutputType.ALL}));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropSheetGroup group) throws Exception {

        JSONObject result = new JSONObject();
        
        result.put("propSheets", 
                PropSheetResource.getInstance().toJSON(group.getPropSheetSet(),
                        new JSONOutputFormatter[]{JSONOutputType.EXPORT}));
        return result;
    }

    public JSONArray getPropertyValueArray(PropSheetGroup propSheetGroup) 
    throws Exception {
        JSONArray result = new JSONArray();
        for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
            for (PropValue propValue : propSheet.getPropValueList()) {
                JSONObject propValueObject = PropValueResource.getInstance().toJSON(propValue, JSONOutputType.BASIC);
                // Overwrites the value's own name with a qualified one: sheet "env" and value
                // "port" give "env/port", so same-named values in different sheets can be told
                // apart.
                propValueObject.put("name", propSheet.getName() + "/" + propValue.getName());
                result.put(propValueObject);
            }
        }
        return result;
    }
    
    @Deprecated
    public void importPropSheetGroup(PropSheetGroup group, JSONObject json, boolean isUpgrade) throws Exception {
        // An empty excludes list means no sheet is skipped.
        importPropSheetGroup(group, json, isUpgrade, new ArrayList<String>());
    }
    
    @Deprecated
    public void importPropSheetGroup(PropSheetGroup group, JSONObject json, boolean isUpgrade, List<String> excludes) throws Exception {
        // isUpgrade is not passed on, so both deprecated forms behave exactly like the
        // three-argument import.
        importPropSheetGroup(group, json, excludes);
    }
    
    public void importPropSheetGroup(PropSheetGroup group, JSONObject json, List<String> excludes) 
    throws Exception {
        JSONArray propSheetJsons = JSONUtilities.getJsonArrayFromJsonObject(json, "propSheets");
        for (int i = 0; i < propSheetJsons.length(); i++) {
            JSONObject sheetJson = propSheetJsons.getJSONObject(i);

            String sheetName = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
            // A sheet JSON without a name can be neither excluded nor matched, so it always leads
            // to a newly created sheet.
            if (sheetName != null) {
                if (excludes.contains(sheetName)) {
                    continue;
                }
            }

            PropSheet sheet = null;
            if (sheetName != null) {
                sheet = group.getPropSheet(sheetName);
            }
            // When no existing sheet matches, the new sheet's kind follows the group: a versioned
            // group gets a versioned sheet, otherwise a plain one.
            if (sheet == null) {
                if (group.isVersioned()) {
                    sheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, group, null);
                }
                else {
                    sheet = PropSheetFactoryRegistry.getFactory().createPropSheet(group, null);
                }
            }
            PropSheetResource.getInstance().importPropSheet(sheet, sheetJson);
            // Reached for reused sheets as well as new ones, after the import has filled in the
            // sheet.
            group.addPropSheet(sheet);
        }
    }
}
