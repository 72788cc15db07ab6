/*
 * Turns a JSON response into a list of allowed values for a property definition. Both entry points
 * converge on the five-argument parseJson. It parses the text, walks a dot path down to an array,
 * then reads a name and label from each element and wraps them in PropDefAllowedValue objects in
 * array order. Paths are split into key lists by splitJSONPath, and the two recursive helpers
 * consume those lists one key per level, so each list can be used only once. Parse errors and
 * missing keys surface as exceptions, and nothing is skipped or deduplicated.
 */
package com.torrotix.air.property.prop_def.parser;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonParser {
    
    
    /**
     * Shared logger. The debug and trace output below is guarded, so path strings and array dumps
     * are built only when those levels are on.
     */
    static final Logger log = Logger.getLogger(JsonParser.class);
    
    // Splits a JSON path into an array at '.' characters but not at '\.' strings
    private static final String JSON_SPLIT_REGEX = "(?<!\\\\)\\.";
    // Turns the remaining '\.' strings into '.' after a path is split with JSON_SPLIT_REGEX
    private static final String JSON_CLEAN_REGEX = "\\\\\\.";
    
    
    /**
     * Parses a raw JSON string into a list of PropDefAllowedValue objects based on the paths
     * defined in the HttpPropInfo object for its corresponding PropDef object.
     * 
     * @param rawData A raw JSON string
     * @param info An HttpPropInfo object holding the PropDef and the base, value and label
     * paths. See separate method for details.
     */
    public static List<PropDefAllowedValue> parseJson(
            String rawData,
            HttpPropInfo info)
            throws Exception {
        
        // Pure delegation: the value path from the info object becomes the name path.
        return parseJson(
                rawData,
                info.getPropDef(),
                info.getBasePath(),
                info.getValuePath(),
                info.getLabelPath());
        
    }
    
    /**
     * Parses the JSON data into a list of PropDefAllowedValue objects.
     * 
     * @param rawData A raw JSON string
     * @param propDef The PropDef that will hold the parsed PropDefAllowedValues. See its
     * separate method for details.
     * @param basePath A '.'-delimited string of keys that lead to the array of JSON objects
     * in the passed raw data
     * @param name A '.'-delimited string of keys that lead to the name in the objects. Leave
     * empty if the array at basePath contains names and all labels will be the same.
     * @param label A '.'-delimited string of keys that lead to the label in the objects. Leave
     * empty to assign all labels to be the same as the names.
     * @return A list of allowed value objects built from the passed raw data using the passed
     * paths.
     */
    public static List<PropDefAllowedValue> parseJson(
            String rawData,
            PropDef propDef,
            String basePath,
            String name,
            String label)
            throws Exception {
        
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        
        // Holds the array whose elements become allowed values, either found under basePath or the
        // whole document.
        JSONArray base;
        
        if (!StringUtil.isEmpty(basePath)) {
        
            JSONObject json;
            
            // With a base path the top level must be a JSON object, so a top-level array fails
            // here and is reported like any other parse error.
            try {
                
                json =
                    new JSONObject(rawData);
                
            }
            catch (JSONException e) {
                
                // Long parser messages are cut to their first 500 characters plus "..." before
                // being rethrown. Shorter messages are rethrown unchanged.
                if (e.getMessage().length() > 500) {
                    
                    throw new JSONException(e.getMessage().substring(0, 500) + "...");
                    
                }
                else {
                    
                    throw e;
                    
                }
                
            }
        
            
            if (log.isDebugEnabled()) {
                
                log.debug("Getting base array with JSON path: " + basePath);
                
            }
            
            // For basePath "result.items" this returns
            // json.getJSONObject("result").getJSONArray("items").
            base = getBaseArray(
                    json,
                    splitJSONPath(basePath));
            
            if (log.isTraceEnabled()) {
                
                log.trace(base.toString());
                
            }
            
        }
        else {
            
            // With an empty or null basePath the raw text itself must be a JSON array, otherwise
            // the constructor throws.
            log.debug("No base path found. Using raw data as base JSON array.");
            
            base = new JSONArray(rawData);
            
        }
        
        if (log.isDebugEnabled()) {
            
            log.debug("Parsing JSON objects with JSON paths: " + name + ", " + label); 
            
        }
        
        // One allowed value per element, in array order. An empty array yields an empty list.
        for (int i = 0; i < base.length(); i++) {
            
            String propName = null;
            String propLabel = null;
            
            // With a name path each element must be a JSON object, and getJSONObject throws for a
            // plain string or number element.
            if (!StringUtil.isEmpty(name)) {
                
                JSONObject json = base.getJSONObject(i);
                
                try {
                    
                    // The path is split afresh for each element because getStringFromJSON empties
                    // the list it is given.
                    propName = getStringFromJSON(json, splitJSONPath(name));
                    
                } catch (JSONException e) {

                    // Only a failed name lookup is wrapped in this translatable message. A failed
                    // label lookup below propagates as the raw JSONException.
                    throw new TranslatableException(
                            "Unable to find property names using JSON path %s",
                            name);
                    
                }
                
                if (!StringUtil.isEmpty(label)) {
                    
                    propLabel = getStringFromJSON(json, splitJSONPath(label));
                    
                }
                else {
                    
                    propLabel = propName;
                    
                }
                
            }
            else {
                
                // Without a name path each element is itself the name, so ["dev","prod"] gives
                // names and labels "dev" and "prod".
                propName = base.getString(i);
                propLabel = propName;
                
            }
            
            if (log.isTraceEnabled()) {
                
                log.trace("Value, Label: " + propName + ", " + propLabel);
                
            }
            
            PropDefAllowedValue allowedValue =
                 new PropDefAllowedValue(
                         propDef,
                         propName,
                         propLabel);
            
            result.add(allowedValue);
            
        }
        
        return result;
        
    }
    
    /**
     * Splits on unescaped dots and then unescapes, so "a.b\.c.d" yields ["a", "b.c", "d"]. The
     * result is a new ArrayList rather than the fixed-size Arrays.asList view. The recursive
     * readers call remove(0) on it, which the view does not support.
     */
    private static List<String> splitJSONPath(String path) {

        String[] array = path.split(JSON_SPLIT_REGEX);
        
        for (int i = 0; i < array.length; i++) {
            
            array[i] = array[i].replaceAll(JSON_CLEAN_REGEX, ".");
            
        }
        
        return new ArrayList<String>(Arrays.asList(array));
        
    }
    

    /**
     * Descends one object per leading key and reads the final key as a string, so ["meta","id"]
     * reads json.getJSONObject("meta").getString("id"). The list is consumed, so callers must not
     * reuse it.
     */
    private static String getStringFromJSON(JSONObject json, List<String> pathParts) throws JSONException {

        String result;
        
        if (pathParts.size() > 1) {
            
            JSONObject child = json.getJSONObject(pathParts.remove(0));
            
            result = getStringFromJSON(child, pathParts);
            
        }
        else {
            
            result = json.getString(pathParts.remove(0));
            
        }
        
        return result;
    }
    
    /**
     * Same descent as getStringFromJSON, but the last key must name an array. Any missing key or
     * wrong type throws JSONException.
     */
    private static JSONArray getBaseArray(JSONObject json, List<String> pathParts) throws JSONException {

        JSONArray result;
        
        if (pathParts.size() > 1) {
            
            JSONObject child = json.getJSONObject(pathParts.remove(0));
            
            result = getBaseArray(child, pathParts);
            
        }
        else {
            
            result = json.getJSONArray(pathParts.remove(0));
            
        }
        
        return result;
        
    }


}
