/*
 * Defines how activity graphs are stored under a string id. persistActivityGraph returns the id,
 * restoreActivityGraph later takes that id, and getRootActivity reads a graph's root activity. The
 * two Session-taking variants throw UnsupportedOperationException here, so callers may use them
 * only with a subclass that overrides them.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;

import org.hibernate.Session;

abstract public class ActivityGraphStore {

    
    /** Subclasses implement to store the graph in a persistent location to be looked up 
     *  with getRootActivity.
     */
    abstract public String persistActivityGraph(ActivityGraph graph);


    /** Subclasses implement to return an activity graph from a persistent location.
     */
    abstract public ActivityGraph restoreActivityGraph(String graphId);


    /** Subclasses implement to return the root activity for some graph that may exist 
     *  in the persistent location. 
     */
    abstract public Activity getRootActivity(ActivityGraph graph);
    

    /** Session-aware operations; unsupported unless a subclass overrides them */
    public ActivityGraph restoreActivityGraphWithSession(Session session, String graphId) {
        throw new UnsupportedOperationException();
    }
    
    
    public String persistActivityGraphWithSession(Session session, ActivityGraph graph) {
        throw new UnsupportedOperationException();
    }
}
