/*
 * Describes one schema version as a node in a doubly linked chain, with subclasses supplying its
 * version number, namespace, validator and translator. translateDoc upgrades a document in place.
 * It recurses back through prev until it reaches the descriptor whose namespace matches the root's
 * xmlns, then applies each later version's translator as the recursion unwinds.
 * SchemaVersionDescriptorChain.append sets the links.
 */
package com.torrotix.air.plugin_command.schema_migration;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public abstract class SchemaVersionDescriptor {

    private SchemaVersionDescriptor prev;
    private SchemaVersionDescriptor next;
    
    public abstract int getVersion();
    
    public abstract String getNamespaceUrl();
    
    public abstract SchemaVersionDocValidator getDocValidator();
    
    public abstract SchemaVersionDocTranslator getDocVersionTranslator();
    
    protected void setNext(SchemaVersionDescriptor nd) {
        next = nd;
    }
    
    public SchemaVersionDescriptor getNext() {
        return next;
    }
    
    protected void setPrev(SchemaVersionDescriptor pd) {
        prev = pd;
    }
    
    public SchemaVersionDescriptor getPrev() {
        return prev;
    }
    
    /**
     * Sequentially try the translations of the doc.
     * 
     * @param doc
     * @throws XPathExpressionException
     * @throws DOMException
     * @throws SchemaValidationException
     */
    public void translateDoc(Document doc) throws XPathExpressionException, DOMException, SchemaValidationException  {
        // Reads the literal xmlns attribute, not the resolved namespace URI; DOM returns an empty
        // string for a missing attribute, hence the isEmpty check.
        String docNamespaceUrl = doc.getDocumentElement().getAttribute("xmlns");
        if (docNamespaceUrl == null || docNamespaceUrl.isEmpty()) {
            throw new IllegalArgumentException("Document is missing a namespace");
        }

        if (!docNamespaceUrl.equals(getNamespaceUrl())) {
            // if prev SVD exists, translate doc to that version first
            if (null != prev) {
                // Example: for chain v1,v2,v3 and a v1 document, v3 recurses to v2, v2 recurses to
                // v1 which matches and returns, then v2's translator runs, then v3's.
                prev.translateDoc(doc);
                getDocVersionTranslator().transform(doc);
            }
            else {
                // Reached at the first descriptor when no version matched, so the namespace named
                // is the first version's.
                throw new IllegalArgumentException("Document namespace '" + docNamespaceUrl + "' does not match the only schema version namespace '" + getNamespaceUrl() + "'.");
            }
        }
    }
}
