/*
 * Base of the marshallers a MarshallingEngine dispatches to. Each marshaller handles the elements
 * whose tag name equals its name.
 */
package com.torrotix.commons.xml.marshall;

import org.w3c.dom.Element;

public abstract class XmlMarshallerBase {

    private final String name;

    protected XmlMarshallerBase(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    /**
     * @return the element tag name this marshaller handles
     */
    public String getName() {
        return name;
    }

    /**
     * Builds objects from the element, using the context's object stack.
     */
    public abstract void unmarshall(Element element, MarshallingContext context)
            throws MarshallingRuntimeException;

    @Override
    public String toString() {
        return getClass().getName() + "[" + name + "]";
    }
}
