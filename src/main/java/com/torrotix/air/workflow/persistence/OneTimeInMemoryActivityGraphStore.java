/*
 * Stores activity graphs in a concurrent map keyed by the string form of the root activity's UUID.
 * restoreActivityGraph removes the entry as it reads it, so each persisted graph can be restored
 * once, and a second restore with the same id returns null.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OneTimeInMemoryActivityGraphStore extends ActivityGraphStore {
    
    private Map<String, ActivityGraph> id2graph = new ConcurrentHashMap<String, ActivityGraph>();

    @Override
    public ActivityGraph restoreActivityGraph(String graphId) {
        return id2graph.remove(graphId);
    }
    
    @Override
    public String persistActivityGraph(ActivityGraph graph) {
        String id = getStorageIdForGraph(graph);
        id2graph.put(id, graph);
        return id;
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
