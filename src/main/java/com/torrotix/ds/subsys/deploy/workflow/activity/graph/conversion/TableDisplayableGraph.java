/*
 * Computes a table layout for a directed acyclic graph and caches it on the vertices. Each vertex
 * gets a row (depth), a column span (width) and a left-to-right position within its row (order).
 * calculateVertexSpacing runs the passes in a fixed sequence, because each pass reads the results
 * of the one before: depths first, then the graph's maximum depth is pushed into every vertex,
 * then widths, then orders. The spacingHasBeenCalculated flag is the shared cache state: every
 * structural mutator clears it and resets the vertices, and every layout query recomputes only
 * when it is false. Queries such as getVerticesAtDepth walk down from the vertices in sourceList,
 * which the depth and width passes treat as the top row.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class TableDisplayableGraph<E>
extends Graph<E>
implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 1L; 

    private static final Logger log = Logger.getLogger(TableDisplayableGraph.class.getName());
    
    /**
     * True only while every vertex holds the spacing from the last calculation. When it is false
     * the vertices hold UNKNOWN values, because clearVertexSpacing resets them before lowering it.
     */
    private boolean spacingHasBeenCalculated = false;
        
    public TableDisplayableGraph() {
        super();
    }
    
    public TableDisplayableGraph(boolean allowMultipleInheritance) {
        super(allowMultipleInheritance);
    }
    
    /**
     * Copies the cached-spacing flag onto the copy, so the copy recomputes its layout exactly when
     * this graph would. The trace messages sit in try/finally so the end message is logged even if
     * super.duplicate() throws.
     */
    public TableDisplayableGraph<E> duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        
        TableDisplayableGraph<E> result;
        try {
            result = (TableDisplayableGraph<E>) super.duplicate();
            result.spacingHasBeenCalculated = this.spacingHasBeenCalculated;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        
        return result;
    }
    
    /**
     * Every structural change below first discards the cached layout, so the next width, depth or
     * order query recalculates it from scratch.
     */
    public Vertex<E> createVertex(E data) {
        clearVertexSpacing();
        return super.createVertex(data);
    }
    
    public boolean removeVertex(E data, boolean cascade) {
        clearVertexSpacing();
        return super.removeVertex(data, cascade);
    }
    
    public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
        clearVertexSpacing();
        return super.removeVertex(vertex, cascade);
    }
    
    public void addArc(E fromData, E toData) {
        clearVertexSpacing();
        super.addArc(fromData, toData);
    }
    
    public void addArc(Vertex<E> from, Vertex<E> to) {
        clearVertexSpacing();
        super.addArc(from, to);
    }

    public void removeArc (E fromData, E toData) {
        clearVertexSpacing();
        super.removeArc(fromData, toData);
    }
    
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        clearVertexSpacing();
        super.removeArc(from, to);
    }
    
    /**
     * Total table width is the sum of the widths of the vertices in sourceList, computed lazily;
     * for example, source widths 2 and 1 give 3.
     */
    public int getWidth() {
        if (spacingHasBeenCalculated == false) {
            calculateVertexSpacing();
        }
        
        int width = 0;
        for (Vertex<E> v : sourceList) {
            width += v.getWidth();
        }
        return width;
    }
    
    /**
     * Returns 0 for an empty vertexSet; otherwise it returns the deepest row number, since depths
     * start at 1.
     */
    public int getMaxDepth() {
        if (spacingHasBeenCalculated == false) {
            calculateVertexSpacing();
        }
        
        int maxDepth = 0;
        for (Vertex<E> v : vertexSet) {
            maxDepth = Math.max(maxDepth, v.getDepth());
        }
        return maxDepth;        
    }
    
    /**
     * Element 0 of the result holds row 1, so a graph of depth 3 yields three lists for rows 1, 2
     * and 3, each sorted by order.
     */
    public List<List<Vertex<E>>> getVerticesByDepth() {
        calculateVertexSpacing();
        int depth = getMaxDepth();
        List<List<Vertex<E>>> list = new ArrayList<List<Vertex<E>>>(depth);
        for (int d = 1; d <= depth; d++) {
            list.add(getVerticesAtDepth(d));
        }
        return list;
    }
    
    public List<Vertex<E>> getVerticesAtDepth(int depth) {
        calculateVertexSpacing();
        //Use a set to eliminate duplicates
        LinkedHashSet<Vertex<E>> localVertexSet = new LinkedHashSet<Vertex<E>>();
        // Only vertices shallower than the target are descended into. After calculateVertexHeight,
        // depth strictly increases along every arc, so nothing below a vertex at or past the
        // target depth can sit at that depth.
        for (Vertex<E> v : sourceList) {
            if (v.getDepth() == depth) {
                localVertexSet.add(v);
            }
            else if (v.getDepth() < depth) {
                getVerticesAtDepth(depth, localVertexSet, v);
            }
        }
        
        //Sort them by order - to ensure correct child split ordering
        SortedMap<Integer, Vertex<E>> vertexMap = new TreeMap<Integer, Vertex<E>>();
        // The TreeMap keyed by order yields the row left to right. If two vertices share an order,
        // the later put replaces the earlier one, so only one of them appears in the returned
        // list, alongside the logged error.
        for (Vertex<E> v : localVertexSet) {
            Integer order = v.getOrder();
            Vertex<E> oldValue = vertexMap.put(order, v);
            if (oldValue != null) {
                log.error("Two vertices at the same depth='" + depth + "', have the same order!");
            }
        }
        return new ArrayList<Vertex<E>>(vertexMap.values());
    }
    
    /**
     * Recursive helper that adds the descendants of vertex sitting exactly at depth, stopping each
     * path at the first vertex that reaches or passes it. A vertex reached along several paths is
     * added once because vertexSet is a set.
     */
    private void getVerticesAtDepth(int depth, LinkedHashSet<Vertex<E>> vertexSet, Vertex<E> vertex) {
        for (Vertex<E> childVertex : vertex.getOutgoingArcsVertexArray()) {
            if (childVertex.getDepth() == depth) {
                vertexSet.add(childVertex);
            }
            else if (childVertex.getDepth() < depth) {
                getVerticesAtDepth(depth, vertexSet, childVertex);
            }
        }
    }
    
    /**
     * Does nothing while the cached layout is still valid.
     */
    public void calculateVertexSpacing() {
        if (spacingHasBeenCalculated == false) {
            // Reset the spacing
            clearVertexSpacing();
            
            // Calculate the height
            calculateVertexHeight();
            
            // Set the spacingHasBeenCalculated flag.
            spacingHasBeenCalculated = true;
            
            // Let every vertex know the maximum depth of the graph, used when computing its height.
            int maxDepth = getMaxDepth();
            // The flag is raised before getMaxDepth is called because getMaxDepth calls back into
            // this method while the flag is false, which would recurse without end. The maximum
            // depth is copied into every vertex because Vertex.getHeight uses it for vertices with
            // no children.
            for (Vertex<E> v : vertexSet) {
                v.setMaxDepthOfGraph(maxDepth);
            }
            
            // Calculate the width
            calculateVertexWidth();
            
            // Calculate the order
            calculateVertexOrder();
        }
    }
    
    /**
     * Resets every vertex's depth, width, height and order to UNKNOWN. It acts only while the flag
     * is set, since a lowered flag already means the vertices hold UNKNOWN values.
     */
    private void clearVertexSpacing() {
        if (spacingHasBeenCalculated == true) {
            if (vertexSet != null) {
                for (Vertex<E> v : vertexSet) {
                    v.resetSpacing();
                }
            }
            spacingHasBeenCalculated = false; 
        }
    }
    
    /**
     * Collects every vertex reachable from vertex along outgoing arcs, excluding vertex itself. A
     * shared descendant is visited once per path but stored once, and recursion ends because
     * Vertex.addArcTo refuses arcs to ancestors.
     */
    private Set<Vertex<E>> getChildSet(Vertex<E> vertex) {
        Set<Vertex<E>> result = new HashSet<Vertex<E>>();
        for (Vertex<E> child : vertex.getOutgoingArcsVertexArray()) {
            result.add(child);
            result.addAll(getChildSet(child));
        }

        return result;
    }
    
    /**
     * Counts how many arcs down from v the nearest vertex in descendentSet lies, where distance is
     * the count for v's own children. It returns as soon as any child of v is in the set;
     * otherwise it takes the minimum over deeper searches. It returns Integer.MAX_VALUE for a leaf
     * or when no path reaches the set.
     */
    private int computeShortestDistanceToSharedDescendent(Set<Vertex<E>> descendentSet, Vertex<E> v, int distance) {
        if (v.getOutgoingArcCount() == 0) {
            return Integer.MAX_VALUE;
        }
        
        Vertex<E>[] children = v.getOutgoingArcsVertexArray();
        for (Vertex<E> child : children) {
            if (descendentSet.contains(child)) {
                return distance;
            }
        }
        int minDistance = Integer.MAX_VALUE; 
        for (Vertex<E> child : children) {
            int d = computeShortestDistanceToSharedDescendent(descendentSet, child, distance + 1);
            if (d < minDistance) {
                minDistance = d;
            }
        }
        
        return minDistance;
    }
    
    /**
     * Distance from to down to the nearest vertex that is also a descendant of from. With A→C and
     * B→D→C, (A, B) gives 2 and (B, A) gives 1, since A's child C is already a descendant of B.
     * Returns Integer.MAX_VALUE when from has no children or the two share no descendant.
     */
    private int computeShortestDistanceToSharedDescendent(Vertex<E> from, Vertex<E> to) {
        if (from.getOutgoingArcCount() == 0) {
            return Integer.MAX_VALUE;
        }
        
        Set<Vertex<E>> childSet = getChildSet(from);
        return computeShortestDistanceToSharedDescendent(childSet, to, 1);
    }
    
    /**
     * Greedy ordering: the first vertex keeps its place, and each following slot goes to the
     * remaining vertex whose shared descendant with the previously placed vertex is nearest,
     * measured as the larger of the two one-way distances. Consecutive orders starting at order
     * are written into the vertices. Ties keep the earliest candidate, and when no candidate
     * shares a descendant the slot is left unchanged. Only a copy of the list is reordered.
     */
    private void orderByNearsetDescendent(List<Vertex<E>> vertexList, int order) {
        Vertex<E>[] vList = vertexList.toArray(new Vertex[0]);
        for (int i = 0; i < vList.length; i++) {
            if (i != 0) {
                int closestSibling = -1;
                int shortestDistance = Integer.MAX_VALUE;
                for (int j = i; j < vList.length; j++) {
                    int distance = Math.max(computeShortestDistanceToSharedDescendent(vList[i - 1], vList[j]),
                                            computeShortestDistanceToSharedDescendent(vList[j], vList[i - 1]));
                    if (distance < shortestDistance) {
                        closestSibling = j;
                        shortestDistance = distance;
                    }
                }
                if (closestSibling >= 0) {
                    Vertex<E> temp = vList[i];
                    vList[i] = vList[closestSibling];
                    vList[closestSibling] = temp;
                }
            }
            vList[i].setOrder(order++);
        }
    }
    
    /**
     * Orders the sources from 0, then repeatedly takes the row of vertices whose parents are all
     * ordered and numbers that row from 0 again, so an order is a position within its row. Each
     * row is grouped by the smallest order among each vertex's parents, and groups are laid out in
     * ascending order of that key.
     */
    private void calculateVertexOrder() {
        orderByNearsetDescendent(sourceList, 0);
        
        // The loop ends once no unordered vertex has all its parents ordered.
        // getVerticesWhoseOrderIsCalculable throws if such vertices span more than one depth.
        for (List<Vertex<E>> calculableVertexList = getVerticesWhoseOrderIsCalculable(); 
             !calculableVertexList.isEmpty();
             calculableVertexList = getVerticesWhoseOrderIsCalculable()) {
            
            SortedMap<Integer, Set<Vertex<E>>> vertexGroupMap = new TreeMap<Integer, Set<Vertex<E>>>();
            for (Vertex<E> vertex : calculableVertexList) {
                Integer minParent = vertex.getMinimumParentOrder();
                Set<Vertex<E>> vertexGroup = vertexGroupMap.get(minParent);
                if (vertexGroup == null) {
                    vertexGroup = new HashSet<Vertex<E>>();
                    vertexGroupMap.put(minParent, vertexGroup);
                }
                vertexGroup.add(vertex);
            }
            
            int order = 0;
            
            Set<Map.Entry<Integer, Set<Vertex<E>>>> vertexGroupEntrySet = vertexGroupMap.entrySet();
            for (Map.Entry<Integer, Set<Vertex<E>>> vertexGroupEntry : vertexGroupEntrySet) {
                Integer key = vertexGroupEntry.getKey();
                
                Set<Vertex<E>> vertexGroup = vertexGroupEntry.getValue();
                
                // Siblings are the vertices of this row whose parent key is smaller (left) or
                // larger (right) than this group's key.
                Set<Vertex<E>> leftSiblings = new HashSet<Vertex<E>>();
                Set<Vertex<E>> rightSiblings = new HashSet<Vertex<E>>();
                
                Set<Map.Entry<Integer, Set<Vertex<E>>>> entrySet = vertexGroupMap.entrySet();
                for (Map.Entry<Integer, Set<Vertex<E>>> entry : entrySet) {
                    Integer aKey = entry.getKey();
                    if (aKey < key) {
                        leftSiblings.addAll(entry.getValue());
                    }
                    else if (aKey > key) {
                        rightSiblings.addAll(entry.getValue());
                    }
                }
                
                List<Vertex<E>> leftSideSubGroup = new ArrayList<Vertex<E>>();
                List<Vertex<E>> rightSideSubGroup = new ArrayList<Vertex<E>>();
                // A vertex goes left only if its nearest shared descendant with some left sibling
                // is strictly closer than with any right sibling. Ties, including sharing no
                // descendant at all, send it right; for example, left distance 1 and right
                // distance 2 place it left.
                for (Vertex<E> vertex : vertexGroup) {
                    int leftDistance = Integer.MAX_VALUE;
                    for (Vertex<E> leftSibling : leftSiblings) {
                        int d = computeShortestDistanceToSharedDescendent(vertex, leftSibling);
                        if (d < leftDistance) {
                            leftDistance = d;
                        }
                    }
                    int rightDistance = Integer.MAX_VALUE;
                    for (Vertex<E> rightSibling : rightSiblings) {
                        int d = computeShortestDistanceToSharedDescendent(vertex, rightSibling);
                        if (d < rightDistance) {
                            rightDistance = d;
                        }
                    }
                    
                    if (leftDistance < rightDistance) {
                        leftSideSubGroup.add(vertex);
                    }
                    else {
                        rightSideSubGroup.add(vertex);
                    }
                }
                
                // Left-leaning vertices take the lower orders of the group's block and
                // right-leaning ones follow, with order continuing to count across groups. Each
                // subgroup's first vertex comes from HashSet iteration order, since the greedy
                // ordering keeps it in place.
                orderByNearsetDescendent(leftSideSubGroup, order);
                order += leftSideSubGroup.size();
                orderByNearsetDescendent(rightSideSubGroup, order);
                order += rightSideSubGroup.size();
            }
        }
    }
    
    /**
     * Giving each source depth 1 lets Vertex.setDepth push depth + 1 down every path, only ever
     * raising it, so each vertex ends at one more than its longest path from a source. With A→B→C
     * plus A→C, C gets depth 3, not 2.
     */
    private void calculateVertexHeight() {
        for (Vertex<E> vertex : sourceList) {
            vertex.setDepth(1);
        }
    }
    
    /**
     * Assigns widths top-down as integer column spans: sources get 1, a vertex with several
     * parents gets the sum of their widths, and the children of a single parent split its width
     * equally. assignedVertexList records every vertex given a width, because scaling and the
     * final reduction apply to all of them.
     */
    protected void calculateVertexWidth() {
        List<Vertex<E>> assignedVertexList = new ArrayList<Vertex<E>>(vertexSet.size()); 
        
        for (Vertex<E> vertex : sourceList) {
            vertex.setWidth(1);
            assignedVertexList.add(vertex);
        }
        
        // Each pass handles vertices whose width is unknown and whose parents all have widths; the
        // loop ends when none remain.
        for (List<Vertex<E>> calculableVertexList = getVerticesWhoseWidthIsCalculable(); 
             !calculableVertexList.isEmpty();
             calculableVertexList = getVerticesWhoseWidthIsCalculable()) {
            
            // First assign all the joining vertices a size equal to the sum of the widths of their parents.
            for (Vertex<E> vertex : calculableVertexList) {
                if (vertex.getIncomingArcCount() > 1) {                 
                    int width = 0;
                    Vertex<E>[] incomingVertices = vertex.getIncomingArcsVertexArray(); 
                    for (Vertex<E> element : incomingVertices) {
                        width += element.getWidth();
                    }
                    vertex.setWidth(width);
                    assignedVertexList.add(vertex);
                }
            }
            
            // Drops the joining vertices just given widths, leaving vertices with one parent, or
            // none, for the split step below.
            calculableVertexList.removeAll(assignedVertexList);
            
            if (!calculableVertexList.isEmpty()) {
                // Then arrange the remaining vertices into the size of their parent
                // then divide that size, by how many siblings there are. 
                Map<Vertex<E>, Set<Vertex<E>>> vertexGroupMap = new HashMap<Vertex<E>, Set<Vertex<E>>>();
                for (Vertex<E> vertex : calculableVertexList) {                    
                    // Expand all of the children that have only one parent:
                    Vertex<E>[] incomingArray = vertex.getIncomingArcsVertexArray(); 
                    // Vertices with no parent are not placed in any group here.
                    if (incomingArray.length == 1) {
                        //Get the parent
                        Vertex<E> parent = incomingArray[0];
                        
                        //Get the parent's children
                        Set<Vertex<E>> childSet = vertexGroupMap.get(parent);
                        if (childSet == null) {
                            childSet = new HashSet<Vertex<E>>();
                            vertexGroupMap.put(parent, childSet);
                        }
                        childSet.add(vertex);
                    }
                }
                
                // First adjust the width for the vertexes requiring them - then do assignments
                long[] groupSizeArray = new long[vertexGroupMap.size()];
                int i = 0;
                for (Map.Entry<Vertex<E>, Set<Vertex<E>>> entry : vertexGroupMap.entrySet()) {
                    Set<Vertex<E>> childSet = entry.getValue();
                    groupSizeArray[i++] = childSet.size();
                } 
                // Get the least common multiple for all the sizes
                long lcm = groupSizeArray[0];
                // lcm becomes the least common multiple of all sibling-group sizes in this pass.
                for (int k = 1; k < groupSizeArray.length; k++) {
                    lcm = EuclideanAlgorithm.lcm(lcm, groupSizeArray[k]);
                }
                
                // If a parent's width is not a multiple of lcm, every assigned width is multiplied
                // by lcm, which keeps their ratios and makes every parent divisible by every group
                // size. Example: P of width 1 with 2 children and Q of width 1 with 3 children
                // give lcm 6. P triggers scaling, so P and Q become 6 and P's children get 3 each.
                // Q is then divisible without further scaling, and its children get 2 each.
                for (Map.Entry<Vertex<E>, Set<Vertex<E>>> entry : vertexGroupMap.entrySet()) {
                    Vertex<E> parent = entry.getKey();
                    Set<Vertex<E>> childSet = entry.getValue();
                    // We may need to scale all the assigned vertices so that the parent width divides evenly among its children.
                    if (parent.getWidth() % lcm != 0) {
                        for (Vertex<E> vertex : assignedVertexList) {
                            vertex.setWidth(vertex.getWidth() * lcm);
                        }
                    }
                    // The division is exact because of the scaling above.
                    long childWidth = parent.getWidth() / childSet.size();
                    for (Vertex<E> child : childSet) {
                        child.setWidth(childWidth);
                        assignedVertexList.add(child);
                    }
                }
            }
        }
        // Divides every width by the gcd of all distinct widths so the table uses the fewest
        // columns. Widths 6, 3 and 2 have gcd 1 and stay as they are, while 6 and 3 become 2 and
        // 1.
        Set<Long> widthSet = new HashSet<Long>();
        if (!assignedVertexList.isEmpty()) {
            for (Vertex<E> vertex : assignedVertexList) {
                widthSet.add(vertex.getWidth());
            }
            Long[] widthArray = new Long[widthSet.size()];
            widthSet.toArray(widthArray);
            long gcd = widthArray[0];
            for (int i = 1; i < widthArray.length; i++) {
                gcd = EuclideanAlgorithm.gcd(gcd, widthArray[i]);
            }
            
            if (gcd > 1) {
                for (Vertex<E> vertex : assignedVertexList) {
                    vertex.setWidth(vertex.getWidth() / gcd);
                }
            }
        }
    }
    
    /**
     * A vertex with no parents counts as having known parent widths.
     */
    private List<Vertex<E>> getVerticesWhoseWidthIsCalculable() {
        List<Vertex<E>> result = new ArrayList<Vertex<E>>();
        
        for (Vertex<E> vertex : vertexSet) {
            if (vertex.getWidth() == Vertex.UNKNOWN && vertex.isParentWidthKnown()) {
                result.add(vertex);
            }
        }
        
        return result;
    }
    
    /**
     * Collects vertices without an order whose parents all have one, and requires them to share a
     * depth; depth stays -1 until the first such vertex sets it. It throws if any of them has no
     * depth, which is the case for vertices not reachable from sourceList.
     */
    private List<Vertex<E>> getVerticesWhoseOrderIsCalculable() {
        int depth = -1;
        
        List<Vertex<E>> result = new ArrayList<Vertex<E>>();
        
        for (Vertex<E> vertex : vertexSet) {
            if (vertex.getOrder() == Vertex.UNKNOWN && vertex.isParentOrderKnown()) { 
                if (vertex.getDepth() == Vertex.UNKNOWN) {
                    // An order cannot be calculated until a depth has been assigned.
                    throw new RuntimeException("The depth of a vertex must be known in order to calculate its order.");
                }
                else if (depth == -1) {
                    depth = vertex.getDepth();
                }
                else if (depth != vertex.getDepth()) {
                    throw new RuntimeException("This method should only return vertices at the same depth!");
                }
                result.add(vertex);
            }
        }
        
        return result;
    }
}
