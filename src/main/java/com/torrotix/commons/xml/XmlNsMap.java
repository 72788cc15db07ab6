/*
 * Maps namespace prefixes to URIs for NamespaceContext lookups, built from explicit pairs or by
 * walking an element's ancestors. Both factories produce a plain prefix map that the private
 * constructor validates and normalizes. It rejects nulls and any rebinding of the reserved xml and
 * xmlns URIs, installs their fixed bindings and ensures a default "" entry. It then derives the
 * reverse URI-to-prefixes index. Both maps are never changed afterwards, so lookups read fixed
 * state.
 */
package com.torrotix.commons.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Maps XML namespace prefixes to URIs.  Useful when there aren't any nodes in
 * the tree that have all the required namespaces declared.
 */
class XmlNsMap
implements NamespaceContext {
    // attributes
    private static final Logger log = Logger.getLogger(XmlNsMap.class);

    // associations
    private final Map<String, String> prefix2namespace;
    /**
     * Reverse index built once in the constructor; one URI may have several prefixes.
     */
    private final Map<String, Set<String>> namespace2prefixes;

    // operations
    /**
     * @param prefixNamespacePairs A map of namespaces, in pair-wise <code>prefix, namespace</code> order.
     *   Neither the prefix nor the namespace may be <code>null</code>.
     */
    public static XmlNsMap build(String...prefixNamespacePairs) {
        // there is no way to prevent conflicts in this case
        Map<String, String> prefix2namespace;
        // Null or empty input gives a map holding only the reserved and default bindings added by
        // the constructor.
        if (prefixNamespacePairs == null || prefixNamespacePairs.length == 0) {
            prefix2namespace = new HashMap<>();
        }
        else {
            // An odd count leaves a prefix without a URI, so it is rejected.
            if (prefixNamespacePairs.length % 2 != 0) {
                throw new IllegalArgumentException();
            }

            prefix2namespace = new HashMap<>();
            String prefix;
            String namespace;
            // Steps through pairs by their second slot. For ("a","urn:x","b","urn:y"), i=1 maps a
            // to urn:x and i=3 maps b to urn:y. A repeated prefix keeps its last URI.
            for (int i=1; i<prefixNamespacePairs.length; i+=2) {
                prefix = prefixNamespacePairs[i-1];
                namespace = prefixNamespacePairs[i];

                if (prefix == null || namespace == null) {
                    throw new NullPointerException();
                }

                prefix2namespace.put(prefix, namespace);
            }
        }

        return new XmlNsMap(prefix2namespace);
    }

    /**
     * Returns an {@code XmlNsMap} containing all namespaces in scope within the
     * given element's context.  The returned map contains namespaces specified
     * on the element, as well as on its ancestors; the nearest declaration of
     * each prefix wins.
     *
     * @param scope    An element whose namespace scope is required.
     *
     * @return    A new XmlNsMap containing the given element's namespaces.
     */
    static XmlNsMap build(Element scope) {
        // Throws a NullPointerException naming the parameter.
        if (scope == null) {
            throw new NullPointerException("scope");
        }

        // nearest declaration of each prefix wins
        Map<String, String> prefix2namespace = new HashMap<>();

        String prefix;
        String namespace;

        // Walks from the given element up through its ancestors. Because the nearest element is
        // visited first, the containsKey checks let a closer declaration win.
        boolean looping = true;

        while (looping) {
            // add current node namespace
            prefix = scope.getPrefix();
            namespace = scope.getNamespaceURI();

            // A missing prefix is the default namespace, stored under "".
            if (prefix == null) {
                prefix = "";
            }

            if (namespace == null) {
                namespace = "";
            }

            if (!prefix2namespace.containsKey(prefix)) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding namespace {" + prefix + "}={" + namespace + "}");
                }

                prefix2namespace.put(prefix, namespace);
            }

            // attribute namespaces
            NamedNodeMap attributes = scope.getAttributes();
            Attr attribute;

            // Each attribute may add a binding too; namespace declarations and ordinary prefixed
            // attributes are handled differently below.
            for (int i=0; i<attributes.getLength(); i++) {
                attribute = (Attr) attributes.item(i);
                namespace = attribute.getNamespaceURI();

                // The multi-line dump is built only when trace logging is enabled, so attribute
                // loops cost nothing extra otherwise.
                if (log.isTraceEnabled()) {
                    String nl = System.getProperty("line.separator");

                    StringBuilder builder = new StringBuilder();

                    builder
                        .append("Attribute:")
                        .append(nl);
                    builder
                        .append("  NS: ").append(attribute.getNamespaceURI())
                        .append(nl);
                    builder
                        .append("  NN: ").append(attribute.getNodeName())
                        .append(nl);
                    builder
                        .append("  N: ").append(attribute.getName())
                        .append(nl);
                    builder
                        .append("  P: ").append(attribute.getPrefix())
                        .append(nl);
                    builder
                        .append("  LN: ").append(attribute.getLocalName())
                        .append(nl);
                    builder
                        .append("  C: ").append(attribute.getValue());

                    log.trace(builder);
                }

                // xmlns = {http://www.w3.org/2000/xmlns/}xmlns:SOMENS
                if ("http://www.w3.org/2000/xmlns/".equals(namespace)) {
                    // For xmlns:p="urn:1" the local name is "p"; for a bare xmlns="urn:1" it is
                    // "xmlns", remapped to "" as the default. The declared URI is the attribute
                    // value.
                    prefix = attribute.getLocalName();

                    if ("xmlns".equals(prefix)) {
                        prefix = "";
                    }

                    namespace = attribute.getValue();
                }
                else {
                    // A non-declaration attribute contributes its own prefix and namespace, e.g.
                    // xml:lang gives "xml", later replaced by the constructor.
                    prefix = attribute.getPrefix();

                    // An unprefixed attribute is in no namespace and says nothing about the
                    // default namespace.
                    if (prefix == null) {
                        continue;
                    }
                }

                if (prefix == null) {
                    prefix = "";
                }

                if (namespace == null) {
                    namespace = "";
                }

                if (!prefix2namespace.containsKey(prefix)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding namespace {" + prefix + "}={" + namespace + "}");
                    }

                    prefix2namespace.put(prefix, namespace);
                }
            }

            // go up one level
            Node parent = scope.getParentNode();

            // Stops at the root: a missing parent, a document or a document fragment ends the
            // walk.
            if (parent == null) {
                looping = false;
            }
            else {
                short type = parent.getNodeType();

                if (type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE) {
                    looping = false;
                }
                else {
                    // Any other parent type is cast to Element for the next round.
                    scope = (Element) parent;
                }
            }
        }

        return new XmlNsMap(prefix2namespace);
    }

    /**
     * Constructor.
     *
     * @param prefix2namespace  A map of namespaces, keyed by prefix.
     *      Neither keys nor values may be <code>null</code>.
     */
    private XmlNsMap(Map<String, String> prefix2namespace) {
        // The given map is kept and edited in place, not copied.
        if (prefix2namespace == null) {
            throw new NullPointerException("prefix2namespace");
        }

        this.prefix2namespace = prefix2namespace;

        // Null keys and values are checked here because the factories only partly prevent them.
        if (this.prefix2namespace.containsKey(null)) {
            throw new IllegalArgumentException();
        }

        if (this.prefix2namespace.containsValue(null)) {
            throw new IllegalArgumentException();
        }

        // Caller bindings for the reserved prefixes are dropped first, so the checks below only
        // catch the reserved URIs under other prefixes.
        this.prefix2namespace.remove("xml");
        this.prefix2namespace.remove("xmlns");

        if (this.prefix2namespace.containsValue("http://www.w3.org/XML/1998/namespace")) {
            throw new IllegalArgumentException();
        }

        if (this.prefix2namespace.containsValue("http://www.w3.org/2000/xmlns/")) {
            throw new IllegalArgumentException();
        }

        // The reserved prefixes always map to their fixed URIs whatever the input held.
        this.prefix2namespace.put("xml", "http://www.w3.org/XML/1998/namespace");
        this.prefix2namespace.put("xmlns", "http://www.w3.org/2000/xmlns/");

        String defaultNamespace = this.prefix2namespace.get("");

        // Guarantees a default entry, so an unbound default namespace resolves to "".
        if (defaultNamespace == null) {
            this.prefix2namespace.put("", "");
        }

        // populate namespace-to-prefixes map
        this.namespace2prefixes = new HashMap<>();

        String prefix;
        String namespace;
        Set<String> prefixes;

        // Inverts the finished map; with p and q both bound to urn:1, urn:1 maps to {p, q}.
        for (Map.Entry<String, String> e : prefix2namespace.entrySet()) {
            prefix = e.getKey();
            namespace = e.getValue();

            prefixes = this.namespace2prefixes.get(namespace);

            if (prefixes == null) {
                prefixes = new HashSet<>();
                this.namespace2prefixes.put(namespace, prefixes);
            }

            prefixes.add(prefix);
        }
    }

    /**
     * Gets the namespace for the given prefix.
     *
     * @param prefix    A namespace prefix, including empty.
     *
     * @return The corresponding namespace, or empty string when unknown.
     */
    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException();
        }

        String result = this.prefix2namespace.get(prefix);

        // Unknown prefixes give "" rather than null, matching the NamespaceContext convention for
        // unbound prefixes.
        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * From {@link NamespaceContext#getPrefix(String)}
     *
     * @param   namespaceURI    the namespace URI to look up
     * @return                  one of the prefixes mapped to the namespace URI
     * @throws IllegalArgumentException if the namespace URI is null
     */
    @Override
    public String getPrefix(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }

        Set<String> prefixes = this.namespace2prefixes.get(namespaceURI);
        String result;

        // An unknown URI gives null.
        if (prefixes == null) {
            result = null;
        }
        else {
            // When a URI has several prefixes the pick follows HashSet iteration order, so which
            // one is returned is not defined.
            result = prefixes.iterator().next();
        }

        return result;
    }

    /**
     * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
     */
    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }

        Set<String> prefixes = this.namespace2prefixes.get(namespaceURI);
        Iterator<String> result;

        if (prefixes == null) {
            result = Collections.<String>emptyList().iterator();
        }
        else {
            // The unmodifiable wrapper stops callers from editing the index through
            // Iterator.remove.
            result = Collections.unmodifiableSet(prefixes).iterator();
        }

        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.prefix2namespace.toString();
    }
}
