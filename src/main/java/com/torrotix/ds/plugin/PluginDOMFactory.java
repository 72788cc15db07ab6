/*
 * DOM helpers the plugin loaders use to read a plugin's XML descriptors. Kept as an interface
 * behind FactoryLookup so the implementation can be swapped.
 */
package com.torrotix.ds.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface PluginDOMFactory {

    /**
     * Parses the stream into a document. The stream is not closed.
     */
    Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException;

    /**
     * The first child element of the given name, or null if none.
     */
    Element getFirstChild(Element element, String name);

    /**
     * The text of the first child element of the given name, or null if there is no such child.
     */
    String getFirstChildText(Element element, String name);

    /**
     * The child elements of the given name, in document order.
     */
    List<Element> getChildElementList(Element element, String elementName);
}
