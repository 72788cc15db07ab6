/*
 * VCDOMFactory over the static helpers of DOMUtils.
 */
package com.torrotix.ds.subsys.deploy;

import com.torrotix.commons.xml.DOMUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Implements VCDOMFactory by passing each call unchanged to the DOMUtils static method with the
 * same name and arguments. It holds no state of its own, so every result, including the result for
 * a missing child or attribute, is whatever DOMUtils returns.
 */
public class VCDOMUtilFactory implements VCDOMFactory {

    @Override
    public Element getFirstChild(Element element, String name) {
        return DOMUtils.getFirstChild(element, name);
    }

    @Override
    public String getFirstChildText(Element element, String name) {
        return DOMUtils.getFirstChildText(element, name);
    }

    @Override
    public List<Element> getChildElementList(Element element) {
        return DOMUtils.getChildElementList(element);
    }

    /**
     * Calls the two-argument DOMUtils overload, so only children with that element name come back,
     * unlike the one-argument form above.
     */
    @Override
    public List<Element> getChildElementList(Element element, String elementName) {
        return DOMUtils.getChildElementList(element, elementName);
    }

    @Override
    public String getChildText(Element element) {
        return DOMUtils.getChildText(element);
    }

    @Override
    public String getAttribute(Element element, String attribute) {
        return DOMUtils.getAttribute(element, attribute);
    }
}
