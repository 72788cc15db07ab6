/*
 * Flattens a tree of property sheet definitions into one JSON array of visible property
 * definitions. A node's own definitions come first, skipping hidden ones and names the node
 * ignores, followed by each child's flattened array with names prefixed by the child name.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class PropSheetDefTreeResource {

    private static PropSheetDefTreeResource instance = new PropSheetDefTreeResource();

    public static PropSheetDefTreeResource getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public JSONArray getFlatPropDefArray(PropSheetDefTree propSheetDefTree) throws Exception {
        JSONArray result = new JSONArray();

        PropSheetDef propSheetDef = propSheetDefTree.getPropSheetDef();
        List<PropSheetDefTree> children = propSheetDefTree.getChildPropSheetDefTreeList();

        // A node without a sheet adds no definitions of its own but its children are still walked.
        if (propSheetDef != null) {
            List<PropDef> propDefList = propSheetDef.getPropDefList();

            for (PropDef propDef : propDefList) {

                if (!propSheetDefTree.isIgnoring(propDef.getName())
                        && !propDef.isHidden()) {

                    JSONObject propertyJsonObject = PropDefResource.getInstance().toJSON(propDef);

                    result.put(propertyJsonObject);
                }
            }
        }

        // for each child, now call ourselves recursively
        for (PropSheetDefTree child : children) {
            JSONArray childJsonArray = getFlatPropDefArray(child);

            // munge the child names
            String childName = child.getName();

            // The prefix is added at each level on the way up, so property "p" in grandchild "c2"
            // under child "c1" ends as "c1/c2/p", and namePrefix is overwritten to "c1".
            for (int i = 0; i < childJsonArray.length(); i++) {
                JSONObject childProperty = childJsonArray.getJSONObject(i);
                String propertyName = JSONUtilities.getStringFromJsonObject(
                    childProperty, "name");
                childProperty.put("name", childName + "/" + propertyName);
                childProperty.put("namePrefix", childName);
                result.put(childProperty);
            }
        }

        return result;
    }
}
