/*
 * A NamespaceContext over a fixed prefix-to-URI map, so XPath expressions can use the prefixes a
 * document declares. The xml and xmlns prefixes keep their reserved bindings; an unknown prefix
 * maps to no namespace.
 */
package com.torrotix.air.property.prop_def.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class NamespaceContextMap implements NamespaceContext {

    private final Map<String, String> prefixToUri;

    /**
     * @param prefixToUri the bindings, prefix to namespace URI; copied
     */
    public NamespaceContextMap(Map<String, String> prefixToUri) {
        // Copied so later changes to the caller's map do not change the bindings this context
        // reports.
        this.prefixToUri = new HashMap<String, String>(prefixToUri);
    }

    @Override
    public String getNamespaceURI(String prefix) {
        // NamespaceContext requires an IllegalArgumentException for a null prefix.
        if (prefix == null) {
            throw new IllegalArgumentException("Prefix cannot be null");
        }
        // The reserved prefixes are answered before the map is read, so an entry for xml or xmlns
        // cannot rebind them.
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        String uri = prefixToUri.get(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        // When several prefixes are bound to one URI, the one returned follows HashMap iteration
        // order and is not fixed.
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("Namespace URI cannot be null");
        }
        List<String> result = new ArrayList<String>();
        // A reserved URI yields only its reserved prefix, even if the map binds another prefix to
        // it.
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            result.add(XMLConstants.XML_NS_PREFIX);
        }
        else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            result.add(XMLConstants.XMLNS_ATTRIBUTE);
        }
        else {
            // Collects every prefix bound to the URI; an unbound URI gives an empty iterator, so
            // getPrefix returns null.
            for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
                if (namespaceURI.equals(entry.getValue())) {
                    result.add(entry.getKey());
                }
            }
        }
        // Wrapped so a caller's Iterator.remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(result).iterator();
    }
}
