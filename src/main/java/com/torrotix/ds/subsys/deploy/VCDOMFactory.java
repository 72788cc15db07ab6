/*
 * DOM helpers the versioned-configuration helpers use to read the XML documents they store. Kept
 * as an interface behind FactoryLookup so the implementation can be swapped.
 */
package com.torrotix.ds.subsys.deploy;

import java.util.List;

import org.w3c.dom.Element;

public interface VCDOMFactory {

    /**
     * The first child element of the given name, or null if none.
     */
    Element getFirstChild(Element element, String name);

    /**
     * The text of the first child element of the given name, or null if there is no such child.
     */
    String getFirstChildText(Element element, String name);

    /**
     * All child elements, in document order.
     */
    List<Element> getChildElementList(Element element);

    /**
     * The child elements of the given name, in document order.
     */
    List<Element> getChildElementList(Element element, String elementName);

    /**
     * The text and CDATA content directly inside the element.
     */
    String getChildText(Element element);

    /**
     * The value of the attribute, or null if the element does not carry it.
     */
    String getAttribute(Element element, String attribute);
}
