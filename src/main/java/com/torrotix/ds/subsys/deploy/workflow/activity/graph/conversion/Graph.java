/*
 * Directed graph over entities of type E, each wrapped in exactly one Vertex. data2vertex maps
 * entity to vertex and vertexSet holds the vertices. sourceList holds vertices with no incoming
 * arcs and sinkList those with no outgoing arcs. Arcs themselves live inside the Vertex objects,
 * and every mutator updates the indexes alongside them. An entity must get its vertex through
 * createVertex before addArc or removeArc can link it. Arc is an immutable value pair built on
 * demand by getArcSet.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Classes which implements a graph.
 */
public class Graph<E> implements Serializable, Cloneable {

    /**
     * Used only for trace messages around duplicate.
     */
    private static final Logger log = Logger.getLogger(Graph.class);
    private static final long serialVersionUID = -53535995287236706L;

    /**
     * An arc or relationship among two nodes/vertices in a graph.
     *
     * This class is not mutable.
     *
     */
    public static class Arc<E> implements Serializable {

        private static final long serialVersionUID = -1770027537718830019L;

        /**
         * Origin vertex; the constructor rejects null, so it is never null afterwards.
         */
        private Vertex<E> from;

        /**
         * The entity on the other side of the arc.
         */
        private Vertex<E> to;

        /**
         * The cached hash code for this object.
         */
        private int hashCode;

        /**
         * Constructs an instance from an input object and an output object.
         *
         * The arc is oriented from "from" -> "to"
         *
         * @param from an origin vertex entity.
         * @param to A destination vertex entity.
         */
        public Arc(Vertex<E> from, Vertex<E> to) {
            // Both setters run before the hash is computed, so a null endpoint throws
            // IllegalArgumentException before calculateHashCode would dereference it.
            setFrom(from);
            setTo(to);

            calculateHashCode();
        }

        /**
         * Gets this arc's origin vertex entity.
         *
         * @return An origin vertex entity. Is never <code>null</code>.
         */
        public Vertex<E> getFrom() {
            return from;
        }

        /**
         * Private setter sets the origin vertex entity for this arc.
         * This setter is private in order to maintain immutability.
         *
         * @param from A non-null origin vertex entity.
         * @throws IllegalArgumentException if <code>from</code> parameter is <code>null</code>.
         */
        private void setFrom(Vertex<E> from) {
            if (from == null) {
                throw new IllegalArgumentException("The parameter 'from' must be non-null.");
            }
            this.from = from;
        }

        /**
         * Gets this arc's destination vertex entity.
         *
         * @return An destination vertex entity. Is never <code>null</code>.
         */
        public Vertex<E> getTo() {
            return to;
        }

        /**
         * Private setter sets the destination vertex entity for this arc.
         * This setter is private in order to maintain immutability.
         *
         * @param to A non-null destination vertex entity.
         * @throws IllegalArgumentException if <code>to</code> parameter is <code>null</code>.
         */
        private void setTo(Vertex<E> to) {
            if (to == null) {
                throw new IllegalArgumentException("The parameter 'to' must be non-null.");
            }
            this.to = to;
        }

        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }

            // Exact class comparison, so an instance of a subclass is never equal to a plain Arc.
            if (!this.getClass().equals(that.getClass())) {
                return false;
            }

            Arc<E> thatArc = (Arc<E>) that;

            // Direction matters: Arc(a, b) and Arc(b, a) are not equal.
            return this.getTo().equals(thatArc.getTo()) && this.getFrom().equals(thatArc.getFrom());
        }

        private void calculateHashCode() {
            // hash = 11 ^ 7·to ^ 5·from. With to.hashCode() 1 and from.hashCode() 2 this gives 11
            // ^ 7 ^ 10 = 6. The reversed arc gives 11 ^ 14 ^ 5 = 0, so opposite directions usually
            // land in different buckets.
            hashCode = 11;
            hashCode ^= 7 * this.getTo().hashCode();
            hashCode ^= 5 * this.getFrom().hashCode();
        }

        @Override
        public int hashCode() {
            // Returns the value cached at construction, which is sound because both endpoints are
            // fixed from then on.
            return hashCode;
        }
    } // class Arc.


    protected Set<Vertex<E>> vertexSet;
    /**
     * Keyed by the entity's equals and hashCode, so two equal entities can never have separate
     * vertices.
     */
    protected Map<E, Vertex<E>> data2vertex;
    /**
     * A new vertex enters both lists; addArc and removeArc move vertices out of and back into them
     * as arcs change.
     */
    protected List<Vertex<E>> sourceList;
    protected List<Vertex<E>> sinkList;
    /**
     * Passed to every Vertex this graph creates; its effect is decided inside Vertex.
     */
    protected boolean allowMultipleInheritance;

    /**
     * Default constructor
     */
    public Graph() {
        // The default graph disallows multiple inheritance.
        this(false);
    }

    /**
     * Parametrized constructor
     * @param allowMultipleInheritance define if the graph support multiple inheritance
     */
    public Graph(boolean allowMultipleInheritance) {
        vertexSet = new HashSet<Vertex<E>>();
        data2vertex = new HashMap<E, Vertex<E>>();
        sourceList = new ArrayList<Vertex<E>>();
        sinkList = new ArrayList<Vertex<E>>();
        this.allowMultipleInheritance = allowMultipleInheritance;
    }

    /**
     * Returns the duplication of the actual graph.
     * The elements are not cloned, duplicated object has the same entities as the original graph.
     */
    @SuppressWarnings("unchecked")
    public Graph<E> duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        Graph<E> result = null;
        try {
            // super.clone copies field references only, so each collection is rebuilt below.
            // Adding or removing vertices in one graph then leaves the other's indexes alone. The
            // Vertex objects are still shared, so arcs changed through one graph show in both.
            result = (Graph<E>) super.clone();

            result.vertexSet = new HashSet<Vertex<E>>(vertexSet);
            result.data2vertex = new HashMap<E, Vertex<E>>(data2vertex);
            result.sourceList = new ArrayList<Vertex<E>>(sourceList);
            result.sinkList = new ArrayList<Vertex<E>>(sinkList);
            result.allowMultipleInheritance = this.allowMultipleInheritance;
        }
        catch (CloneNotSupportedException e) {
            // should never happen
            throw new AssertionError(e);
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        return result;
    }

    /**
     * Returns the entities in an array.
     */
    public Object[] getDataArray() {
        // Order follows the HashMap, not the order in which vertices were created.
        return data2vertex.keySet().toArray();
    }
    
    /**
     * Returns the entities in an set.
     * @return an unmodifiable set containing the entities.
     */
    public Set<E> getDataSet() {
        // The set is a live view, so it reflects vertices created or removed after the call.
        return Collections.unmodifiableSet(data2vertex.keySet());
    }

    /**
     * Create a new vertex associated with the given data
     * @param data the entity associated with the vertex
     * @return a vertex associated
     */
    public Vertex<E> createVertex(E data) {
        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }

        // A new vertex has no arcs, so it is both a source and a sink. An existing entity throws
        // IllegalStateException and leaves the graph unchanged.
        Vertex<E> result = getVertex(data);
        if (result == null) {
            // vertex does not exist
            result = new Vertex<E>(data, allowMultipleInheritance);
            data2vertex.put(data, result);
            vertexSet.add(result);
            sourceList.add(result);
            sinkList.add(result);
        }
        else {
            // vertex already exists
            throw new IllegalStateException("Vertex already exists: " + data);
        }

        return result;
    }

    /**
     * Removes the vertex associated with the entity from the graph, it optionally remove the children.
     *
     * @return true if the vertex was removed.
     */
    public boolean removeVertex(E data, boolean cascade) {
        boolean result = false;

        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }

        // An unknown entity throws IllegalStateException rather than returning false, so false is
        // never returned.
        Vertex<E> vertex = getVertex(data);

        if (vertex != null) {
            result = removeVertex(vertex, cascade);
        }
        else {
            // vertex does not exist
            throw new IllegalStateException("Vertex does not exists: " + data);
        }
        return result;
    }


    /**
     * Removes a vertex from the graph, it optionally removes the children.
     *
     * @return true if the vertex was removed.
     */
    public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
        boolean result = false;

        if (vertex == null) {
            throw new IllegalArgumentException("Vertex object is null");
        }

        if (vertexSet.contains(vertex)) {
            // Neighbour arrays are snapshotted before any arc changes, so the loops below see the
            // original parents and children.
            Vertex<E>[] incomingArray = vertex.getIncomingArcsVertexArray();
            Vertex<E>[] outgoingArray = vertex.getOutgoingArcsVertexArray();
            if (incomingArray.length > 1 && cascade == false) {
                // removing vertex would orphan some children
            }

            // remove the arcs from all this node's parents
            for (Vertex<E> element : incomingArray) {
                // Detaching from every parent first means no parent points at the vertex once it
                // leaves the indexes.
                element.removeArcTo(vertex);
            }

            if (cascade == true) {
                // remove all sub tree

                // update the sourceList, it can simply remove the targeted vertex
                // since its subvertices can't become a source vertex

                // update the sinkList, it can be done at the same time as the sub tree removal.
                // Every node that has no descendant is a sink.
                for (Vertex<E> element : outgoingArray) {
                    // remove the sub tree
                    if (vertexSet.contains(element)) {
                        removeVertex(element, cascade);
                    }
                }
                // update the sink list for the parent
                for (int i = 0; i < incomingArray.length; i++) {
                    // A parent whose only children were removed becomes a sink.
                    if (incomingArray[i].hasChild() == false && sinkList.contains(incomingArray[i]) == false) {
                        sinkList.add(incomingArray[i]);
                    }
                }
            }
            else {
                // only remove the targeted vertex and update the graph
                for (Vertex<E> element : outgoingArray) {
                    // remove the arcs to all children of this vertex
                    vertex.removeArcTo(element);
                }

                // make a link between all parents and the child.
                for (int i = 0; i < incomingArray.length; i++) {
                    for (int j = 0; j < outgoingArray.length; j++) {
                        // the vertex is going to be removed, it is irrelevant to
                        // add an arc for it.

                        // add an arc only if the destination is not an
                        // ancestor of the source
                        if (outgoingArray[j].isAncestor(incomingArray[i]) == false) {
                            // Splices parents directly to children: P→V→C becomes P→C. Two parents
                            // and two children give up to four new arcs, and an arc is skipped
                            // where it would close a cycle.
                            incomingArray[i].addArcTo(outgoingArray[j]);
                        }
                    }
                }

                // update the lists of the sources and sinks

                // update the sinkList.
                for (int i = 0; i < incomingArray.length; i++) {
                    if (incomingArray[i].hasChild() == false) {
                        sinkList.add(incomingArray[i]);
                    }
                }

                // update the sourceList
                for (int i = 0; i < outgoingArray.length; i++) {
                    // A child left without any parent becomes a source.
                    if (outgoingArray[i].hasAncestor() == false) {
                        sourceList.add(outgoingArray[i]);
                    }
                }
            }

            // delete all relation to the targeted vertex
            data2vertex.remove(vertex.getData());
            vertexSet.remove(vertex);
            sourceList.remove(vertex);
            sinkList.remove(vertex);
            result = true;
        }
        else {
            // vertex does not exist
            throw new IllegalStateException("Vertex does not exists: " + vertex.getData());
        }
        return result;
    }

    /**
     * Returns the vertex in an array.
     */
    @SuppressWarnings("unchecked")
    public Vertex<E>[] getVertexArray() {
        // Order follows the HashSet, so callers cannot rely on it.
        return vertexSet.toArray(new Vertex[] {});
    }

    /**
     * Gets the number of vertices in this graph.
     */
    public int getVertexCount() {
        return vertexSet.size();
    }

    /**
     * Retrieve the data that were put in the vertices of this graph
     * @return an array containing the data
     */
    public Object[] getVertexDataArray() {
        return data2vertex.keySet().toArray();
    }

    /**
     * Get all vertex in the graph that has no ancestor
     * @return an array containing the vertex
     */
    @SuppressWarnings("unchecked")
    public Vertex<E>[] getSourceVertexArray() {
        return sourceList.toArray(new Vertex[] {});
    }

    /**
     * Get the number of vertex in this graph that has no ancestor
     * @return the number of vertex
     */
    public int getSourceVertexCount() {
        return sourceList.size();
    }

    /**
     * Get all vertex in the graph that has no children
     * @return an array containing the vertex
     */
    @SuppressWarnings("unchecked")
    public Vertex<E>[] getSinkVertexArray() {
        return sinkList.toArray(new Vertex[] {});
    }

    /**
     * Get the number of vertex in this graph that has no children
     * @return the number of vertex
     */
    public int getSinkVertexCount() {
        return sinkList.size();
    }

    public void updateAllVerticesDepth() {
        for (Vertex<E> v : this.getSourceVertexArray()) {
            // Only sources are given depth 1 here; any propagation to descendants happens inside
            // Vertex.setDepth.
            v.setDepth(1);
        }
    }

    public Set<Arc<E>> getArcSet() {
        // Builds a fresh set on every call from each vertex's outgoing arcs; equal arcs collapse
        // because Arc defines equals and hashCode.
        Set<Arc<E>> arcSet = new HashSet<Arc<E>>();
        for (Vertex<E> from : vertexSet) {
            Vertex<E>[] to = from.getOutgoingArcsVertexArray();
            for (int j = 0; j < to.length; j++) {
                arcSet.add(new Arc<E>(from, to[j]));
            }
        }
        return arcSet;
    }

    /**
     * Adds an arc from the vertex of <code>fromData</code> to the vertex of <code>toData</code>.
     *
     * @param fromData The source entity.
     * @param toData The destination entity.
     */
    public void addArc(E fromData, E toData) {
        // Both entities are looked up before any change, so an unknown one throws
        // IllegalArgumentException and no arc is added.
        Vertex<E> from = getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        }
        Vertex<E> to = getVertex(toData);
        if (to == null) {
            throw new IllegalArgumentException("No Vertex found for destination data: " + toData);
        }
        addArc(from, to);
    }

    /**
     * Adds an arc from the vertex <code>from</code> to the vertex <code>to</code>.
     *
     * @param from The source vertex.
     * @param to The destination vertex.
     */
    public void addArc(Vertex<E> from, Vertex<E> to) {
        if (vertexSet.contains(from) == false) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }
        if (vertexSet.contains(to) == false) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }

        // Once linked, from is no longer a sink and to no longer a source; ArrayList.remove does
        // nothing when the vertex is already absent.
        from.addArcTo(to);
        sinkList.remove(from);
        sourceList.remove(to);
    }

    /**
     * Removes an arc from the vertex of <code>fromData</code> to the vertex of <code>toData</code>.
     *
     * @param fromData The source entity.
     * @param toData The destination entity.
     */
    public void removeArc(E fromData, E toData) {
        Vertex<E> from = getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        }
        Vertex<E> to = getVertex(toData);
        if (to == null) {
            throw new IllegalArgumentException("No Vertex found for destination data: " + toData);
        }
        removeArc(from, to);
    }

    /**
     * Removes an arc from the vertex <code>from</code> to the vertex <code>to</code>.
     *
     * @param from The source vertex.
     * @param to The destination vertex.
     */
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        if (vertexSet.contains(from) == false) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }
        if (vertexSet.contains(to) == false) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }

        // After unlinking, each end is re-added to sourceList or sinkList when it has lost its
        // last parent or child.
        from.removeArcTo(to);
        if (to.hasAncestor() == false) {
            sourceList.add(to);
        }
        if (from.hasChild() == false) {
            sinkList.add(from);
        }
    }

    /**
     * Returns the vertex associated to a given entity.
     *
     * @param data The entity who's vertex is to be retrieved.
     * @return The vertex associated with the entity.
     */
    public Vertex<E> getVertex(E data) {
        // Returns null for an entity with no vertex, which the callers above turn into exceptions.
        return data2vertex.get(data);
    }

    /**
     * Indicates whether this graph contains the given entity.
     *
     * @param data The entity to be checked.
     * @return <code>true</code> if this graph contains the given entity.
     */
    public boolean contains(Object data) {
        // Accepts any Object, so a value of another type simply returns false.
        return data2vertex.containsKey(data);
    }

    /**
     * Indicates whether this graph contains the given vertex.
     *
     * @param vertex The vertex to be checked.
     * @return <code>true</code> if this graph contains the given vertex.
     */
    public boolean containsVertex(Vertex<E> vertex) {
        // Checks membership by the vertex itself, unlike contains, which checks by entity.
        return vertexSet.contains(vertex);
    }

} // class Graph
