/*
 * PluginDOMFactory over the static helpers of DOMUtils.
 */
package com.torrotix.ds.plugin;

import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds no state and adds no logic; each method hands its arguments to the DOMUtils static helper
 * of the same name and returns that result unchanged, so behaviour on absent children or null
 * arguments is whatever DOMUtils does.
 */
public class PluginDOMUtilFactory implements PluginDOMFactory {

    @Override
    public Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        // Parser, SAX and I/O failures from DOMUtils propagate as thrown, unwrapped.
        return DOMUtils.loadDocument(in);
    }

    @Override
    public Element getFirstChild(Element element, String name) {
        return DOMUtils.getFirstChild(element, name);
    }

    @Override
    public String getFirstChildText(Element element, String name) {
        return DOMUtils.getFirstChildText(element, name);
    }

    @Override
    public List<Element> getChildElementList(Element element, String elementName) {
        return DOMUtils.getChildElementList(element, elementName);
    }
}
