/*
 * Evaluates XPath expressions against a DOM context element. Prefixes in an expression resolve
 * against the namespaces in scope at the context element (XmlNsMap); in a document parsed without
 * namespace awareness, plain names match as written.
 */
package com.torrotix.commons.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils {

    private XPath newXPath(Element context) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(XmlNsMap.build(context));
        return xpath;
    }

    /**
     * @return the nodes the expression selects, in document order
     */
    public List<Node> getXPathNodes(Element context, String expression) throws XPathExpressionException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        NodeList nodes = (NodeList) newXPath(context).evaluate(expression, context, XPathConstants.NODESET);
        List<Node> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i));
        }
        return result;
    }

    /**
     * @return the elements the expression selects, in document order; other selected nodes are
     * skipped
     */
    public List<Element> getXPathElements(Element context, String expression) throws XPathExpressionException {
        List<Element> result = new ArrayList<>();
        for (Node node : getXPathNodes(context, expression)) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * @return the text content of each selected node (the value of a selected attribute)
     */
    public List<String> getXPathTextList(Element context, String expression) throws XPathExpressionException {
        List<String> result = new ArrayList<>();
        for (Node node : getXPathNodes(context, expression)) {
            result.add(node.getTextContent());
        }
        return result;
    }

    /**
     * @return the string value of the expression
     */
    public String getXPathText(Element context, String expression) throws XPathExpressionException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return newXPath(context).evaluate(expression, context);
    }
}
