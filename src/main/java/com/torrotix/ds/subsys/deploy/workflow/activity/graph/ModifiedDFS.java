/*
 * Detects whether the directed graph formed by a list of edges contains a cycle. The constructor
 * builds an adjacency map keyed by each edge's from id, and adds each target id as a node so every
 * endpoint can be looked up. containsCycle then runs a depth-first visit from each unvisited node.
 * The marks it leaves persist, so a fresh instance is needed for each check.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ModifiedDFS {
    
    private class GraphNode {
        UUID id;
        List<UUID> children;
        /**
         * VISITED means the node is on the current search path; NOT_PART_OF_A_CYCLE means all of
         * its descendants were finished without finding a cycle.
         */
        Color mark;
        
        GraphNode(UUID id){
            this.id = id;
            children = new ArrayList<UUID>();
            mark = Color.UNVISITED;
        }
    }
    
    
    public enum Color {
        UNVISITED,
        VISITED,
        NOT_PART_OF_A_CYCLE
    }
    
    private Map<UUID, GraphNode> graph;
    
    public ModifiedDFS(List<GraphActivityEdge> edges){
        graph = new HashMap<UUID, GraphNode>();
        
        // A duplicate edge adds the same child twice, which only repeats a check. A null from or
        // to id becomes a key of its own.
        for (GraphActivityEdge edge : edges) {
            if(graph.containsKey(edge.getFrom())){
                GraphNode node = graph.get(edge.getFrom());
                node.children.add(edge.getTo());
            } else {
                GraphNode node = new GraphNode(edge.getFrom());
                node.children.add(edge.getTo());
                graph.put(edge.getFrom(), node);
            }
            
            if(!graph.containsKey(edge.getTo())){
                GraphNode node = new GraphNode(edge.getTo());
                graph.put(edge.getTo(), node);
            }
        }
    }
    
    public boolean containsCycle() {
        Set<UUID> vertexes = graph.keySet();
        for(UUID id : vertexes){
            GraphNode node = graph.get(id);
            if(node.mark == Color.UNVISITED){
                if (visit(id)){
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean visit(UUID id){
        GraphNode node = graph.get(id);
        node.mark = Color.VISITED;
        for(UUID childID : node.children){
            GraphNode child = graph.get(childID);
            // Reaching a node still on the current path closes a loop. For edges A->B and B->A,
            // visiting A marks it, and the visit to B then finds A still VISITED and returns true.
            if(child.mark == Color.VISITED){
                return true;
            }
            else if(
                    child.mark == Color.UNVISITED &&
                    visit(child.id)){
                return true;
            }
        }
        
        // Only a node whose children have all finished gets this mark, so later searches skip it
        // without rechecking.
        node.mark = Color.NOT_PART_OF_A_CYCLE;
        return false;
    }
}
