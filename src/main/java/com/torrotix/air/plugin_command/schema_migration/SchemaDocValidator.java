package com.torrotix.air.plugin_command.schema_migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a document, brings it up to the latest schema version in the chain, then checks it against
 * that version only.
 */
public class SchemaDocValidator {

    private SchemaVersionDescriptorChain chain;
    
    /**
     * Create a validator and transformation utility
     * 
     * @param chain
     */
    public SchemaDocValidator(SchemaVersionDescriptorChain chain) {
        this.chain = chain;
    }
    
    /**
     * Validate (and transform) the file.
     * 
     * @param docFile
     * @return Document (a very valid document)
     * @throws IOException
     * @throws SchemaValidationException
     * @throws XPathExpressionException
     * @throws DOMException
     */
    public Document validateAndTransform(File docFile) throws IOException, SchemaValidationException, XPathExpressionException, DOMException {

        // read the doc into memory in a try with resources statement (closing automagically)
        try (InputStream stream = new FileInputStream(docFile)) { 
            return validateAndTransform(stream);
        }
    }
    
    /**
     * Validate (and transform) the InputStream
     * 
     * @param docFileIn
     * @return Document (a very valid document)
     * @throws IOException
     * @throws SchemaValidationException
     * @throws XPathExpressionException
     * @throws DOMException
     */
    public Document validateAndTransform(InputStream docFileIn) throws IOException, SchemaValidationException, XPathExpressionException, DOMException {
        Document doc;
        try {
            doc = new DocumentReader().readDocument(docFileIn, true);
        }
        catch (ParserConfigurationException | SAXException e) {
            // Parser setup and parse errors become SchemaValidationException; IOException passes
            // through unchanged.
            throw new SchemaValidationException(e);
        }
        finally {
            docFileIn.close();  // Also closed in the try stream... may not be necessary
        }

        // translate the document to the latest version
        SchemaVersionDescriptor latestDescriptor = chain.getLastDescriptor();
        // Translation must come first: only the latest schema is checked, so an older document
        // would otherwise fail validation.
        latestDescriptor.translateDoc(doc);
        
        // only validating to the latest version
        SchemaVersionDocValidator latestDocValidator = latestDescriptor.getDocValidator();
        // This step removes elements outside the accepted namespaces from doc in place, so the
        // returned document can lack elements from the input.
        latestDocValidator.validateDocAgainstSchema(doc);
        latestDocValidator.validateDocBeyondSchema(doc);
        
        return doc;
    }
}
