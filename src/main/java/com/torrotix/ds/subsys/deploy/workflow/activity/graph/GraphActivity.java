/*
 * Runs its child activities as a directed graph whose edges are stored as "edge_"-prefixed
 * properties, with a null from-id standing for the start. execute labels each child's context,
 * marks edges leaving unreachable children NOT_NEEDED, then launches children fed directly by
 * start. Each childClosed re-evaluates the edges leaving the closed child and starts newly ready
 * children; when nothing is left running, it settles the graph's status from whether a
 * FinishActivity succeeded. Edges, offsets and the start-reachability set are transient caches
 * built lazily from properties, and the edge list is also shared through the execution context's
 * runtime data.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.subsys.deploy.workflow.activity.AgentResolvingActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceAgentResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * An activity with edges that execute any activities with connecting edges.
 */
public class GraphActivity
        extends Activity implements AgentResolvingActivity {

    private static final Logger log = Logger.getLogger(GraphActivity.class);
    private static final long serialVersionUID = 0L;
    /**
     * Runtime-data key under which the edge list is shared with the execution context, so later
     * lookups with that context reuse the same edge objects and their statuses.
     */
    private static final String EDGES_RUNTIME_DATA_NAME = "edges";
    private static final String START_X = "startX";
    private static final String START_Y = "startY";
    private static final String LAYOUT_MODE = "layout_mode";
    
    /**
     * Built from "edge_" properties on first use; being transient, it is null again after
     * deserialization and is rebuilt on the next access.
     */
    private transient ArrayList<GraphActivityEdge> edges;
    /**
     * Built from "offset_" properties on first use, like edges.
     */
    private transient ArrayList<GraphActivityOffset> offsets;
    /**
     * Set by the resolver constructor or filled lazily by getResolver.
     */
    private transient GraphActivityPropertyResolver resolver;
    /**
     * Children reachable from start along edges; built once on first isConnectedToStart and not
     * rebuilt when edges change afterwards.
     */
    private transient Set<Activity> allActivitiesConnectedToStart;
    
    /**
     * Constructor.
     *
     * @param id       The UUID for this activity.
     */
    public GraphActivity(UUID id) {
        super(id);
    }
    /**
     * Passes a random UUID string to the superclass's String constructor, the same constructor the
     * name-taking subclasses use.
     */
    public GraphActivity() {

        super(UUID.randomUUID().toString());
    }

    public GraphActivity(GraphActivityPropertyResolver graphActivityPropertyResolver){
        super(UUID.randomUUID().toString());
        resolver = graphActivityPropertyResolver;
    }

    /**
     * Returns null when unset; Double.valueOf throws NumberFormatException if the stored text is
     * not a number. Example: after setStartX(12.5) the property holds "12.5" and this returns
     * 12.5.
     */
    public Double getStartX() {
        Double result = null;

        String startXString = getProperty(START_X);
        if (startXString != null) {
            result = Double.valueOf(startXString);
        }

        return result;
    }

    /**
     * Stores the value's toString form; null is passed to setProperty to clear the coordinate.
     */
    public void setStartX(Double startX) {
        if (startX != null) {
            setProperty(START_X, startX.toString());
        }
        else {
            setProperty(START_X, null);
        }
    }

    /**
     * Same parsing and null rule as getStartX.
     */
    public Double getStartY() {
        Double result = null;

        String startYString = getProperty(START_Y);
        if (startYString != null) {
            result = Double.valueOf(startYString);
        }

        return result;
    }

    public void setStartY(Double startY) {
        if (startY != null) {
            setProperty(START_Y, startY.toString());
        }
        else {
            setProperty(START_Y, null);
        }
    }

    /**
     * A missing property reads as "unknown" rather than null.
     */
    public String getLayoutMode() {
        String layout_mode = getProperty(LAYOUT_MODE);
        return layout_mode == null ? "unknown" : layout_mode;
    }

    public void setLayoutMode(String layout_mode) {
        if (layout_mode != null) {
            setProperty(LAYOUT_MODE, layout_mode);
        }
        else {
            setProperty(LAYOUT_MODE, null);
        }
    }
    
    /**
     * Returns the cached list itself, so changes a caller makes to it alter the cache but not the
     * stored properties.
     */
    public List<GraphActivityOffset> getAllOffsets() {
        initOffsets();
        return this.offsets;
    }
    
    /**
     * Each offset is stored under a fresh "offset_<random uuid>" key, so equal offsets are never
     * merged. initOffsets must run before setProperty: if the cache were loaded afterwards, it
     * would already contain this offset and the add below would count it twice.
     */
    public void addOffset(GraphActivityOffset offset) {
        initOffsets();
        UUID offsetUUID = UUID.randomUUID();
        String offsetString = offset.toString();
        this.setProperty("offset_" + offsetUUID.toString(), offsetString);
        offsets.add(offset);
    }
    
    /**
     * A no-op once the cache exists; the list order follows getPropertyNames.
     */
    private void initOffsets() {
        if (offsets == null) {
            offsets = new ArrayList<>();
           
            for (String propertyName : this.getPropertyNames()) {
                if (propertyName.startsWith("offset_")) {
                    String offsetString = this.getProperty(propertyName);
                    GraphActivityOffset newOffset = new GraphActivityOffset(this, offsetString);
                    offsets.add(newOffset);
                }
            }
        }
    }
    
    /**
     * Rejects an edge whose from and to ids both match an existing edge; Objects.equals makes two
     * start edges (null from) to the same child count as duplicates, and the edge type is not
     * compared. A new edge is stored under "edge_<random uuid>" and appended to the cache.
     */
    public void addEdge(GraphActivityEdge edge) {
        initEdges();
        boolean hasSameEdge = false;
        for (GraphActivityEdge edgeCheck : getAllEdges(null)) {
            if (Objects.equals(edgeCheck.getFrom(), edge.getFrom()) && Objects.equals(edgeCheck.getTo(), edge.getTo())) {
                hasSameEdge = true;
                break;
            }
        }
        if (hasSameEdge == false) {
            UUID edgeUUID = UUID.randomUUID();
            String edgeString = edge.toString();
            this.setProperty("edge_" + edgeUUID.toString(), edgeString);
            
            edges.add(edge);
        }
    }
    
    /**
     * Resolution order: the cached list, then the list in the context's runtime data, then a fresh
     * parse of properties. The result is published back to the context, and every edge is pointed
     * at this graph. Once the cache is set, later calls neither read from nor write to any
     * context, and a null context skips the runtime data entirely.
     */
    public List<GraphActivityEdge> getAllEdges(ExecutionContext context) {
        if (edges == null) {
            if (context != null) {
                this.edges = (ArrayList<GraphActivityEdge>) context.getRuntimeDataEntry(EDGES_RUNTIME_DATA_NAME, false);
            }
            if (edges == null) {
                this.initEdges();
            }
            if (context != null) {
                context.setRuntimeDataEntry(EDGES_RUNTIME_DATA_NAME, edges);
            }
            for (GraphActivityEdge edge : edges) {
                edge.setGraphActivity(this);
            }
        }
        return this.edges;
    }

    /**
     * Compares exact classes with getClass, so a subclass of an allowed class does not match; an
     * empty child list gives true.
     */
    public boolean graphOnlyContains(Set<Class<? extends Activity>> allowedActivities) {
        for (Activity activity : getChildren()) {
            if (!instanceOfAnyActivity(activity, allowedActivities)) {
                return false;
            }
        }
        return true;
    }

    private boolean instanceOfAnyActivity(Activity activity, Set<Class<? extends Activity>> allowedActivities) {
        if (!allowedActivities.contains(activity.getClass())) {
            return false;
        }
        return true;
    }

    /**
     * True when there is no FinishActivity descendant at all, or when at least one is unreachable
     * from start or has an edge straight from start.
     */
    public boolean someFinishPathsAreTrivial() {
        List<FinishActivity> finishDescendants = getDescendantsWithClass(FinishActivity.class);
        if (finishDescendants.isEmpty()) {
            return true;
        }

        return !finishDescendants.stream()
                .allMatch(activity -> isConnectedToStart(activity) && isNotDirectEdgeStartToFinish(activity));
    }

    /** Returns true if every finish activity is reachable from the start, not directly,
     * and only through activities of the given classes.
     */
    public boolean allFinishPathsGoThrough(Set<Class<? extends Activity>> mustHaveActivities) {
        // for each finish, if any
        for (FinishActivity activity : getDescendantsWithClass(FinishActivity.class)) {
            // With no FinishActivity descendants the loop never runs and the method returns true.
            if (isConnectedToStart(activity) && isNotDirectEdgeStartToFinish(activity)) {
                if (!passesThrough(activity, mustHaveActivities)) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * An incoming edge whose from-activity is null is one from the start, as this class treats it
     * elsewhere.
     */
    private boolean isNotDirectEdgeStartToFinish(Activity activity) {
        for (GraphActivityEdge edge: getEdgesToChild(activity, null)) {
            if (edge.getFromActivity() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks edges backwards. Every non-start predecessor must be reachable from start, have an
     * exact class in the set and pass the same check itself; an edge from start ends that branch
     * successfully, and the activity passed in is not itself class-checked. Example: for
     * start→A→Finish with A's class in the set, Finish checks A, A's only edge is from start, so
     * the result is true.
     */
    private boolean passesThrough(Activity activity, Set<Class<? extends Activity>> mustHaveActivities) {
        for (GraphActivityEdge edge : getEdgesToChild(activity, null)) {
            Activity fromActivity = edge.getFromActivity();
            if (fromActivity != null) {
                if (isConnectedToStart(fromActivity)) {
                    if (mustHaveActivities.contains(fromActivity.getClass()) && passesThrough(fromActivity, mustHaveActivities)) {
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Parses each "edge_" property into an edge bound to this graph; does nothing when the cache
     * already exists.
     */
    private void initEdges() {
        if (edges == null) {
            if (log.isTraceEnabled()) {
                log.trace("Initializing edges for graph activity...");
            }
            edges = new ArrayList<>();

            for (String propertyName : this.getPropertyNames()) {
                if (propertyName.startsWith("edge_")) {
                    String edgeString = this.getProperty(propertyName);
                    GraphActivityEdge newEdge = new GraphActivityEdge(this, edgeString);
                    edges.add(newEdge);
                }
            }
        }
    }
    
    /**
     * Checks the edges parsed from properties, with no execution context involved.
     */
    public boolean hasCycle() {
        ModifiedDFS dfsTest = new ModifiedDFS(getAllEdges(null));
        return dfsTest.containsCycle();
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        ExecutionStatus result = ExecutionStatus.CLOSED;

        try {
            // Each child gets its own child context carrying its id and a displayName taken from
            // its deepest first descendant. That descendant is found by following the first child
            // at each level, e.g. child→inner→leaf gives leaf's name.
            for (Activity child : this.getEnabledChildren()) {
                ExecutionContext childContext = executionContext.createChild(child);
                childContext.setRuntimeProperty("activityId", child.getId().toString());
                Activity deepestChild = child;
                while (!deepestChild.getChildren().isEmpty()) {
                    deepestChild = deepestChild.getChildren().get(0);
                }

                childContext.setRuntimeProperty("displayName", deepestChild.getName());
            }

            // Edges leaving a child that start cannot reach would otherwise keep a null status
            // forever. canExecute refuses any target with a null incoming edge, so marking them
            // NOT_NEEDED keeps such targets from being blocked.
            for (GraphActivityEdge edge : getAllEdges(executionContext)) {
                Activity fromActivity = edge.getFromActivity();
                if (fromActivity != null && !isConnectedToStart(fromActivity)) {
                    edge.setStatus(GraphActivityEdge.EdgeStatus.NOT_NEEDED);
                }
            }
            // Null means the edges leaving start. The graph reports EXECUTING only if at least one
            // child context was launched; otherwise it returns CLOSED at once.
            boolean startedChildren = updateAndQueueStepsFromActivity(null, executionContext);
            if (startedChildren) {
                result = ExecutionStatus.EXECUTING;
            }
            return result;

        }
        catch (Exception e) {
            // Any failure is logged, then rethrown unchecked with the original as cause.
            log.error(e, e);

            throw new RuntimeException(e);
        }
    }
    
    /**
     * Runs as each child closes: first advances the graph from that child's outgoing edges. It
     * settles and closes this graph only when that started nothing and no direct child context is
     * still EXECUTING.
     */
    @Override
    protected void childClosed(ExecutionContext myContext,
                               ExecutionContext childExecutionContext) {
        if (log.isTraceEnabled()) {
            log.trace("ChildClosed(" + childExecutionContext.getActivity().getName() + ")");
        }

        boolean startedMoreChildren = updateAndQueueStepsFromActivity(childExecutionContext.getActivity().getId(), myContext);

        if (!startedMoreChildren
                && !hasChildrenWithExecutionStatus(ExecutionStatus.EXECUTING, myContext)) {
            // Success needs some FinishActivity child with a context whose result is SUCCEEDED;
            // the break leaves only the inner loop.
            boolean executedFinish = false;
            for (Activity child : this.getChildren()) {
                if (child instanceof FinishActivity) {
                    for (ExecutionContext finishContext : myContext.getContextsFor(child)) {
                        if (finishContext.getExecutionResult() == ExecutionResult.SUCCEEDED) {
                            executedFinish = true;
                            break;
                        }
                    }
                }
            }
            if (executedFinish) {
                // A recorded final status of FAILURE turns a finished graph into FAULTING. Any
                // other value leaves the status untouched, and valueOf throws
                // IllegalArgumentException for a name not in SetStatusType.
                String finalStatusString = myContext.getRuntimeProperty("SetStatusActivity.finalStatus");
                if (finalStatusString != null) {
                    SetStatusActivity.SetStatusType finalStatus = SetStatusActivity.SetStatusType.valueOf(finalStatusString);
                    if (SetStatusActivity.SetStatusType.FAILURE.equals(finalStatus)) {
                        myContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    }
                }
            }
            else if (hasChildrenWithExecutionResult(ExecutionResult.CANCELED, myContext)) {
                myContext.setExecutionStatus(ExecutionStatus.CANCELING);
            }
            else {
                myContext.setExecutionStatus(ExecutionStatus.FAULTING);
            }
            myContext.closeActivity();
        }
    }

    /**
     * Updates every edge leaving fromActivityId (null for start) and launches each target whose
     * incoming edges are all decided and allow it; returns true if any child context was started.
     * A decided target that cannot run is skipped, and the walk recurses from it so that its own
     * outgoing edges are updated too.
     */
    private boolean updateAndQueueStepsFromActivity(UUID fromActivityId, ExecutionContext executionContext) {
        boolean result = false;
        // One resolver instance is shared by every context started in this pass.
        ResourceAgentResolver resolver = new ResourceAgentResolver();

        if (log.isTraceEnabled()) {
            Activity fromActivity = this.getChildActivity(fromActivityId);
            log.trace("UpdateAndStartStepsFromActivity(" + (fromActivity == null ? fromActivity : fromActivity.getName()) + ")");
        }

        List<GraphActivityEdge> edgesFromActivity = getEdgesFromId(fromActivityId, executionContext);
        for (GraphActivityEdge edge : edgesFromActivity) {
            edge.updateStatus(executionContext);

            Activity toActivity = edge.getToActivity();

            if (log.isTraceEnabled()) {
                log.trace("    Processing edge to " + toActivity.getName());
            }

            // While any edge into the target still has a null status, the target waits; a later
            // childClosed checks it again.
            if (!hasEdgeStatusToChild(toActivity, executionContext, null)) {
                if (log.isTraceEnabled()) {
                    log.trace("    No null edges...");
                }

                if (canExecute(toActivity, executionContext)) {
                    if (log.isTraceEnabled()) {
                        log.trace("    " + toActivity.getName() + " is executable.");
                    }
                    // Every execution context registered for the target is started asynchronously,
                    // and a launch failure is rethrown unchecked.
                    for (ExecutionContext context : executionContext.getContextsFor(toActivity)) {

                        setResourceAgentResolver(context, resolver);

                        if (log.isTraceEnabled()) {
                            log.trace("Executing child " + toActivity.getName() + " with exec ctx " + context.getId());
                        }
                        try {
                            context.executeActivityAsync();
                            result = true;
                        }
                        catch (Exception e) {
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("    " + toActivity.getName() + " is not executable.");
                    }
                    // keep children already started by earlier edges counted
                    result = updateAndQueueStepsFromActivity(toActivity.getId(), executionContext) || result;
                }
            }
        }

        return result;
    }

    public List<GraphActivityEdge> getEdgesToChild(Activity child, ExecutionContext myContext) {
        return getEdgesToId(child.getId(), myContext);
    }

    /**
     * A linear scan over all edges, matching by Objects.equals on the to-id.
     */
    private List<GraphActivityEdge> getEdgesToId(UUID id, ExecutionContext myContext) {
        List<GraphActivityEdge> result = new ArrayList<>();

        for (GraphActivityEdge edge : getAllEdges(myContext)) {
            if (Objects.equals(id, edge.getTo())) {
                result.add(edge);
            }
        }
        return result;
    }

    public List<GraphActivityEdge> getEdgesFromChild(Activity child, ExecutionContext myContext) {
        return getEdgesFromId(child.getId(), myContext);
    }

    /**
     * Objects.equals lets a null id select exactly the edges leaving start.
     */
    private List<GraphActivityEdge> getEdgesFromId(UUID id, ExecutionContext myContext) {
        List<GraphActivityEdge> result = new ArrayList<>();

        for (GraphActivityEdge edge : getAllEdges(myContext)) {
            if (Objects.equals(id, edge.getFrom())) {
                result.add(edge);
            }
        }
        return result;
    }

    /**
     * True if any outgoing edge of the child has the given type.
     */
    boolean hasEdgeTypeFromChild(Activity child,
                                 GraphActivityEdge.EdgeType type,
                                 ExecutionContext myContext) {
        boolean result = false;
        for (GraphActivityEdge edge : getEdgesFromChild(child, myContext)) {
            if (edge.getType() == type) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Statuses are compared by identity, so passing null asks whether any incoming edge is still
     * undecided.
     */
    boolean hasEdgeStatusToChild(Activity child,
                                 ExecutionContext myContext,
                                 GraphActivityEdge.EdgeStatus edgeStatus) {
        boolean result = false;
        for (GraphActivityEdge edge : getEdgesToChild(child, myContext)) {
            if (edge.getStatus() == edgeStatus) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Looks only at the direct child contexts of myContext.
     */
    boolean hasChildrenWithExecutionStatus(ExecutionStatus status, ExecutionContext myContext) {
        boolean result = false;
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.getExecutionStatus() == status) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Like hasChildrenWithExecutionStatus, but compares the final result instead of the live
     * status.
     */
    boolean hasChildrenWithExecutionResult(ExecutionResult status, ExecutionContext myContext) {
        boolean result = false;
        for (ExecutionContext childContext : myContext.getChildExecutionContexts()) {
            if (childContext.getExecutionResult() == status) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected Activity getChildActivity(UUID id) {
        return super.getChildActivity(id);
    }

    /**
     * An activity with any undecided incoming edge never runs. A JoinActivity needs a VALID edge
     * and no INVALID or NOT_NEEDED ones; any other activity needs a VALID edge and no INVALID one,
     * so NOT_NEEDED is ignored. Example: with one VALID and one NOT_NEEDED edge, a plain step runs
     * but a join does not.
     */
    protected boolean canExecute(Activity activity, ExecutionContext myContext) {
        if (log.isTraceEnabled()) {
            log.trace("Can execute " + activity.getName() + "?");
        }
        boolean anyInvalid = hasEdgeStatusToChild(activity, myContext, GraphActivityEdge.EdgeStatus.INVALID);
        boolean anyValid = hasEdgeStatusToChild(activity, myContext, GraphActivityEdge.EdgeStatus.VALID);
        boolean anyNotNeeded = hasEdgeStatusToChild(activity, myContext, GraphActivityEdge.EdgeStatus.NOT_NEEDED);
        boolean anyNull = hasEdgeStatusToChild(activity, myContext, null);

        if (log.isTraceEnabled()) {
            log.trace("    anyNull: " + anyNull);
            log.trace("    anyInvalid: " + anyInvalid);
            log.trace("    anyValid: " + anyValid);
            log.trace("    anyNotNeeded: " + anyNotNeeded);
        }

        boolean result = false;
        if (!anyNull) {
            if (activity instanceof JoinActivity) {
                if (anyValid && !anyInvalid && !anyNotNeeded) {
                    result = true;
                }
            }
            else {
                if (anyValid && !anyInvalid) {
                    result = true;
                }
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Final result: " + result);
        }

        return result;
    }

    GraphActivityPropertyResolver getResolver() {
        // Falls back to the looked-up resolver when none was supplied
        if(resolver == null){
            // The looked-up resolver is kept in the transient field, so it is fetched again after
            // deserialization.
            resolver = GraphActivityPropertyResolverLookup.get();
        }
        return resolver;
    }

    /**
     * Set membership uses HashSet, so it relies on Activity's equals and hashCode.
     */
    private boolean isConnectedToStart(Activity activity){
        if (allActivitiesConnectedToStart == null) {
            allActivitiesConnectedToStart = new HashSet<>();
            addDirectDescendentsAsConnectedToStart(null);
        }
        return allActivitiesConnectedToStart.contains(activity);
    }

    /**
     * A depth-first walk that follows the edges parsed from properties. It recurses into an
     * activity only the first time it is added, which stops cycles: for start→A→B→A it adds A,
     * then B, then sees A again and stops.
     */
    private void addDirectDescendentsAsConnectedToStart(UUID activityId) {
        List<GraphActivityEdge> edgesFromStart = getEdgesFromId(activityId, null);
        for (GraphActivityEdge edgeFromStart : edgesFromStart) {
            Activity toActivity = edgeFromStart.getToActivity();
            if (!allActivitiesConnectedToStart.contains(toActivity)) {
                allActivitiesConnectedToStart.add(toActivity);
                addDirectDescendentsAsConnectedToStart(toActivity.getId());
            }
        }
    }
}
