/*
 * Node of a directed acyclic graph that carries a data item, its parent and child lists, and
 * layout fields (depth, width, height, order) filled in by the table layout code. addArcTo and
 * removeArcTo update both ends of an arc, so a vertex's outgoing list and its children's incoming
 * lists always agree. addArcTo also refuses arcs that would create a cycle or a duplicate. Layout
 * fields start as UNKNOWN, are set through the protected setters and are cleared together by
 * resetSpacing. Height is derived lazily from neighbouring depths and the graph's maximum depth,
 * so it is only meaningful after depths are set.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vertex<E>
    implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(Vertex.class.getName());
    
    // Should be negative
    public static final int UNKNOWN = -1;
    /**
     * Height reported when getHeight is called before depths have been assigned.
     */
    private static final int DEFAULT_HEIGHT = 1;
    
    /**
     * Each neighbour appears at most once in these lists, because addArcTo rejects repeating an
     * existing arc.
     */
    private List<Vertex<E>> incomingSet;
    private List<Vertex<E>> outgoingSet;
    
    private E data;
    private boolean allowMultipleInheritance;
    
    private int depth;
    private int maxDepthOfGraph;
    private long width; 
    private int height;
    private int order;
    
    // Full constructor.
    protected Vertex(E data, boolean allowMultipleInheritance) {
        this.incomingSet = new ArrayList<Vertex<E>>();
        this.outgoingSet = new ArrayList<Vertex<E>>();
        this.data = null;
        this.allowMultipleInheritance = false;
        
        // Every layout field begins as UNKNOWN, so the graph's calculable checks treat it as not
        // yet computed.
        this.depth = UNKNOWN;
        this.maxDepthOfGraph = UNKNOWN;
        this.width = UNKNOWN;
        this.height = UNKNOWN;
        this.order = UNKNOWN;
        
        this.data = data;
        this.allowMultipleInheritance = allowMultipleInheritance;
    }
    
    protected Vertex(E data) {
        this(data, false);
    }
    
    public E getData() {
        return data;
    }
    
    void setData(E data) {
        this.data = data;
    }
    
    /**
     * The checks reject, in turn, an arc to an ancestor (which would close a cycle), a self-arc, a
     * repeat of an existing arc, and, unless multiple inheritance is allowed, an arc to any
     * existing descendant. A vertex may still gain several parents through arcs from unrelated
     * vertices.
     */
    public void addArcTo(Vertex<E> to) {
        if (isAncestor(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is an ancestor of " + getData() + ".");
        }
        if (equals(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is this vertex."); 
        }
        if (isImmediateChild(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is a child of " + getData() + ".");
        }
        if (!allowMultipleInheritance && isChild(to)) {
            throw new IllegalArgumentException("Destination Vertex " + to.getData() + " is a child of " + getData() + ".");
        }
        
        outgoingSet.add(to);        
        to.addArcFrom(this);
    }
    
    /**
     * Throws unless to is a direct child; the arc is then removed from both ends.
     */
    public void removeArcTo(Vertex<E> to) {
        if (isImmediateChild(to) == false) {
            throw new IllegalArgumentException("Destination Vertex is not a child.");
        }
        
        outgoingSet.remove(to);
        to.removeArcFrom(this);
    }
    
    /**
     * Returns a new array, so changes to it do not touch this vertex's arcs.
     */
    public Vertex<E>[] getIncomingArcsVertexArray() {
        Vertex<E>[] result = (Vertex<E>[]) new Vertex[incomingSet.size()];
        
        incomingSet.toArray(result);
        
        return(result);
    }
    
    public int getIncomingArcCount() {
        return(incomingSet.size());
    }
    
    public boolean isJoining() {
        return getIncomingArcCount() > 1;
    }
    
    public Vertex<E>[] getOutgoingArcsVertexArray() {
        Vertex<E>[] result = (Vertex<E>[]) new Vertex[outgoingSet.size()];
        
        outgoingSet.toArray(result);
        
        return(result);
    }
    
    public int getOutgoingArcCount() {
        return(outgoingSet.size());
    }
    
    public boolean isSplitting() {
        return getOutgoingArcCount() > 1;
    }
    
    public boolean hasAncestor() {
        return(incomingSet.isEmpty() == false);
    }
    
    public boolean hasChild() {
        return(outgoingSet.isEmpty() == false);
    }
    
    public int getImmediateAncestorCount() {
        return(incomingSet.size());
    }
    
    public int getImmediateChildCount() {
        return(outgoingSet.size());
    }
    
    /**
     * Walks up through parents recursively; the search ends because addArcTo keeps the graph free
     * of cycles.
     */
    public boolean isAncestor(Vertex<E> ancestor) {
        boolean result = false;
        
        // First we check to see if the ancestor is an immediate relation
        if (incomingSet.contains(ancestor) == false) {
            // Otherwise we recursively check up the entire graph.
            Vertex<E>[] inputArray = getIncomingArcsVertexArray(); 
            for (Vertex<E> element : inputArray) {
                if (element.isAncestor(ancestor)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        
        return(result);
    }
    
    /**
     * True when child is any descendant, not only a direct child, found by walking down through
     * the children.
     */
    public boolean isChild(Vertex<E> child) {
        boolean result = false;
       
        // First we check to see if the child is an immediate relation
        if (isImmediateChild(child) == false) {
            // Otherwise we recursively check down the entire graph.
            Vertex<E>[] outputArray = getOutgoingArcsVertexArray();
            for (Vertex<E> element : outputArray) {
                if (element.isChild(child)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        
        return(result);
    }
    
    public boolean isImmediateChild(Vertex<E> child) {
        boolean result = false;
        
        if (outgoingSet.contains(child)) {
            result = true;
        }
        
        return(result);
    }
    
    private void addArcFrom(Vertex<E> from) {
        incomingSet.add(from);
    }
    
    private void removeArcFrom(Vertex<E> from) {
        incomingSet.remove(from);
    }
    
    /**
     * Width estimate independent of the table layout: the larger of 1, the leaf count below this
     * vertex and the count above it.
     */
    public int getVertexWidth() {
        int vertexWidth = 1;
        
        if (hasChild()) {
            int childWidth = getChildWidth();
            if (childWidth > vertexWidth) {
                vertexWidth = childWidth;
            }
        }
        
        if (hasAncestor()) {
            int ancestorWidth = getAncestorWidth();
            if (ancestorWidth > vertexWidth) {
                vertexWidth = ancestorWidth;
            }
        }
        
        return(vertexWidth);
    }
    
    /**
     * Counts the leaves below this vertex once per path: 1, plus one for each extra child, plus
     * each child's own count minus 1. A leaf gives 1; a vertex with two children that each have
     * two leaf children gives 1 + 1 + (1 + 1) = 4.
     */
    protected int getChildWidth() {
        int vertexWidth = 1;
        Vertex<E>[] childArray = getOutgoingArcsVertexArray();
        
        if (childArray.length > 1) {
            vertexWidth += (childArray.length - 1);
        }
        
        for (Vertex<E> element : childArray) {
            vertexWidth += element.getChildWidth() - 1;
        }
        
        return(vertexWidth);
    }
    
    /**
     * The same count taken upward through parents, so it counts paths ending at vertices with no
     * parents.
     */
    protected int getAncestorWidth() {
        int vertexWidth = 1;
        Vertex<E>[] ancestorArray = getIncomingArcsVertexArray();
        
        if (ancestorArray.length > 1) {
            vertexWidth += (ancestorArray.length - 1);
        }
        
        for (Vertex<E> element : ancestorArray) {
            vertexWidth += element.getAncestorWidth() - 1;
        }
        
        return(vertexWidth);
    }
    
    /**
     * Length in arcs of the longest path up to a vertex with no parents; such a vertex itself
     * returns 0.
     */
    public int getAncestorDepth() {
        int depth = 0;
        
        Vertex<E>[] inputArray = getIncomingArcsVertexArray();
        for (Vertex<E> element : inputArray) {
            // Add the entry from itself (1), and the ancestor depth. 
            int inputDepth = 1 + element.getAncestorDepth();
            if (inputDepth > depth) {
                depth = inputDepth;
            }   
        }
        
        return(depth);
    }
    
    public long getWidth() {
        return width;
    }
    
    protected void setWidth(long width) {
        this.width = width;
    }
    
    public int getOrder() {
        return order;
    }
    
    protected void setOrder(int order) {
        this.order = order;
    }
    
    /**
     * Number of rows this vertex spans, cached until resetSpacing; before depths exist it returns
     * DEFAULT_HEIGHT without caching. It uses the deepest parent (0 without parents) and the depth
     * of the last child, or maxDepthOfGraph + 1 for a vertex without children. With parents at
     * depth 2 and children at depth 5 the height is 5 - 2 - 1 = 2, and a source whose children sit
     * at depth 2 gets 1.
     */
    public int getHeight() {
        if (height != UNKNOWN) {
            return height;
        }
        if (getDepth() == -1) {
            log.warn("The method vertex.getHeight() will not return useful information until " +
                        "the calculateVertexSpacing() method is first called on the graph!");
            return DEFAULT_HEIGHT;
        }
        
        int maxParentDepth = 0;
        for (Vertex<E> parent : incomingSet) {
            maxParentDepth = Math.max(maxParentDepth, parent.getDepth());
        }
        
        // Use sensible defaults if we have no children
        int childDepth = maxParentDepth + 2;
        // -1 marks that no child has been seen yet.
        int lastChildDepth = -1;
        if (!outgoingSet.isEmpty()) {
            // All direct children are expected to share a depth, so the last one is used
            for (Vertex<E> child : outgoingSet) {
                childDepth = child.getDepth();
                if (lastChildDepth != -1 && lastChildDepth != childDepth) {
                    log.warn("All of the direct children of a vertex should have the same depth.");
                }
                lastChildDepth = childDepth;
            }
        }
        else {
            //Use the maximum depth of the graph as guide
            childDepth = maxDepthOfGraph + 1;
        }
        
        // The height is the difference between the child depth and the deepest parent depth,
        // minus 1 so that this can span many slots.
        setHeight(childDepth - maxParentDepth - 1);
        
        return height;
    }
    
    protected void setHeight(int height) {
        this.height = height;
    }
    
    public int getDepth() {
        return depth;
    }
    
    /**
     * Only raises the depth, and each raise is pushed to the children as depth + 1, so a vertex
     * ends at the longest path from the vertices given depth 1. After a reset to UNKNOWN (-1), any
     * positive depth takes hold.
     */
    protected void setDepth(int depth) {
        if (this.depth < depth) {
            this.depth = depth;
            // Now set the depth of all of the children
            for (Vertex<E> child : outgoingSet) {
                child.setDepth(this.depth + 1);
            }
        }
    }
    
    /**
     * True for a vertex without parents.
     */
    protected boolean isParentWidthKnown() {
        for (Vertex<E> v : incomingSet) {
            if (v.getWidth() == Vertex.UNKNOWN) {
                return false;
            }
        }
        return true;
    }
    
    protected boolean isParentOrderKnown() {
        for (Vertex<E> v : incomingSet) {
            if (v.getOrder() == Vertex.UNKNOWN) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Smallest order among the parents, or -1 when there are none. It is meaningful only once
     * isParentOrderKnown holds, since an UNKNOWN parent order is also -1.
     */
    protected int getMinimumParentOrder() {
        int minParentOrder = -1;
        for (Vertex<E> v : incomingSet) {
            if (minParentOrder == -1) {
                minParentOrder = v.getOrder();
            }
            else if (v.getOrder() < minParentOrder) {
                minParentOrder = v.getOrder();
            }
        }
        return minParentOrder;
    }
    
    /**
     * Sum of the parents' widths, or 0 without parents.
     */
    protected int getSumOfParentWidth() {
        int result = 0;
        for (Vertex<E> v : incomingSet) {
            result += v.getWidth();
        }
        return result;
    }
    
    protected void setMaxDepthOfGraph(int maxDepthOfGraph) {
        this.maxDepthOfGraph = maxDepthOfGraph;
    }
    
    /**
     * maxDepthOfGraph is left as it is; calculateVertexSpacing overwrites it on each run.
     */
    public void resetSpacing() {
        depth = Vertex.UNKNOWN;
        height = Vertex.UNKNOWN;
        width = Vertex.UNKNOWN;
        order = Vertex.UNKNOWN;
    }
}
