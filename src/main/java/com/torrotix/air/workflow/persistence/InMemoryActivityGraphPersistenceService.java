/*
 * Keeps activity graphs in a concurrent map keyed by the string form of the root activity's UUID.
 * Persisting returns that id, and restoring with it returns the same graph object until
 * deleteActivityGraph removes the entry.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * In-memory persistence service for activity graphs. The graphs are 
 * hosted for the duration of the jvm's lifetime and the caller must 
 * prune the graphs that persist in the jvm as desired.
 */
public class InMemoryActivityGraphPersistenceService extends ActivityGraphStore {
    
    private Map<String, ActivityGraph> id2graph = new ConcurrentHashMap<String, ActivityGraph>();

    @Override
    public ActivityGraph restoreActivityGraph(String graphId) {
        // Returns null for an unknown id. The graph stays in the map after a restore, so it can be
        // restored any number of times.
        return id2graph.get(graphId);
    }
    
    @Override
    public String persistActivityGraph(ActivityGraph graph) {
        // Two graphs whose root activities share an id land on the same key, so the later persist
        // replaces the earlier graph.
        String id = getStorageIdForGraph(graph);
        id2graph.put(id, graph);
        return id;
    }

    void deleteActivityGraph(String graphId) {
        id2graph.remove(graphId);
    }

    String getStorageIdForGraph(ActivityGraph graph) {
        Activity rootActivity = graph.getRootActivity();
        UUID id = rootActivity.getId();
        return id.toString();
    }

    public Activity getRootActivity(ActivityGraph graph) {
        return graph.getRootActivity();
    }
}
