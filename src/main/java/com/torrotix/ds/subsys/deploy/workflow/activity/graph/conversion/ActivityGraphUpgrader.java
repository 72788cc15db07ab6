/*
 * Converts a tree of nested sequence and parallel activities into one flat graph activity with
 * explicit edges. upgrade creates a GraphActivity that already holds a Finish activity, walks the
 * old root depth-first, then makes the graph the new root and lets GraphActivityEdgeCreator finish
 * it. Plain SequenceActivity and ParallelActivity nodes are dropped. Every other activity becomes
 * a graph child linked from the activity before it, and activities with nothing after them are
 * linked to Finish. The walk depends on the previousActivity field, so the methods must run in the
 * order upgrade drives them.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityEdge.EdgeType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActivityGraphUpgrader {
    /**
     * Last activity whose subtree the walk has finished. When an edge's parent is a dropped
     * container, the edges start from the end leaves of this activity instead.
     */
    Activity previousActivity = null;

    public void upgrade(ActivityGraph activityGraph) {
        Activity rootActivity = activityGraph.getRootActivity();

        GraphActivity graphActivity = new GraphActivity();
        FinishActivity finishActivity = new FinishActivity("Finish");
        graphActivity.addChild(finishActivity);

        if(rootActivity != null) {
            // A null root still yields a graph that holds only the Finish activity.
            addActivityToGraph(graphActivity, null, rootActivity, null, finishActivity);
        }

        activityGraph.setRootActivity(graphActivity);
        GraphActivityEdgeCreator edgeCreator = new GraphActivityEdgeCreator();

        // Runs after the new root is set, so the edge creator sees the completed graph.
        edgeCreator.createEdges(graphActivity);
    }

    protected void addActivityToGraph(GraphActivity graphActivity, Activity parent, Activity activity,
            Activity nextActivity, FinishActivity finishActivity) {

        // Containers are not added as nodes; their children are linked in their place.
        if (!isActivityToRemove(activity)) {
            graphActivity.addChild(activity);
            addGraphEdge(graphActivity, parent, activity);
        }

        addActivityChildrenToGraph(graphActivity, activity, parent, nextActivity, finishActivity);

        // Set after the children are handled, so when a container returns this points at the
        // container itself, which getLastActivitiesForActivity expands into its last leaves. An
        // empty container has no leaves and leaves it unchanged.
        if (!getLastActivitiesForActivity(activity).isEmpty()) {
            previousActivity = activity;
        }
    }

    protected void addActivityChildrenToGraph(GraphActivity graphActivity, Activity activity, Activity parent,
            Activity nextActivity, FinishActivity finishActivity) {
        if (isSequenceActivity(activity)) {
            addSequentialChildren(graphActivity, activity, parent, nextActivity, finishActivity);
        }
        else if (isParallelActivity(activity)) {
            addParallelChildren(graphActivity, activity, parent, nextActivity, finishActivity);
        }
        else if (nextActivity == null && graphActivity.getEdgesFromChild(activity, null).isEmpty()) {
            addGraphEdge(graphActivity, activity, finishActivity);
        }
    }

    protected void addParallelChildren(GraphActivity graphActivity, Activity parent, Activity grandparent, Activity nextActivity,
            FinishActivity finishActivity) {
        List<Activity> children = parent.getChildren();
        Activity previousBeforeBranches = previousActivity;

        for (Activity child : children) {
            previousActivity = previousBeforeBranches;
            // Every branch gets the same parent and the same follower, so all branches start from
            // one point and lead to the same next step.
            addActivityToGraph(graphActivity, grandparent, child, nextActivity, finishActivity);
        }
    }

    protected void addSequentialChildren(GraphActivity graphActivity, Activity parent, Activity grandparent, Activity nextActivity,
            FinishActivity finishActivity) {
        List<Activity> children = parent.getChildren();
        // For a root sequence [A, B], A gets parent null and follower B, giving an ALWAYS edge
        // from null to A. B gets parent A and follower null, giving A to B and then B to Finish.
        for (int i = 0; i < children.size(); ++i) {
            if (i == 0) {
                // a single child is also the last one
                Activity next = i + 1 < children.size() ? children.get(i + 1) : nextActivity;
                addActivityToGraph(graphActivity, grandparent, children.get(i), next, finishActivity);
            }
            else if (i == children.size() - 1) {
                addActivityToGraph(graphActivity, children.get(i - 1), children.get(i), nextActivity, finishActivity);
            }
            else {
                addActivityToGraph(graphActivity, children.get(i - 1), children.get(i), children.get(i + 1), finishActivity);
            }
        }
    }

    protected boolean isActivityToRemove(Activity activity) {
        return isSequenceActivity(activity) || isParallelActivity(activity);
    }

    protected boolean isSequenceActivity(Activity activity) {
        // The match is on the exact class, so subclasses of the container types are kept as
        // ordinary nodes.
        return SequenceActivity.class.equals(activity.getClass());
    }

    protected boolean isParallelActivity(Activity activity) {
        return ParallelActivity.class.equals(activity.getClass());
    }

    protected void addGraphEdge(GraphActivity graphActivity, Activity parent, Activity child) {
        // Only empty containers came before the child, so it is linked from the start.
        if (parent != null && isActivityToRemove(parent) && getEdgeParentsForRemovedActivity(parent).isEmpty()) {
            parent = null;
        }
        UUID parentActivityId = parent == null ? null : parent.getId();
        UUID childActivityId = child == null ? null : child.getId();

        // SUCCESS when both ends have ids; a null parent, as for the first activity, gives an
        // ALWAYS edge.
        EdgeType edgeType = parentActivityId != null && childActivityId != null ? EdgeType.SUCCESS : EdgeType.ALWAYS;

        if (parent != null && isActivityToRemove(parent)) {
            // Example: in sequence [parallel [A, B], C], C's parent is the parallel.
            // previousActivity is then that parallel, so its leaves give edges A to C and B to C.
            for (Activity parentActivity : getEdgeParentsForRemovedActivity(parent)) {
                graphActivity.addEdge(new GraphActivityEdge(graphActivity, parentActivity.getId(), childActivityId, edgeType, ""));
            }
        }
        else if (parent != null) {
            graphActivity.addEdge(new GraphActivityEdge(graphActivity, parentActivityId, childActivityId, edgeType, ""));
        }
        else {
            graphActivity.addEdge(new GraphActivityEdge(graphActivity, parentActivityId, childActivityId, edgeType, ""));
        }

    }

    /**
     * A parallel contributes the end leaves of every child, a sequence only those of its last
     * child, and any other activity itself. A null activity gives an empty list.
     */
    protected List<Activity> getLastActivitiesForActivity(Activity activity) {
        List<Activity> activities = new ArrayList<Activity>();
        if (activity != null) {
            if (isParallelActivity(activity)) {
                List<Activity> children = activity.getChildren();
                for (Activity child : children) {
                    activities.addAll(getLastActivitiesForActivity(child));
                }
            }
            else if (isSequenceActivity(activity)) {
                List<Activity> children = activity.getChildren();
                if (!children.isEmpty()) {
                    Activity child = children.get(children.size() - 1);
                    activities.addAll(getLastActivitiesForActivity(child));
                }
            }
            else {
                activities.add(activity);
            }
        }
        return activities;
    }

    protected List<Activity> getEdgeParentsForRemovedActivity(Activity activity) {
        return getLastActivitiesForActivity(previousActivity);
    }

}
