/*
 * Compares two resource-tree JSON exports. Each input must be empty, all whitespace, or start with
 * '{' or '[' after any leading whitespace; anything else is rejected. Each input is wrapped into
 * an array if needed, parsed, turned into a path-keyed resource map by ResourceAPIHelper, and
 * filled in with placeholder ancestors. The two maps are then compared by
 * ResourceAPIHelper.compareResources, and the result is returned under "data" with "type"
 * "resource".
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.subsys.resource.domain.ResourceBase;
import com.torrotix.ds.subsys.resource.domain.TransientResource;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Generates a diff of resource trees.
 */
public class ResourceTreeDiffGenerator implements DiffGenerator {

    private byte[] to;
    private byte[] from;

    /**
     * bytes1 is stored as from and bytes2 as to; to is parsed first and becomes map1, the left
     * side of the comparison.
     */
    public ResourceTreeDiffGenerator(byte[] bytes1, byte[] bytes2) {
        this.from = bytes1;
        this.to = bytes2;
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject generateDiff() throws DiffGenerationException {
        // Null here means the input is empty or all whitespace; such input passes the checks and
        // later parses as an empty array.
        Character fromFirstVisibleCharacter = getFirstNonWhiteSpaceCharacterFromBytes(from);
        Character toFirstVisibleCharacter = getFirstNonWhiteSpaceCharacterFromBytes(to);

        // check if from is a resource tree file
        if (fromFirstVisibleCharacter != null &&
                !(fromFirstVisibleCharacter == '{' || fromFirstVisibleCharacter == '[')) {
            // The message is translated before the exception is thrown; this check runs outside
            // the try block, so its exception is not wrapped again.
            throw new DiffGenerationException(
                    TranslateUtil.getInstance().getValue("One of the files being diffed is not JSON"));
        }

        // gotta check if to is a resource tree file
        if (toFirstVisibleCharacter != null &&
                !(toFirstVisibleCharacter == '{' || toFirstVisibleCharacter == '[')) {
            throw new DiffGenerationException(
                    TranslateUtil.getInstance().getValue("One of the files being diffed is not JSON"));
        }

        // at this point, we should have 2 actual JSON blobs
        try {
            JSONArray result = new JSONArray();
            String jsonArrayString1 = null;
            String jsonArrayString2 = null;

            // we have to define the from and to so that they are on the left and right respectively
            jsonArrayString1 = getPossibleResTreeJsonFile(to, toFirstVisibleCharacter);
            jsonArrayString2 = getPossibleResTreeJsonFile(from, fromFirstVisibleCharacter);

            JSONArray array1 = new JSONArray(jsonArrayString1);
            JSONArray array2 = new JSONArray(jsonArrayString2);

            //extract the tree into a map of resources living at nodes
            ResourceAPIHelper res = ResourceAPIHelper.getInstance();
            // Copying into a TreeMap keeps the resources sorted by path.
            Map<String, ResourceBase<?>> map1 = new TreeMap<String, ResourceBase<?>>(res.extractResourceMapFromJson(array1, false));
            Map<String, ResourceBase<?>> map2 = new TreeMap<String, ResourceBase<?>>(res.extractResourceMapFromJson(array2, false));

            // we need to get all intermediate nodes that may have been removed
            // by removing children of a resource (aka removing resources, instead of sub properties)
            createFakeAncestors(map1);
            createFakeAncestors(map2);

            // compare that created resource map against one another
            result = res.compareResources(map1, map2);
            JSONObject returnObj = new JSONObject();
            returnObj.put("data", result);
            returnObj.put("type", "resource");
            return returnObj;
        }
        // there are a bunch of different possible exceptions when generating, so we will catch
        // all of them and wrap it with our exception, so that it is easier to handle later on
        catch (Exception e) {
            // Parsing, extraction and comparison failures are all rethrown as
            // DiffGenerationException with the cause attached.
            throw new DiffGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Formats the string passed in to be a resource tree
     * @param bytes the string coming in
     * @param firstChar the first character in bytes
     */
    private String getPossibleResTreeJsonFile(byte[] bytes, Character firstChar) {
        String jsonArrayString = "";
        StringBuilder builder = new StringBuilder();
        boolean appendBracketsToFile = false;

        // determine if the text is a resource tree or not
        if (firstChar == null || firstChar != '[') {
            appendBracketsToFile = true;
        }

        // do appending/mutating to the resource tree
        if (appendBracketsToFile) {
            builder.append("[");
        }

        // The bytes are decoded as UTF-8.
        builder.append(new String(bytes, StandardCharsets.UTF_8));

        if (appendBracketsToFile) {
            builder.append("]");
        }
        jsonArrayString = builder.toString();
        return jsonArrayString;
    }

    /**
     * Given a resource tree map, add the ancestors of all paths.  This should add any paths for nodes who no longer
     * have children (but aren't removed) and all nodes who lost ancestors (but still have children)
     * Note: this does NOT add a path for "/".
     * @param map the map which to create nodes for, add everything created to this map.
     */
    private void createFakeAncestors(Map<String, ResourceBase<?>> map) {
        Map<String, ResourceBase<?>> toCreate = new HashMap<String, ResourceBase<?>>();
        // get all paths, and chop off the last piece of each
        // when the path has no "/" left, stop
        for (Map.Entry<String, ResourceBase<?>> ent : map.entrySet()) {
            String path = ent.getKey();
            // Each path is cut back one '/' segment at a time. Example: "/a/b/c" visits "/a/b",
            // then "/a", then the part before the first '/', and stops when no '/' is left.
            int ind = path.lastIndexOf("/");
            while (ind >= 0) {
                String parentPath = path.substring(0, ind);
                // New entries go into toCreate rather than map, because putting into the TreeMap
                // while iterating its entrySet would throw ConcurrentModificationException.
                // Checking both maps also means each missing ancestor is created only once.
                if (!map.containsKey(parentPath) && !toCreate.containsKey(parentPath)) {
                    // If this resource doesn't exist in the map, then this actual ancestor was removed
                    // create it for the purposes of diffing
                    String name = parentPath.substring(parentPath.lastIndexOf("/") + 1);
                    // The placeholder is named after the last segment of its path.
                    TransientResource parent = new TransientResource(name, parentPath);
                    toCreate.put(parentPath, parent);
                }
                path = parentPath;
                ind = path.lastIndexOf("/");
            }
        }
        map.putAll(toCreate);
    }

    /**
     * Reads single bytes, so a multi-byte UTF-8 first character is seen as its first byte only;
     * returns null when only whitespace or nothing is present.
     */
    private Character getFirstNonWhiteSpaceCharacterFromBytes(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        int characterInt = in.read();

        while (characterInt != -1 && Character.isWhitespace(characterInt)) {
            characterInt = in.read();
        }

        // at end, none found
        if (characterInt == -1) {
            return null;
        } else {
            //otherwise yay we got it
            return (char) characterInt;
        }
    }
}
