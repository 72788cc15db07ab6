package com.torrotix.air.plugin_command.schema_migration;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SchemaVersionDocTranslator {

    /**
     * Prep and DOM Document for validation with the Schema.
     * 
     * @param docuement
     * @throws XPathExpressionException
     * @throws DOMException
     * @throws SchemaValidationException
     */
    public abstract void transform(Document docuement) throws XPathExpressionException, DOMException, SchemaValidationException;
    
    
    /**
     * Recursively transform the namespaces.
     * @param doc
     * @param node
     * @param originalNamespace
     * @param newNamespace
     */
    protected void transformNodeNamespace(Document doc, Node node, String originalNamespace, String newNamespace) {
        if (node instanceof Element) {
            // Recursion stops at any element in another namespace, so its descendants keep their
            // namespaces even if they use originalNamespace. Non-element nodes, attributes
            // included, are left as they are.
            if (originalNamespace.equals(node.getNamespaceURI())) {
                doc.renameNode(node, newNamespace, node.getLocalName());
                
                NodeList childNodes = node.getChildNodes();
                // Renaming adds or removes no children, so walking the live list by index visits
                // each child once.
                for (int i = 0; i < childNodes.getLength(); i++) {
                    transformNodeNamespace(doc, childNodes.item(i), originalNamespace, newNamespace);
                }
            }
        }
    }
}
