package com.torrotix.air.plugin_command.schema_migration;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SchemaVersionDocIdentityTranslator extends SchemaVersionDocTranslator {

    /**
     * @return the namespace of the previous version
     */
    protected abstract String getPreviousVersionUrl();
    
    /**
     * @return the namespace of the version the document is being translated to
     */
    protected abstract String getVersionUrl();
    
    
    /**
     * Basic document transformation that only swaps the namespace between versions.
     * 
     * @param docuement
     * @throws XPathExpressionException
     * @throws DOMException
     * @throws SchemaValidationException
     */
    @Override
    public void transform(Document docuement) throws XPathExpressionException, DOMException, SchemaValidationException {
        Element docElement = docuement.getDocumentElement();
        String namespace = docElement.getAttribute("xmlns");
        
        // ensure we're performing on the correct version
        if (!getPreviousVersionUrl().equals(namespace)) {
            throw new SchemaValidationException("Can only transform documents of version " + getPreviousVersionUrl());
        }
        
        // The next descriptor's translateDoc compares against this attribute. The rename below
        // changes the namespace URI that schema validation uses.
        docElement.setAttribute("xmlns", getVersionUrl());
        
        // Starts at the root; only elements in the previous namespace, and their subtrees, are
        // renamed.
        transformNodeNamespace(docuement, docElement, getPreviousVersionUrl(), getVersionUrl());
    }
}
