/*
 * Exports and updates the property definitions of a property sheet definition through JSON.
 * getPropDefs turns the visible definitions into a JSON array, marking each as inherited or not
 * and giving it a position. updatePropDefs runs the read and write interceptors and a version
 * check. It then optionally drops definitions missing from the input, and creates, retypes, fills
 * and moves each entry in array order. It answers 409, 200 with the fresh list, or 304. The batch
 * overloads turn Java properties text into name/value entries, check the owning object's version,
 * delegate with removal enabled, and mark the owner dirty when the sheet changed.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.util.OrderPreservingProperties;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropSheetDefAPIHelper {
	
    /**
     * Built eagerly when the class loads and shared by every caller; the helper holds no per-call
     * state.
     */
    private static PropSheetDefAPIHelper instance = new PropSheetDefAPIHelper();
    
    public static PropSheetDefAPIHelper getInstance() {
    	return instance;
    }
    /**
     * Describes the fields a JSON entry may carry, with a human-readable note for each; the
     * allowedValues note embeds the text form of a nested JSONObject.
     */
    public static final JSONArray PROP_SHEET_DEF_JSON_ARRAY_TEMPLATE;
    static {
    	try {
    		PROP_SHEET_DEF_JSON_ARRAY_TEMPLATE = new JSONArray().put(
    			new JSONObject()
    				.put("name", "Required, the property name")
    				.put("type", "Optional, Default TEXT, Type of property definition")
    				.put("value", "Optional, Default value")
    				.put("required", "Optional boolean, if the property is required")
    				.put("description", "Optional, description displayed to user")
    				.put("label", "Optional, label displayed to user")
    				.put("description", "Optional, description displayed to user")
    				.put("pattern", "Optional, regular expression for the value")
    				.put("allowedValues", "Optional, array of elements " 
    					+ new JSONObject()
    						.put("value", "Required, a value")
    						.put("label", "Optional, defaults to value"))
    				.put("httpUrl", "Optional, required for Http property types")
    				.put("httpAuthenticationType", "Optional, BASIC or BEARER")
    				.put("httpUsername", "Optional")
    				.put("httpPassword", "Optional")
    				.put("httpFormat", "JSON or XML")
    				.put("httpBasePath", "Optional")
    				.put("httpValuePath", "Optional")
    				.put("httpLabelPath", "Optional")
    				.put("resolveHttpValuesUrl", "Optional")
    		);
    	}
    	catch (JSONException e) {
    		// A static initializer cannot throw the checked JSONException, so it is wrapped, which
    		// makes class initialization fail.
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Walks the full definition list and skips hidden ones. A definition found in the direct list
     * keeps its index there. Every other definition gets the next number after the direct list's
     * size, in the order met. Example: with 3 direct definitions and two visible inherited ones,
     * the inherited ones get indices 3 and 4.
     */
    public JSONArray getPropDefs(PropSheetDef propSheetDef) throws Exception {
        JSONArray result = new JSONArray();
        List<PropDef> directPropDefList = propSheetDef.getDirectPropDefList();
        // The counter starts past the direct indices so inherited numbers never collide with them.
        int i = directPropDefList.size();
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (!propDef.isHidden()) {
                JSONObject propDefJson = PropDefAPIHelper.getInstance().toJSON(propDef, JSONOutputType.EXPORT);
                int ind = directPropDefList.indexOf(propDef);
                if (ind == -1) {
                    propDefJson.put("inherited", true);
                    propDefJson.put("index", i++);
                }
                else {
                    propDefJson.put("inherited", false);
                    propDefJson.put("index", ind);
                }
                result.put(propDefJson);
            }
        }
        return result;
    }
    
    public Response updatePropDefs(PropSheetDefParam propSheetDefParam, Boolean deleteExtraProps, int version, String input) throws Exception {
        // The raw input must be a JSON array; otherwise the constructor throws JSONException.
        JSONArray propDefs = new JSONArray(input);
        return updatePropDefs(propSheetDefParam, deleteExtraProps, version, propDefs);
    }
    
    /**
     * deleteExtraProps is unboxed, so it must be non-null. A version of 0 skips the version
     * comparison, but the interceptors still run.
     */
    public Response updatePropDefs(PropSheetDefParam propSheetDefParam, Boolean deleteExtraProps, int version, JSONArray propDefs) throws Exception {
        Response response;
        
        // isModificationAllowed runs the read and write interceptors before the version test, so
        // they act even on a request later refused with 409.
        if (!isModificationAllowed(propSheetDefParam, version)) {
            response = Response.status(Response.Status.CONFLICT).build();
        }
        else {
            PropSheetDef propSheetDef = propSheetDefParam.getValue();
            List<PropDef> currentPropDefs = propSheetDef.getPropDefList();
            
            // Each current definition is kept only if some input entry has exactly its name; the
            // inner loop stops at the first match.
            if (deleteExtraProps) {
                // remove current prop defs whose names are not in the given list
                for (PropDef currentProp : currentPropDefs) {
                    boolean found = false;
                    for (int index = 0; index < propDefs.length() && !found; index++) {
                        JSONObject entry = propDefs.getJSONObject(index);
                        String name = JSONUtilities.getStringFromJsonObject(entry, "name");
                        
                        if (name.equals(currentProp.getName())) {
                            found = true;
                        }
                    }

                    if (!found) {
                        propSheetDef.removePropDef(currentProp);
                    }
                }
            }
            
            PropDefAPIHelper propDefAPIHelper = PropDefAPIHelper.getInstance();
            // Entries are applied in array order, and each entry's array position is later passed
            // to movePropDef.
            for (int index = 0; index < propDefs.length(); index++) {
                
                JSONObject entry = (JSONObject) propDefs.get(index);
                
                String propDefName = JSONUtilities.getStringFromJsonObject(entry, "name");
                String propDefTypeString = JSONUtilities.getStringFromJsonObject(entry, "type");
                
                // An existing definition with the same name is reused rather than recreated.
                PropDef propDef = propSheetDef.getPropDef(propDefName);
                
                    // An explicit type string wins and must match an enum constant name exactly,
                    // or valueOf throws IllegalArgumentException. Otherwise an existing definition
                    // keeps its type, and a new one becomes TEXT. Example: {"name":"x"} with no
                    // definition x yields a TEXT definition.
                    PropDef.PropDefType propDefType;
                    if (!StringUtil.isEmpty(propDefTypeString)) {
                        propDefType = PropDef.PropDefType.valueOf(propDefTypeString);
                    }
                    else if (propDef != null) {
                        propDefType = propDef.getType();
                    }
                    else {
                        propDefType = PropDef.PropDefType.TEXT;
                    }
                            
 
                
                // A type change is done by removing and recreating the definition, so the new one
                // carries only what this entry sets.
                if (propDef != null && !propDefType.equals(propDef.getType())) {
                    // already exists, but wrong type of prop def
                    propSheetDef.removePropDef(propDef);
                    propDef = null;
                }
                
                if (propDef == null) {
                    propDef = propSheetDef.createPropDef(propDefType, propDefName);
                }
                
                propDefAPIHelper.setValuesFromJSON(propDef, entry);
                
                propSheetDef.movePropDef(propDef, index);
            }
            
            
            // The dirty flag decides the outcome: 200 with the re-exported list after any change,
            // otherwise 304.
            if (propSheetDef.getPersistenceData().isDirty()) {
                response = Response.ok(getPropDefs(propSheetDef)).build();
            }
            else {
                response = Response.notModified().build();
            }
        }
        
        return response;
    }

    /**
     * Updates all of propSheetDef from the given json object.
     *
     * @param p a persistent object that has been edited and can be saved.
     *
     * @param propSheetDef the sheet to update.
     *
     * @return the response output based on the params.
     */
    protected Response updateAllPropDefFromBatchString(Persistent p,
            PropSheetDef propSheetDef, Integer expectedVersion,
            JSONObject json) throws Exception {
        // The version is checked on the owning persistent object p, not on the sheet. A null or
        // non-positive expectedVersion skips the check.
        int currentVersion = p.getPersistenceData().getRelativeVersion();
        if (expectedVersion != null
                && expectedVersion > 0
                && currentVersion != expectedVersion) {
            // Thrown rather than returned, so the 409 response reaches the client through the
            // exception.
            throw new WebApplicationException(
                Response.status(Response.Status.CONFLICT).build());
        }

        String batchContent =
            JSONUtilities.getStringFromJsonObject(json, "properties");
        // Each resulting entry has only name and value, so new definitions become TEXT and
        // existing ones keep their type.
        JSONArray jsonProps = parsePropertiesText(batchContent);

        PropSheetDefParam param = new PropSheetDefParam(propSheetDef);
        // Passes version 0 because the version was already checked above, and passes true so that
        // definitions not named in the text are removed. Example: text "a=1\nb=2" leaves only a
        // and b.
        Response response =
            updatePropDefs(param, true, 0, jsonProps);

        // Dirtiness is copied to p, which may be a different object than the sheet.
        if (propSheetDef.getPersistenceData().isDirty()) {
            p.getPersistenceData().setDirty(true);
        }
        return response;
    }

    /**
     * Updates all of propSheetDef from the given json object.
     *
     * @param propSheetDef the sheet to update.
     *
     * @return the response output based on the params.
     */
    public Response updateAllPropDefFromBatchString(PropSheetDef propSheetDef,
            int expectedVersion, JSONObject json) throws Exception {
        // The sheet serves as its own owner; its int version is boxed, so 0 skips the check.
        return updateAllPropDefFromBatchString(propSheetDef, propSheetDef,
            expectedVersion, json);
    }

    /**
     * Updates all of a PersistentProcess property sheet def from the given
     * json object.
     *
     * @param process the persistent process to update.
     * @param expectedVersionKey the key for the expected version in the json
     * object.
     *
     * @return the response output based on the params.
     */
    public Response updateAllPropDefFromBatchString(
            PersistentProcess process, String expectedVersionKey,
            JSONObject json) throws Exception {
        PropSheetDef propSheetDef = process.getPropSheetDef();
        // The expected version is read from the caller-chosen key in the same JSON object that
        // holds the properties text.
        Integer expectedVersion =
            JSONUtilities.getIntegerFromJsonObject(json, expectedVersionKey);
        return updateAllPropDefFromBatchString(process, propSheetDef,
            expectedVersion, json);
    }

    private JSONArray parsePropertiesText(String propertiesText)
    throws Exception {
        // parse properties text
        JSONArray jsonProps = new JSONArray();

        OrderPreservingProperties properties = new OrderPreservingProperties();
        // OrderPreservingProperties loads Java properties syntax, and its ordered iterator yields
        // keys in the order the text gives them.
        properties.load(IO.reader(propertiesText));

        Iterator<String> keyItr = properties.orderedKeyIterator();
        while (keyItr.hasNext()) {
            String name = keyItr.next();
            String value = properties.getProperty(name);

            JSONObject prop = new JSONObject();
            prop.put("name", name);
            prop.put("value", value);
            jsonProps.put(prop);
        }

        return jsonProps;
    }

    private boolean isCurrentVersion(PropSheetDef propSheetDef, int version) {
        // An unversioned sheet always counts as current; otherwise the caller's version must equal
        // the stored version count.
        return !propSheetDef.isVersioned()
            || version == propSheetDef.getPersistenceData().getVersionCount();
    }

    private void assertRead(PropSheetDef propSheetDef) {
        // A null sheet skips the read interceptors.
        if (null != propSheetDef) {
            InterceptorRegistryLookup.getInterceptorRegistry()
                .interceptRead(propSheetDef);
        }
    }

    private void assertModifiable(PropSheetDef propSheetDef) {
        // A null sheet skips the write interceptors.
        if (null != propSheetDef) {
            InterceptorRegistryLookup.getInterceptorRegistry()
                .interceptWrite(propSheetDef);
        }
    }

    private boolean isModificationAllowed(PropSheetDefParam propSheetDefParam,
            int version) {
        PropSheetDef propSheetDef = propSheetDefParam.getValue();

        assertRead(propSheetDef);
        assertModifiable(propSheetDef);
        // Read is asserted before write, and a version of 0 means the caller opted out of the
        // version comparison.
        return version == 0 || (isCurrentVersion(propSheetDef, version));
    }
}
