/*
 * Converts objects of one type to and from DOM elements. A single object is an element named
 * getObjectElementName(); a list of them is an element named getObjectCollectionElementName()
 * whose child elements of the object name are the objects, in order.
 */
package com.torrotix.commons.xml.marshall;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseXMLHelper<T> {

    /**
     * @return the class of the objects this helper converts
     */
    public abstract Class<T> getPersistentClass();

    /**
     * @return the element name of one object
     */
    public abstract String getObjectElementName();

    /**
     * @return the element name of a list of objects
     */
    public abstract String getObjectCollectionElementName();

    /**
     * @return a new element of the document, not yet attached, that holds the object
     */
    public abstract Element toXML(T object, Document doc);

    /**
     * @return the object the element holds
     */
    public abstract T toObject(Element element);

    /**
     * @return the object the document's root element holds
     */
    public T toObject(Document document) {
        return toObject(document.getDocumentElement());
    }

    /**
     * @return a new collection element of the document, not yet attached, with one child element per
     * object
     */
    public Element toXML(T[] objects, Document doc) {
        Element collection = doc.createElement(getObjectCollectionElementName());
        if (objects != null) {
            for (T object : objects) {
                collection.appendChild(toXML(object, doc));
            }
        }
        return collection;
    }

    /**
     * @param collection a collection element; null gives an empty list
     * @return the objects of the child elements named {@link #getObjectElementName()}, in order
     */
    public List<T> toObjectList(Element collection) {
        List<T> result = new ArrayList<T>();
        if (collection == null) {
            return result;
        }
        String objectName = getObjectElementName();
        NodeList children = collection.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
                if (objectName.equals(name) || objectName.equals(element.getTagName())) {
                    result.add(toObject(element));
                }
            }
        }
        return result;
    }
}
