/*
 * Turns graph activities (child activities joined by edges, plus layout offsets) into JSON and
 * back, and reshapes graph traces for display. traceToJSON builds three lookup maps from the trace
 * and its base JSON. It then sorts the trace's "offset_" properties into graph order, stamps each
 * child's JSON with its 1-based position in that order, sums child warning counts and drops finish
 * and note children. getJSON writes edges, offsets, start point and layout mode. Both fromJSON
 * variants build the children first, because edges and offsets find activities by name among those
 * children, and loading edges rejects a graph with a cycle.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityOffset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GraphActivityResource 
    extends AbstractActivityResource<GraphActivity> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /**
     * @return new instance
     */
    public static GraphActivityResource getInstance() {
        // Every call builds a new resource, so no instance state is shared between callers.
        return new GraphActivityResource();
    }
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // The base JSON supplies the "children" array that getId2Type and the loop below both
        // read, so the super call must come first.
        JSONObject json = super.traceToJSON(activityTrace);

        // The three maps link the identifiers: child trace id to type (taken from the JSON),
        // activity id string to trace id, and trace id to trace.
        Map<UUID, String> id2Type = getId2Type(activityTrace, json);
        Map<String, UUID> activity2Id = getActivityId2Id(activityTrace);
        Map<UUID, ActivityTrace> id2trace = getId2Trace(activityTrace);
        // The returned list is already sorted and excludes finish and note activities, so list
        // index j stands for graph position j + 1.
        List<GraphActivityOffset> allOffsets = buildListOfActivityPositions(activityTrace, id2Type,
            activity2Id);

        // Update the trace for each child so it has its correct index in the overall list
        // of activities (within the graph trace)
        int totalWarningCount = 0;
        JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(json, "children");
        JSONArray newChildrenJson = new JSONArray();
        // json isn't null in this case
        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                // Child JSON "id" holds the trace id, the same key that getId2Trace used.
                UUID childTraceId = UUIDUtil.fromString(childJson.getString("id"));
                ActivityTrace child = id2trace.get(childTraceId);
                // Update total warning count of trace children
                totalWarningCount += childJson.optInt("warningCount");
                if (child != null) {
                    String childActivityIdString = child.getPropertyValue("activityId");
                    if (childActivityIdString != null) {
                        // Linear scan over every offset; if several offsets carry the same
                        // activity id, the last match sets graphPosition.
                        for (int j = 0; j < allOffsets.size(); j++) {
                            UUID offsetActivityId = allOffsets.get(j).getActivityId();
                            UUID childActivityId = UUIDUtil.fromString(childActivityIdString);
                            if (offsetActivityId.equals(childActivityId)) {
                                // Positions are 1-based: a child whose activity sorts third (j =
                                // 2) gets graphPosition 3.
                                childJson.put("graphPosition", j + 1);
                            }
                        }
                    }
                }

                // A type missing from the map is null, and StringUtils.equals treats null as
                // unequal to both names, so such a child is kept.
                String type = id2Type.get(childTraceId);
                // Skip finish or note activities
                if (!StringUtils.equals(type, "finish")
                        && !StringUtils.equals(type, "note")) {
                    newChildrenJson.put(childJson);
                }
            }
        }

        // Replaces the original array, so callers never see finish or note children.
        json.put("children", newChildrenJson);
        // Overwrites any warningCount from the base JSON with the sum over all children, including
        // the filtered ones.
        json.put("warningCount", totalWarningCount);

        return json;
    }

    /**
     * Reads offsets from the trace's own properties rather than from a GraphActivity. The type
     * filter needs both maps: an activity id is mapped to a trace id, and that trace id is mapped
     * to a type.
     */
    private List<GraphActivityOffset> buildListOfActivityPositions(ActivityTrace activityTrace,
                                                                   Map<UUID, String> id2Type,
                                                                   Map<String, UUID> activity2Id) {
        List<GraphActivityOffset> allOffsets = new ArrayList<GraphActivityOffset>();
        for (String propertyName : activityTrace.getPropertyNames()) {
            // Check if property is the offset value (position of activity)
            // "offset_" is a prefix, not the value at the beginning of the properties
            if (propertyName.startsWith("offset_")) {
                // offsetProperty starts with the activity id, followed by ':'-separated fields
                String offsetProperty = activityTrace.getPropertyValue(propertyName);
                // split(":")[0] takes the text before the first ':', or the whole value if there
                // is none.
                String activityId = offsetProperty.split(":")[0];
                // If the activity id has no trace, the first lookup yields null, the second also
                // yields null, and the offset is kept.
                String type = id2Type.get(activity2Id.get(activityId));
                // Skip finish or note activities
                if (!StringUtils.equals(type, "finish")
                        && !StringUtils.equals(type, "note")) {
                    // The offset is built from the raw property string with no owning activity.
                    allOffsets.add(new GraphActivityOffset(null, offsetProperty));
                }
            }
        }
        // Sort the offsets into graph order
        Collections.sort(allOffsets, new GraphActivityOffset.GraphActivityOffsetComparator());
        return allOffsets;
    }
    
    /**
     * If two children share an id, the later one overwrites the earlier entry.
     */
    private Map<UUID, ActivityTrace> getId2Trace(ActivityTrace activityTrace) {
        Map<UUID, ActivityTrace> map = new HashMap<UUID, ActivityTrace>();
        List<ActivityTrace> children = activityTrace.getChildren();
        for (ActivityTrace t : children) {
            map.put(t.getId(), t);
        }
        return map;
    }
    
    /**
     * Types come from the serialized children, not the traces; Jettison getString throws
     * JSONException if a child lacks "id" or "type".
     */
    private Map<UUID, String> getId2Type(ActivityTrace activityTrace, JSONObject traceJson) 
            throws Exception {
        Map<UUID, String> map = new HashMap<UUID, String>();

        JSONArray childrenJson = JSONUtilities.getJsonArrayFromJsonObject(traceJson, "children");
        if (childrenJson != null) {
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                map.put(UUIDUtil.fromString(childJson.getString("id")),
                    childJson.getString("type"));
            }
        }

        return map;
    }

    /**
     * Keys are the raw "activityId" property strings. A child without that property is stored
     * under the null key, and duplicate keys keep the last trace.
     */
    private Map<String, UUID> getActivityId2Id(ActivityTrace activityTrace) {
        Map<String, UUID> map = new HashMap<String, UUID>();
        List<ActivityTrace> children = activityTrace.getChildren();
        for (ActivityTrace trace : children) {
            map.put(trace.getPropertyValue("activityId"), trace.getId());
        }
        return map;
    }
    
    /**
     * With export set, every name is trimmed and a null name becomes "", so exported references
     * match the names used on import.
     */
    protected JSONObject getJSON(GraphActivity target, boolean export) throws Exception {
        JSONObject result = new JSONObject();
        
        JSONArray edgeJsonArray = new JSONArray();
        for (GraphActivityEdge edge : target.getAllEdges(null)) {
            JSONObject edgeJsonObject = new JSONObject();
            
            Activity toActivity = edge.getToActivity();
            // A null endpoint leaves "to" (or "from") out of the edge JSON; setEdgesFromJSON reads
            // an absent key back as a null endpoint.
            if (toActivity != null) {
                String name = toActivity.getName();
                if (export) {
                    name = StringUtils.trimToEmpty(name);
                }
                edgeJsonObject.put("to", name);
            }
            
            Activity fromActivity = edge.getFromActivity();
            if (fromActivity != null) {
                String name = fromActivity.getName();
                if (export) {
                    name = StringUtils.trimToEmpty(name);
                }
                edgeJsonObject.put("from", name);
            }
            
            edgeJsonObject.put("type", edge.getType());
            edgeJsonObject.put("value", edge.getValue());
            
            edgeJsonArray.put(edgeJsonObject);
        }
        result.put("edges", edgeJsonArray);
        
        JSONArray offsetJsonArray = new JSONArray();
        for (GraphActivityOffset offset : target.getAllOffsets()) {
            JSONObject offsetJsonObject = new JSONObject();
            
            String name = offset.getActivity().getName();
            if (export) {
                name = StringUtils.trimToEmpty(name);
            }
            offsetJsonObject.put("name", name);
            offsetJsonObject.put("x", offset.getX());
            offsetJsonObject.put("y", offset.getY());
            offsetJsonObject.put("h", offset.getH());
            offsetJsonObject.put("w", offset.getW());
            
            offsetJsonArray.put(offsetJsonObject);
        }
        result.put("offsets", offsetJsonArray);

        
        // Start coordinates and layout mode are copied as-is and are read back by the two-argument
        // fromJSON.
        result.put("startX", target.getStartX());
        result.put("startY", target.getStartY());

        result.put("layoutMode", target.getLayoutMode());
        
        return result;
    }
    
    @Override
    protected JSONObject getBasicJSON(GraphActivity target) throws Exception {
        // Non-export form: names are kept untrimmed.
        return getJSON(target, false);
    }
    
    @Override
    protected JSONObject getExportJSON(GraphActivity target) throws Exception {
        // Export form: names are trimmed, with null becoming "".
        return getJSON(target, true);
    }
    
    @Override
    protected String getSimpleType() {
        return "graph";
    }
    
    @Override
    protected GraphActivity fromJSON(JSONObject activityJsonObject, 
            ActivityGraph existingActivityGraph) throws Exception {
        
        // Children must exist before edges and offsets, because both resolve names through
        // getChildByName on this result.
        GraphActivity result = new GraphActivity();
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        setEdgesFromJSON(activityJsonObject, result);
        setOffsetsFromJSON(activityJsonObject, result);
        
        // Start coordinates are passed on exactly as read, with no defaulting in this method.
        Double startX = JSONUtilities.getDoubleFromJsonObject(
            activityJsonObject, "startX");
        Double startY = JSONUtilities.getDoubleFromJsonObject(
            activityJsonObject, "startY");
        result.setStartX(startX);
        result.setStartY(startY);
        
        String layoutMode = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "layoutMode");
        result.setLayoutMode(layoutMode);
        
        return result;
    }
    
    /**
     * Each edge's "from" and "to" names become child ids, and Check.nonNull fails on a name that
     * no child has. Missing keys leave the endpoint, type or value null. The cycle check runs only
     * when an "edges" array is present.
     */
    private void setEdgesFromJSON(JSONObject activityJsonObject, GraphActivity activity) 
                                                                                 throws JSONException {
        JSONArray edgesJson = 
            JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "edges");
        if (edgesJson != null) {
            for (int i = 0; i < edgesJson.length(); i++) {
                JSONObject edgeJson = edgesJson.getJSONObject(i);
                
                UUID from = null;
                if (edgeJson.has("from")) {
                    String fromName = 
                        JSONUtilities.getStringFromJsonObject(edgeJson, "from");
                    Activity fromActivity = getChildByName(activity, fromName);
                    Check.nonNull(fromActivity, "activity by name: " + fromName);
                    from = fromActivity.getId();
                }
                
                UUID to = null;
                if (edgeJson.has("to")) {
                    String toName = 
                        JSONUtilities.getStringFromJsonObject(edgeJson, "to");
                    Activity toActivity = getChildByName(activity, toName);
                    Check.nonNull(toActivity, "activity by name: " + toName);
                    to = toActivity.getId();
                }
                
                GraphActivityEdge.EdgeType type = null;
                if (edgeJson.has("type")) {
                    type = JSONUtilities.getEnumFromJsonObject(
                        edgeJson, GraphActivityEdge.EdgeType.class, "type");
                }
                
                String value = null;
                if (edgeJson.has("value")) {
                    value = JSONUtilities.getStringFromJsonObject(edgeJson, "value");
                }
                
                GraphActivityEdge newEdge = new GraphActivityEdge(activity, from, to, type, value);
                activity.addEdge(newEdge);
            }
            // validate that the edges do not create a cycle
            if (activity.hasCycle()) {
                // The check runs once, after all edges are added, so a cycle formed by any
                // combination of edges is caught before the activity is returned.
                throw new TranslatableException("Error: Graph contains a cycle");
            }
        }       
    }
    
    /**
     * Every offset needs a "name" that matches a child, or Check.nonNull fails. x, y, h and w pass
     * to the constructor in that order, height before width.
     */
    private void setOffsetsFromJSON(JSONObject activityJsonObject,
            GraphActivity activity) throws JSONException {

        JSONArray offsetsJson = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject,
            "offsets");
        if (offsetsJson != null) {
            for (int i = 0; i < offsetsJson.length(); i++) {
                JSONObject offsetJson = offsetsJson.getJSONObject(i);
                
                String offsetActivityName = 
                    JSONUtilities.getStringFromJsonObject(offsetJson, "name");
                Activity offsetActivity = getChildByName(activity, offsetActivityName);
                Check.nonNull(offsetActivity, "activity by name: " + offsetActivityName);
                UUID offsetActivityId = offsetActivity.getId();
                
                Double xOffset = JSONUtilities.getDoubleFromJsonObject(offsetJson, "x");
                Double yOffset = JSONUtilities.getDoubleFromJsonObject(offsetJson, "y");
                Double height = JSONUtilities.getDoubleFromJsonObject(offsetJson, "h");
                Double width = JSONUtilities.getDoubleFromJsonObject(offsetJson, "w");
                
                GraphActivityOffset newOffset = new GraphActivityOffset(activity, offsetActivityId,
                    xOffset, yOffset, height, width);
                activity.addOffset(newOffset);
            }
        }
    }
    
    /**
     * Import variant: children come from importChildrenFromJSON without an existing graph. startX
     * and startY are not read here, and layout mode is set only when present.
     */
    @Override
    protected GraphActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        GraphActivity result = new GraphActivity();
        importChildrenFromJSON(result, activityJsonObject);
        setEdgesFromJSON(activityJsonObject, result);
        
        String layoutMode = JSONUtilities.getStringFromJsonObject(
            activityJsonObject, "layoutMode");
        if (layoutMode != null) {
            result.setLayoutMode(layoutMode);
        }
        // Offsets are read after children, so their names can be resolved.
        setOffsetsFromJSON(activityJsonObject, result);

        return result;
    }
}
