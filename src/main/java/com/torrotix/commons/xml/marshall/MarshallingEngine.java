/*
 * Dispatches DOM elements to registered XML marshallers by tag name. Callers register marshallers
 * first. unmarshall then looks up the marshaller for an element's tag, points the context at this
 * engine and hands the element over. unmarshallChildElements does the same for each direct child
 * element, so nested content goes through the same registry.
 */
package com.torrotix.commons.xml.marshall;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for the marshalling of Java objects into native file formats
 * and vice versa.
 * <br><br>
 */
public class MarshallingEngine {
    /**
     * Keyed by marshaller name, which is matched against element tag names; registering a second
     * marshaller with the same name replaces the first.
     */
    private final Map<String, XmlMarshallerBase> name2marshaller;


    /**
     * Constructor.
     */
    protected MarshallingEngine() {
        this.name2marshaller = new HashMap<String, XmlMarshallerBase>();
    }


    public void registerMarshaller(XmlMarshallerBase marshaller) {
        this.name2marshaller.put(marshaller.getName(), marshaller);
    }

    public void unmarshall(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        XmlMarshallerBase marshaller = getMarshaller(element);
        if (marshaller == null) {
            // An unknown tag stops processing with IllegalStateException, not
            // MarshallingRuntimeException.
            throw new IllegalStateException("Marshaller not registered for element: " + element.getTagName());
        }
        
        // Set before delegating, so the context refers to this engine for the whole marshaller
        // call.
        context.setEngine(this);
        marshaller.unmarshall(element, context);
    }
    
    
    public void unmarshallChildElements(Element element, MarshallingContext context) throws MarshallingRuntimeException {
        // unmarshall each of the child elements
        NodeList childNodeList = element.getChildNodes();
        Node childNode = null;
        for (int i = 0; i < childNodeList.getLength(); i++) {
            childNode = childNodeList.item(i);
            // Text, comment and other non-element children are skipped; only direct children are
            // visited here.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                this.unmarshall((Element) childNode, context);
            }
        }
    }
    
    
    public XmlMarshallerBase getMarshaller(Element element) {
        return this.name2marshaller.get(element.getTagName());
    }
}
