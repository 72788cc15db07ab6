/*
 * Parses gate JSON into a tree of operator nodes and evaluates it against the status ids of a
 * version or snapshot using three-valued logic. Construction enforces a fixed shape: a single
 * top-level OR, whose children are all ANDs, whose children are status literals or NOTs, with each
 * NOT wrapping exactly one literal. An empty object instead becomes a node that always passes.
 * Literals look up their status once, through the shared statusFactory. During evaluation, a
 * literal for a deleted status or for a status of another type yields DO_NOT_CARE. AND and OR
 * ignore DO_NOT_CARE, and a result that is still DO_NOT_CARE at the end counts as passing.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class GateTree {

    /**
     * DO_NOT_CARE is the identity for both and and or, which is why it seeds the reductions;
     * toBoolean treats it as true.
     */
    enum TruthValue {
        TRUE,
        FALSE,
        DO_NOT_CARE;

        public boolean toBoolean() {
            return this != FALSE;
        }

        public static TruthValue of(boolean b) {
            if (b) {
                return TRUE;
            }
            return FALSE;
        }

        /**
         * For example, DO_NOT_CARE.and(FALSE) is FALSE and TRUE.and(DO_NOT_CARE) is TRUE.
         */
        TruthValue and(TruthValue rhs) {
            if (this == DO_NOT_CARE) {
                return rhs;
            }
            if (rhs == DO_NOT_CARE) {
                return this;
            }
            return of(this.toBoolean() && rhs.toBoolean());
        }

        TruthValue or(TruthValue rhs) {
            if (this == DO_NOT_CARE) {
                return rhs;
            }
            if (rhs == DO_NOT_CARE) {
                return this;
            }
            return of(this.toBoolean() || rhs.toBoolean());
        }

        /**
         * Negating an ignored literal leaves it ignored, so NOT of a deleted or wrong-type status
         * still does not affect the AND.
         */
        TruthValue not() {
            if (this == DO_NOT_CARE) {
                return this;
            }
            return of(!this.toBoolean());
        }
    }

    /**
     * Declared as an inner class so that node constructors can call the enclosing createNode and
     * LiteralNode can use the enclosing statusFactory.
     */
    abstract class Node {

        final ArrayList<Node> children;

        /**
         * Each element is either an object, parsed recursively through createNode, or a UUID
         * string, which becomes a literal. optJSONObject returns null for non-objects, so strings
         * fall through to the second check. Anything else, such as a number, throws.
         */
        Node(JSONArray json) throws JSONException {
            children = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject operator = json.optJSONObject(i);
                Object uuid = json.opt(i);
                if (operator != null) {
                    children.add(createNode(operator));
                }
                else if (uuid instanceof String && UUIDUtil.isUUID((String)uuid)) {
                    children.add(new LiteralNode(UUIDUtil.fromString((String) uuid)));
                }
                else {
                    throw new IllegalArgumentException(
                        String.format("Environment gate array must contain a JSON Object or valid UUID: %s", uuid));
                }
            }
        }

        /**
         * Leaf constructor; children stays null, so getChildren must not be used on literal or
         * empty-gate nodes.
         */
        Node() {
            children = null;
        }

        abstract TruthValue value(StatusList statuses);

        ArrayList<Node> getChildren() {
            return children;
        }
    }

    class EmptyGateNode extends Node {

        EmptyGateNode() {
            super();
        }

        @Override
        TruthValue value(StatusList statuses) {
            return TruthValue.TRUE;
        }
    }

    class AndNode extends Node {

        AndNode(JSONArray children) throws JSONException {
            super(children);
            // The emptiness check is on the raw JSON array; the type check is on the parsed
            // children, so nested OR nodes are rejected here.
            if (children.length() == 0
                    || !getChildren().stream().allMatch(c -> c instanceof NotNode || c instanceof LiteralNode)) {
                throw new IllegalArgumentException(
                    "Environment Gate AND operator must contain at least one version ID literal or NOT operator.");
            }
        }

        @Override
        TruthValue value(StatusList statuses) {
            // If every child is DO_NOT_CARE, the AND stays DO_NOT_CARE and so counts as passing.
            return children.stream().map(n -> n.value(statuses)).reduce(TruthValue.DO_NOT_CARE, TruthValue::and);
        }
    }

    class OrNode extends Node {

        OrNode(JSONArray children) throws JSONException {
            super(children);
            if (children.length() == 0
                    || !getChildren().stream().allMatch(c -> c instanceof AndNode)) {
                throw new IllegalArgumentException(
                    "Environment Gate OR operator must contain at least one AND operator.");
            }
        }

        @Override
        TruthValue value(StatusList statuses) {
            // Example: children AND(TRUE,FALSE)=FALSE and AND(DO_NOT_CARE)=DO_NOT_CARE reduce as
            // DO_NOT_CARE.or(FALSE)=FALSE, then FALSE.or(DO_NOT_CARE)=FALSE, so the gate fails.
            return children.stream().map(n -> n.value(statuses)).reduce(TruthValue.DO_NOT_CARE, TruthValue::or);
        }
    }

    class NotNode extends Node {

        NotNode(JSONArray children) throws JSONException {
            super(children);
            // Short-circuiting means getChild runs only when exactly one element was given; each
            // JSON element either adds a child or throws, so the sizes match.
            if (children.length() != 1 || !(getChild() instanceof LiteralNode)) {
                throw new IllegalArgumentException(
                    "Environment Gate NOT operator must contain exactly one version ID literal.");
            }
        }

        @Override
        TruthValue value(StatusList statuses) {
            return getChild().value(statuses).not();
        }

        private Node getChild() {
            return children.get(0);
        }
    }

    class LiteralNode extends Node {

        private final Status status;

        LiteralNode(UUID uuid) {
            super();
            // The status is fetched once when the tree is built; a null uuid is rejected
            // immediately.
            this.status = statusFactory.getStatus(Objects.requireNonNull(uuid));
        }

        @Override
        TruthValue value(StatusList statuses) {
            // A VERSION status is ignored when checking a snapshot and the reverse, as are deleted
            // statuses.
            if (this.status.getType() != statuses.type || this.status.isDeleted()) {
                return TruthValue.DO_NOT_CARE;
            }
            return TruthValue.of(statuses.contains(this.status.getId()));
        }
    }

    /**
     * Pairs the status ids with the kind of object they came from; LiteralNode reads type directly
     * to decide whether a literal applies.
     */
    static class StatusList {

        private final Collection<UUID> statuses;
        private final Status.StatusType type;

        public StatusList(Collection<UUID> statuses, Status.StatusType type) {
            this.statuses = statuses;
            this.type = type;
        }

        public boolean contains(UUID s) {
            return statuses.contains(s);
        }

        public Status.StatusType getType() {
            return type;
        }
    }

    private final Node root;
    private final StatusFactory statusFactory;

    GateTree(StatusFactory statusFactory, JSONObject gateJSON) throws JSONException {
        this.statusFactory = Objects.requireNonNull(statusFactory);
        // An empty object yields EmptyGateNode; anything else must parse to an OrNode, so a bare
        // AND, NOT or literal at the top level is rejected.
        if (gateJSON.length() == 0) {
            // empty gate passes everything
            this.root = new EmptyGateNode();
        } else {
            this.root = createNode(gateJSON);
            if (!(root instanceof OrNode)) {
                throw new IllegalArgumentException("Environment Gate expects one OR clause as top level operator.");
            }
        }
    }

    GateTree(JSONObject gateJSON) throws JSONException {
        this(FactoryLookup.getStatusFactory(), gateJSON);
    }

    public boolean passes(Snapshot snapshot) {
        // Only the ids of the snapshot's attached statuses are kept; evaluation checks membership
        // in that list.
        List<UUID> statusList =
            snapshot.getStatusList().stream().map(s -> s.getStatus().getId()).collect(Collectors.toList());
        return root.value(new StatusList(statusList, Status.StatusType.SNAPSHOT)).toBoolean();
    }

    public boolean passes(Version version) {
        List<UUID> statusList =
            version.getStatusList().stream().map(s -> s.getStatus().getId()).collect(Collectors.toList());
        return root.value(new StatusList(statusList, Status.StatusType.VERSION)).toBoolean();
    }

    private Node createNode(JSONObject json) throws JSONException {
        // Each operator object must have exactly one key; zero keys and two or more keys both
        // throw.
        Iterator<String> itr = json.keys();
        if (!itr.hasNext()) {
            throw new IllegalArgumentException("Environment Gates can have exactly one base operator.");
        }
        String key = itr.next();
        if (itr.hasNext()) {
            throw new IllegalArgumentException("Environment Gates can have exactly one base operator.");
        }
        // Keys are matched case-sensitively, so "or" or "And" fall to the default branch and
        // throw.
        switch (key) {
            case "OR":
                return new OrNode(json.getJSONArray(key));
            case "AND":
                return new AndNode(json.getJSONArray(key));
            case "NOT":
                return new NotNode(json.getJSONArray(key));
            default:
                throw new IllegalArgumentException("Environment Gate objects must use valid operands OR, AND or NOT.");
        }
    }

}
