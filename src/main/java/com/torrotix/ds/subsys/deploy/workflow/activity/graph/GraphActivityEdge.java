/*
 * Represents one directed link between two child activities of a GraphActivity, together with the
 * condition under which the link is followed. An edge is built either from a colon-separated
 * "from:to:type:value" string, which toString writes back in the same layout, or from explicit
 * values. updateStatus reads the source activity's single execution context in the graph context
 * and classifies the edge as VALID, INVALID or NOT_NEEDED. For some edge types it also consults
 * sibling edges through the owning GraphActivity. The owner reference is transient, so after
 * deserialization setGraphActivity must run before any method that looks up activities.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.UUIDUtil;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GraphActivityEdge
        implements Serializable {

    private static final Logger log = Logger.getLogger(GraphActivityEdge.class);

    /** Default serial version UID */
    private static final long serialVersionUID = -5760433825190059645L;

    
    /**
     * SUCCESS and FAILURE follow the matching result of the source, ALWAYS follows any normal
     * close, and VALUE follows when the source's runtime "value" property matches the edge value.
     */
    public static enum EdgeType { 
        SUCCESS,
        FAILURE,
        ALWAYS,
        VALUE
    }
    
    /**
     * VALID means the edge is satisfied and NOT_NEEDED that it is simply not taken. INVALID means
     * the expected path cannot happen; updateStatus also reads INVALID on incoming edges to pass
     * that state on through activities that never started.
     */
    public static enum EdgeStatus {
        VALID,
        INVALID,
        NOT_NEEDED
    }

    /**
     * Not serialized: it is null after deserialization until setGraphActivity supplies it, and
     * every activity lookup goes through it.
     */
    private transient GraphActivity graphActivity;
    
    private UUID from;
    private UUID to;
    private String value;
    private EdgeType type;
    private EdgeStatus status;
    
    //---------------------------------------------------------------------------------------------
    // constructors

    protected GraphActivityEdge(GraphActivity graphActivity, String edgeString) {
        this.graphActivity = graphActivity;
        
        // The limit of 4 keeps any further colons inside the value, so "a:b:VALUE:x:y" yields the
        // value "x:y". Missing or empty parts fall back to null ids, type ALWAYS and value "".
        String[] edgeStringParts = edgeString.split(":", 4);
        
        String fromString = edgeStringParts[0];
        if (fromString.length() > 0) {
            from = UUIDUtil.fromString(fromString);
        }
        
        if (edgeStringParts.length > 1) {
            String toString = edgeStringParts[1];
            if (toString.length() > 0) {
                to = UUIDUtil.fromString(toString);
            }
        }
        
        type = EdgeType.ALWAYS;
        if (edgeStringParts.length > 2) {
            String typeString = edgeStringParts[2];
            if (typeString.length() > 0) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not an EdgeType
                // constant, so a malformed type part fails construction.
                type = EdgeType.valueOf(typeString);
            }
        }
        
        value = "";
        if (edgeStringParts.length > 3) {
            value = edgeStringParts[3];
        }
    }
    
    /**
     * Stores the arguments as given, with no defaults. updateStatus and valueMatches call trim and
     * split on value, so an edge evaluated as type VALUE needs a non-null value.
     */
    public GraphActivityEdge(GraphActivity graphActivity, UUID from, UUID to, EdgeType type, String value) {
        this.graphActivity = graphActivity;
        
        this.from = from;
        this.to = to;
        this.type = type;
        this.value = value;
    }
    
    //---------------------------------------------------------------------------------------------
    // accessors
    
    void setGraphActivity(GraphActivity graphActivity) {
        Check.nonNull(graphActivity);
        this.graphActivity = graphActivity;
    }
    
    public UUID getFrom() {
        return from;
    }
    
    /**
     * Resolved through the owner on every call; updateStatus treats a null result as the graph's
     * start and marks the edge valid.
     */
    public Activity getFromActivity() {
        return graphActivity.getChildActivity(from);
    }
    
    public UUID getTo() {
        return to;
    }
    
    public Activity getToActivity() {
        return graphActivity.getChildActivity(to);
    }
    
    protected void setType(EdgeType type) {
        this.type = type;
    }
    
    public EdgeType getType() {
        return type;
    }
    
    public String getValue() {
        return value;
    }

    EdgeStatus getStatus() {
        return status;
    }

    /**
     * Computes this edge's status from the state of its source activity.
     * 
     * @param graphContext The graph's context
     * @return The edge status
     */
    EdgeStatus updateStatus(ExecutionContext graphContext) {
        Check.nonNull(graphContext);

        Activity fromActivity = getFromActivity();

        if (log.isTraceEnabled()) {
            log.trace("Computing status for edge " + this.toPrettyString() + "...");
        }

        // No from activity (start) always works
        if (fromActivity == null) {
            if (log.isTraceEnabled()) {
                log.trace("    Edge coming from null activity is always valid.");
            }
            status = EdgeStatus.VALID;
        } else {
            // The graph context must hold exactly one context for the source activity; finding
            // zero or several stops evaluation with an exception.
            List<ExecutionContext> fromContexts = graphContext.getContextsFor(fromActivity);

            if (fromContexts.size() != 1) {
                throw new RuntimeException("Unexpected workflow state: " +
                        "More or less than 1 contexts found for activity " + fromActivity);
            }

            ExecutionContext fromContext = fromContexts.get(0);
            ExecutionStatus fromStatus = fromContext.getExecutionStatus();
            ExecutionResult fromResult = fromContext.getExecutionResult();

            if (log.isTraceEnabled()) {
                log.trace("    Prior activity has [status: " + fromStatus + ", result: " +
                        fromContext.getExecutionResult() + "]");
            }

            // Cancellation wins over the edge type: even an ALWAYS edge is not needed when its
            // source closed as canceled.
            if (fromStatus == ExecutionStatus.CLOSED && fromResult == ExecutionResult.CANCELED) {
                if (log.isTraceEnabled()) {
                    log.trace("    Edges from cancelled steps are always marked as not needed.");
                }
                status = EdgeStatus.NOT_NEEDED;
            } else if (fromStatus == ExecutionStatus.CLOSED) {
                switch (type) {
                case ALWAYS:
                    if (log.isTraceEnabled()) {
                        log.trace("    'Always' type edge is always valid under normal conditions.");
                    }
                    status = EdgeStatus.VALID;
                    break;
                case FAILURE:
                    // Only FAULTED counts as failure; any other closed result makes a FAILURE edge
                    // not needed rather than invalid.
                    if (fromResult == ExecutionResult.FAULTED) {
                        if (log.isTraceEnabled()) {
                            log.trace("    This edge requires failure, and source activity failed");
                        }
                        status = EdgeStatus.VALID;
                    } else { // SUCCEEDED, EXECUTED, etc...
                        if (log.isTraceEnabled()) {
                            log.trace("    This edge requires failure, but source activity did not fail");
                        }
                        status = EdgeStatus.NOT_NEEDED;
                    }
                    break;
                case SUCCESS:
                    if (fromResult == ExecutionResult.SUCCEEDED) {
                        if (log.isTraceEnabled()) {
                            log.trace("    This edge requires success, and source activity succeeded");
                        }
                        status = EdgeStatus.VALID;
                    } else {
                        // When the source did not succeed but has an outgoing FAILURE edge, that
                        // branch handles the failure, so this success edge is just not taken. With
                        // no failure edge the flow is broken, and the edge is INVALID.
                        if (graphActivity.hasEdgeTypeFromChild(fromActivity, EdgeType.FAILURE, graphContext)) {
                            if (log.isTraceEnabled()) {
                                log.trace("    This edge requires success, and there was a " +
                                        "sibling edge requiring failure - mutually exclusive");
                            }
                            status = EdgeStatus.NOT_NEEDED;
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace("    This edge requires success, source activity did not succeed");
                            }
                            status = EdgeStatus.INVALID;
                        }
                    }
                    break;
                case VALUE:
                    // A faulted switch step invalidates all of its VALUE edges, including the
                    // default one.
                    if (fromResult == ExecutionResult.FAULTED) {
                        status = EdgeStatus.INVALID;
                    } else {
                        // NOTE: All value type edges coming from one step get the same value
                        String switchValue = fromContext.getRuntimeProperty("value");
                        // A blank value marks the default edge, which is taken only when no
                        // sibling edge with a non-blank value matches. For example, with siblings
                        // "dev" and "prod*" and the runtime value "production", the "prod*" edge
                        // matches, so the default edge becomes NOT_NEEDED. The loop also sees this
                        // edge itself but skips it, because its value is blank.
                        if (value.trim().length() == 0) {
                            boolean anyOtherEdgeMatches = false;
                            for (GraphActivityEdge edge : graphActivity.getEdgesFromChild(fromActivity, graphContext)) {
                                if ((edge.getValue().trim().length() > 0) && (edge.valueMatches(graphContext, switchValue))) {
                                    anyOtherEdgeMatches = true;
                                    break;
                                }
                            }

                            if (anyOtherEdgeMatches) {
                                if (log.isTraceEnabled()) {
                                    log.trace("    Default edge from switch step was "
                                            + "overridden by a matching edge");
                                }
                                status = EdgeStatus.NOT_NEEDED;
                            } else {
                                if (log.isTraceEnabled()) {
                                    log.trace("    Default edge from switch step did " +
                                            "not find any matching edges");
                                }
                                status = EdgeStatus.VALID;
                            }
                        } else {
                            // A non-blank value that does not match is simply not taken, so
                            // several matching edges from one switch step can all be valid at
                            // once.
                            if (valueMatches(graphContext, switchValue)) {
                                if (log.isTraceEnabled()) {
                                    log.trace("    Edge with value from switch step matched runtime value");
                                }
                                status = EdgeStatus.VALID;
                            } else {
                                if (log.isTraceEnabled()) {
                                    log.trace("    Edge with value from switch step did not match runtime value");
                                }
                                status = EdgeStatus.NOT_NEEDED;
                            }
                        }
                    }
                    break;
                }
            } else {
                // A source activity that never started makes the edge invalid only if
                // the source itself is reached through an invalid edge
                if (fromStatus == ExecutionStatus.INITIALIZED) {
                    if (graphActivity.hasEdgeStatusToChild(fromActivity, graphContext, EdgeStatus.INVALID)) {
                        status = EdgeStatus.INVALID;
                    } else {
                        status = EdgeStatus.NOT_NEEDED;
                    }
                } else {
                    // Any status other than CLOSED or INITIALIZED, such as a source that is still
                    // running, is rejected. Callers must therefore evaluate an edge only while its
                    // source is closed or still initialized.
                    throw new RuntimeException("Attempted to update status on an edge whose source " +
                            "activity in an unexpected '" + fromStatus + "' state: " + this.toPrettyString());
                }
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("    Final result: " + status);
        }
        return status;
    }

    /**
     * Lets the owner overwrite the status that updateStatus computed. getStatus returns whichever
     * was set last, and null before either has run.
     */
    void setStatus(EdgeStatus status) {
        this.status = status;
    }
    
    /**
     * Each line of value is a separate pattern, and the first line that fully matches switchValue
     * makes the result true. A line containing "${" is first resolved through the owner's resolver
     * when one exists. Every "*" becomes the group "(.*)" and the rest of the line is used as a
     * regular expression, so "prod*" matches both "prod" and "production", while "a.b" also
     * matches "axb". Blank lines are ignored, so an all-blank value never matches.
     */
    private boolean valueMatches(ExecutionContext executionContext, String switchValue) {
        boolean result = false;
        
        String[] valueParts = value.split("\n");
        for (String valuePart : valueParts) {
            if (valuePart.trim().length() > 0) {
                GraphActivityPropertyResolver resolver = graphActivity.getResolver();
                if (resolver != null && valuePart.contains("${")) {
                    valuePart = resolver.resolve(executionContext, valuePart);
                }
                
                Pattern pattern = Pattern.compile(valuePart.replace("*", "(.*)"));
                Matcher matcher = pattern.matcher(switchValue);
                if (matcher.matches()) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // convenience methods

    @Override
    public String toString() {
        // Writes the same "from:to:type:value" layout that the string constructor parses, with
        // null fields as empty parts. Parsing the result restores the edge, except that an empty
        // type comes back as ALWAYS and a null value as "".
        String result = "";

        if (from != null) {
            result += from.toString();
        }

        result += ":";

        if (to != null) {
            result += to.toString();
        }

        result += ":";

        if (type != null) {
            result += type.toString();
        }

        result += ":";

        if (value != null) {
            result += value;
        }

        return result;
    }
    
    /**
     * Human-readable form used in trace and error messages; it shows activity names instead of
     * ids, so it looks up both ends through the owner.
     */
    public String toPrettyString() {
        String result = "";

        if (from != null) {
            result += getFromActivity().getName();
        }

        result += " -> ";

        if (to != null) {
            result += getToActivity().getName();
        }

        result += " on ";

        if (type != null) {
            result += type.toString();
        }

        result += ":";

        if (value != null) {
            result += value;
        }

        return result;
    }
}
