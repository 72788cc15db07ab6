/*
 * Validates a DOM document against XSD files a subclass names, after removing elements whose
 * namespace the subclass does not accept. String and stream inputs are parsed namespace-aware and
 * passed on to the Document overload. That overload loads the schema, strips nodes, then runs the
 * JAXP Validator. Stripping changes the caller's document, so removed elements are gone
 * afterwards. Parse, schema load and validation errors surface as SchemaValidationException, while
 * null inputs throw NullPointerException.
 */
package com.torrotix.air.plugin_command.schema_migration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class SchemaVersionDocValidator {
    
    /**
     * Required, even if it's length zero (e.g. all namespaces are default).
     * 
     * @return List of namespace URIs as shown in the document's "xmlns" attribute.
     */
    protected abstract List<String> getSchemaNamespaceURIs();
    
    /**
     * Required and must not be empty.  Filenames are loaded as resources relative to this class.
     * 
     * @return List of String filenames (e.g. "file.xsd")
     */
    protected abstract List<String> getSchemaFileNames();
    
    /**
     * Hook for subclasses to add checks the XSD cannot express; the base version accepts any
     * document.
     */
    public void validateDocBeyondSchema(Document doc) throws IOException, SchemaValidationException {
        // nothing
    }
    
    public void validateDocAgainstSchema(String docText) throws SchemaValidationException {
        if (docText == null) {
            throw new NullPointerException("DocText can't be null.");
        }
        // The byte stream goes to the stream overload, where DocumentReader closes it after
        // parsing.
        InputStream docStream = new ByteArrayInputStream(docText.getBytes(StandardCharsets.UTF_8));
        
        validateDocAgainstSchema(docStream);
    }
    
    public void validateDocAgainstSchema(InputStream docStream) throws SchemaValidationException {
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }
        
        Document document;
        try {
            // readDocument closes docStream even on failure, so the caller's stream is consumed
            // here.
            document = new DocumentReader().readDocument(docStream, true);
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            throw new SchemaValidationException(e);
        }
        
        validateDocAgainstSchema(document);
    }
    
    public void validateDocAgainstSchema(Document document) throws SchemaValidationException {
        if (document == null) {
            throw new NullPointerException("Document can't be null.");
        }
        
        // The schema is reloaded from resources on each call; nothing is cached between
        // validations.
        Schema schema = loadSchema(getSchemaFileNames());
        
        // An empty list means all namespaces are default, so only elements with no namespace are accepted.
        Set<String> acceptableNamespaces = new HashSet<String>(getSchemaNamespaceURIs());
        if (acceptableNamespaces.isEmpty()) {
            // A null entry matches getNamespaceURI() of elements that have no namespace.
            acceptableNamespaces.add(null);
        }
        
        // Starts at the root element, so a root in an unaccepted namespace is itself removed and
        // the validator then sees a document with no root.
        stripUnacceptableNamespaceNodes(document, document.getDocumentElement(), acceptableNamespaces);
        
        validateDocumentWithSchema(schema, document);
    }
    
    
    private Schema loadSchema(List<String> schemaFileNameList) throws SchemaValidationException {
        // Null and empty lists are both rejected with NullPointerException, not
        // SchemaValidationException.
        if (null == schemaFileNameList || schemaFileNameList.isEmpty()) {
            throw new NullPointerException("SchemaName can't be null.");
        }
        
        Schema schema = null;
        
        // kept open until the schema is built, closed afterwards
        List<InputStream> schemaInputList = new ArrayList<InputStream>();
        
        try {
            
            List<StreamSource> schemaSourceList = new ArrayList<StreamSource>();
            for (String schemaFileName : schemaFileNameList) {
                // getClass() is the runtime subclass, so a relative name is looked up in that
                // subclass's package.
                InputStream schemaIn = getClass().getResourceAsStream(schemaFileName);
                if (schemaIn == null) {
                    // Thrown inside the try, so the catch below rewraps it with its own message,
                    // and the finally still closes streams opened earlier.
                    throw new SchemaValidationException("Could not load XSD Schema file: '" + schemaFileName + "' using class loader from " + getClass());
                }
                schemaInputList.add(schemaIn);
                
                StreamSource schemaSource = new StreamSource(schemaIn);
                schemaSourceList.add(schemaSource);
            }
            
            String schemaLanguage = XMLConstants.W3C_XML_SCHEMA_NS_URI; // "http://www.w3.org/2001/XMLSchema"
            SchemaFactory schemaFactory = SchemaFactory.newInstance(schemaLanguage);
            
            // security:  disallow DOCTYPE declarations and external DTD/schema access
            schemaFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            
            // Builds one Schema from all listed files; the streams must stay open until this
            // returns, which is why closing waits for the finally.
            schema = schemaFactory.newSchema(schemaSourceList.toArray(new StreamSource[0]));
        }
        catch(Exception e) {
            throw new SchemaValidationException("Could not load XSD Schema from sources: " + e.toString(), e);
        }
        finally {
            for (InputStream schemaIn : schemaInputList) {
                try {
                    schemaIn.close();
                } catch (IOException e) {
                    throw new SchemaValidationException("Could not close XSD Schema InputStream.", e);
                }
            }
        }
        
        return schema;
    }
    
    
    private void validateDocumentWithSchema(Schema schema, Document document) throws SchemaValidationException {
        // Validates the in-memory DOM directly, so the validator sees the document as it stands
        // after stripping.
        DOMSource docSource = new DOMSource(document);
        
        // create a Validator instance, which can be used to validate an instance document
        Validator validator = schema.newValidator();
        
        try {
            // validate the DOM doc representation of data - this doc
            validator.validate(docSource);
        }
        catch(SAXException | IOException e) {
            // The SAX message carries the schema violation text and is copied into this
            // exception's message.
            throw new SchemaValidationException("Error parsing " + HANDLER_DESCRIPTOR_FILE + " file: " + e.getMessage(), e);
        }
    }
    
    private void stripUnacceptableNamespaceNodes(Document doc, Node node, Set<String> acceptableNamespaces) {
        // The document node passes this test but has a null namespace URI, so it is descended into
        // only when null is acceptable; text, comment and other nodes are left untouched.
        if (Node.DOCUMENT_NODE == node.getNodeType() || Node.ELEMENT_NODE == node.getNodeType()) {
            // Example: with acceptable set {A}, a root in A is kept and its children checked; a
            // child element in B is removed without visiting its descendants.
            if (acceptableNamespaces.contains(node.getNamespaceURI())) {
                NodeList childNodeList = node.getChildNodes();
                
                // iterate backwards since children may be removed from this live list
                for (int i = childNodeList.getLength() - 1; i >= 0; i--) {
                    Node childNode = childNodeList.item(i);
                    stripUnacceptableNamespaceNodes(doc, childNode, acceptableNamespaces);
                }
            }
            else {
                // Removing through the parent detaches the whole subtree in one step.
                node.getParentNode().removeChild(node);
            }
        }
    }
    
    /**
     * Named in the validation error message built in validateDocumentWithSchema.
     */
    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml";
}
