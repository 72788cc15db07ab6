/*
 * Turns an XML response into allowed values for a property definition using XPath. The text is
 * parsed into a DOM, and every namespace declared in it is collected so prefixed XPaths can
 * resolve. The base expression then selects a node set. For each selected node the optional name
 * and label expressions are evaluated relative to that node, falling back to the node's own value
 * or text. Each pair becomes a PropDefAllowedValue in document order, and a node that yields an
 * empty name aborts the whole parse.
 */
package com.torrotix.air.property.prop_def.parser;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {
    
    
    /**
     * Shared logger. At trace level every selected node is also serialized, which costs one
     * transform per node.
     */
    static final Logger log = Logger.getLogger(XmlParser.class);
    
    
    /**
     * Parses a raw XML string into a list of PropDefAllowedValue objects based on the paths
     * defined in the HttpPropInfo object for its corresponding PropDef object.
     * 
     * @param rawData A raw XML string
     * @param info An HttpPropInfo object holding the PropDef and the base, value and label
     * paths. See separate method for details.
     */
    public static List<PropDefAllowedValue> parseXml(
            String rawData,
            HttpPropInfo info)
            throws Exception {
        
        // Pure delegation: the value path from the info object is used as the name XPath.
        return parseXml(
                rawData, 
                info.getPropDef(),
                info.getBasePath(), 
                info.getValuePath(), 
                info.getLabelPath());
        
    }
    
    /**
     * Parses the XML data into a list of PropDefAllowedValue objects.
     * 
     * @param rawData A raw XML string
     * @param propDef The PropDef that will hold the parsed PropDefAllowedValues. See its
     * separate method for details.
     * @param basePath An XPath that leads to the nodes in the passed raw data
     * @param name An XPath that leads to the name in the nodes collected by basePath. Leave
     * empty if the nodes at basePath contain the names as text.
     * @param label An XPath that leads to the label in the nodes collected by basePath. Leave
     * empty to assign the label to be the same as the name.
     * @return A list of allowed value objects built from the passed raw data using the passed
     * paths.
     */
    public static List<PropDefAllowedValue> parseXml(
            String rawData,
            PropDef propDef,
            String basePath, 
            String name, 
            String label)
            throws Exception {

        List<PropDefAllowedValue> result =
                new ArrayList<PropDefAllowedValue>();
        
        // The same raw text is parsed again inside getNameSpaceContextMap. The two documents are
        // independent, and only this one is queried for values.
        Document document = DOMUtils.loadDocument(rawData);
        
        XPathFactory xPathFactory = XPathFactory.newInstance();
        
        Map<String, String> namespaceContextMap = getNameSpaceContextMap(rawData, xPathFactory);
        
        XPath xpath = xPathFactory.newXPath();
        
        // A namespace context is installed only when the document declares namespaces. Documents
        // without namespaces use the XPath object's default context.
        if (namespaceContextMap.size() > 0) {
            
            xpath.setNamespaceContext(new NamespaceContextMap(namespaceContextMap));
            
        }
        
        // basePath is compiled without an empty check, so unlike name and label it must be
        // supplied.
        XPathExpression baseExpression = xpath.compile(basePath);
        
        XPathExpression nameExpression = null;
        XPathExpression labelExpression = null;
        
        // Name and label expressions are compiled once, before the loop, and reused for every
        // node.
        if (!StringUtil.isEmpty(name)) {
            
            nameExpression = xpath.compile(name);
            
        }
        
        if (!StringUtil.isEmpty(label)) {
            
            labelExpression = xpath.compile(label);
            
        }
        
        if (log.isDebugEnabled()) {
            
            log.debug("Getting node list with XPath: " + basePath);
            
        }
        
        // For basePath "//option", name "@value" and label "text()", each option element produces
        // one pair from its attribute and its text.
        NodeList nodeList = (NodeList) baseExpression.evaluate(
            document, 
            XPathConstants.NODESET);
        
        if (log.isTraceEnabled()) {
            
            // Serialization failures are only logged, so tracing cannot abort the parse.
            try {
                
                for (int i = 0; i < nodeList.getLength(); i++) {
                    
                    log.trace("Node " + i + ": " + serializeXmlNode(nodeList.item(i)));
                    
                }
                
            } catch (Exception e) {
                
                log.trace("An error occurred while attemping to log XML nodes.", e);
                
            }
            
        }
        
        if (log.isDebugEnabled()) {
            
            log.debug(
                    "Parsing XML node with name and label paths: "
                    + name + ", " + label);
            
        }
        
        for (int i = 0; i < nodeList.getLength(); i++) {
            
            if (log.isDebugEnabled()) {
                
                log.debug("Evaluating Node " + i);
                
            }
            
            Node node = nodeList.item(i);
            
            String propName = null;
            String propLabel = null;
            
            if (nameExpression != null) {
                
                // Evaluating with the default string result gives the string value of the first
                // matching node, or an empty string when nothing matches.
                propName = nameExpression.evaluate(node);
                
            }
            else {
                
                // getNodeValue is non-null for attribute and text nodes. For elements it is null,
                // so the element's concatenated text content is used instead.
                propName = node.getNodeValue();
                
                if (propName == null) {
                    
                    propName = node.getTextContent();
                    
                }
                
            }
            
            if (labelExpression != null) {
                
                propLabel = labelExpression.evaluate(node);
                
            }
            else {
                
                propLabel = propName;
                
            }
            
            // Checked after the label is computed. An empty name rejects the whole document rather
            // than skipping the node, and when no name path was given the message shows null.
            if (StringUtil.isEmpty(propName)) {
                
                throw new TranslatableException(
                        "Unable to find property names using XPath statement %s",
                        name);
                
            }
            
            if (log.isTraceEnabled()) {
                
                log.trace("Value, Label: " + propName + ", " + propLabel);
                
            }
            
            PropDefAllowedValue allowedValue =
                 new PropDefAllowedValue(
                         propDef,
                         propName,
                         propLabel);
            
            result.add(allowedValue);
            
        }
        
        return result;
        
    }
    
    
    /**
     * Evaluates //namespace::* over a fresh parse and maps each namespace node's local name to its
     * URI. The map is keyed by prefix, so a prefix bound to different URIs in different scopes
     * keeps whichever binding is visited last.
     */
    private static Map<String, String> getNameSpaceContextMap(String rawData, XPathFactory xPathFactory) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {

        Document document = DOMUtils.loadDocument(rawData);
        
        Map<String, String> nameSpaces = new HashMap<String, String>();
        
        // collect the namespaces in scope anywhere in the document, mapped prefix to URI
        XPath xpath = xPathFactory.newXPath();
        
        XPathExpression nameSpaceExpression = xpath.compile("//namespace::*");
        
        NodeList nameSpaceList = (NodeList) nameSpaceExpression.evaluate(document, XPathConstants.NODESET);
        for (int i = 0; i < nameSpaceList.getLength(); i++) {
            
            Node node = nameSpaceList.item(i);
            
            nameSpaces.put(node.getLocalName(), node.getNodeValue());
            
        }
        
        return nameSpaces;
        
    }


    /**
     * Renders one node to a string with an identity transformer, and is used only for trace
     * logging.
     */
    private static String serializeXmlNode(Node node) throws Exception {

        StringWriter sw = new StringWriter();
        XMLParserFactoryHardener xmlUtils = new XMLParserFactoryHardener();
        Transformer serializer = xmlUtils.newTransformerFactory().newTransformer();
        
        serializer.transform(new DOMSource(node), new StreamResult(sw));
        
        return sw.toString();
        
    }
    
    
}
