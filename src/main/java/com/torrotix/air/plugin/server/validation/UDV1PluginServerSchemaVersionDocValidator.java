/*
 * Validates version 1 plugin server XML documents. Stream input is checked by running
 * UDServerPluginXmlParser over it, and any parse failure is rethrown as SchemaValidationException.
 * The two schema namespaces and the two schema file names are handed to the parent class as lists
 * in matching order, extension first and core second. A DOM Document is first serialized to text
 * and then passed to the parent's String overload, and no check is done beyond the schema.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Extension of SchemaVersionDocValidator that handles v1 plugins.
 */
public class UDV1PluginServerSchemaVersionDocValidator extends SchemaVersionDocValidator {

    // constants for the schema file names and namespaces
    public static final String SCHEMA_FILE = "plugin_server_v1.xsd";
    public static final String SCHEMA_EXT_FILE = "plugin_server_ext_v1.xsd";
    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/PluginXMLSchema_v1";
    public static final String SCHEMA_EXT_NAMESPACE = "http://www.torrotix.com/PluginServerXMLSchema_v1";

    @Override
    public void validateDocAgainstSchema(InputStream docStream) throws SchemaValidationException {
        
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }
        
        // The check on a stream is whatever the parser's parse rejects, and the XSD lists below
        // are not consulted here.
        UDServerPluginXmlParser parsre = new UDServerPluginXmlParser();
        try {
            parsre.parse(docStream);
        }
        catch (Exception e) {
            // Every exception, checked or runtime, is wrapped so that callers only have to handle
            // SchemaValidationException, which keeps the original message and cause.
            throw new SchemaValidationException(e.getMessage(), e);
        }
    }


    @Override
    protected List<String> getSchemaNamespaceURIs() {
        List<String> schemaFileNameList = new ArrayList<>();

        // Keep this order in step with getSchemaFileNames: index 0 is the extension namespace and
        // file, and index 1 is the core one.
        schemaFileNameList.add(SCHEMA_EXT_NAMESPACE);
        schemaFileNameList.add(SCHEMA_NAMESPACE);

        return schemaFileNameList;
    }


    @Override
    protected List<String> getSchemaFileNames() {
        // get the schema file name list
        List<String> schemaFileNameList = new ArrayList<>();
        schemaFileNameList.add(SCHEMA_EXT_FILE);
        schemaFileNameList.add(SCHEMA_FILE);

        return schemaFileNameList;
    }

    /**
     * Any text is accepted, since v1 documents get no extra checks past the schema.
     */
    public void validateDocBeyondSchema(String docText) throws SchemaValidationException {
        // no other validation is performed here.
    }


    /* ***************************************************************
     * Other Methods
     */

    /**
     * {@inheritDoc}
     * @see SchemaVersionDocValidator#validateDocAgainstSchema(String).
     */
    public void validateDocAgainstSchema(Document document) throws SchemaValidationException {

        // get the document's string
        Transformer trans;
        try {
            XMLParserFactoryHardener hardener = new XMLParserFactoryHardener();
            // The factory comes from the hardener rather than from TransformerFactory.newInstance.
            TransformerFactory transfac = hardener.newTransformerFactory();
            // A transformer made without a stylesheet performs an identity copy, so the output is
            // the DOM written out as XML text.
            trans = transfac.newTransformer();
        }
        catch (TransformerConfigurationException e1) {
            throw new SchemaValidationException(e1);
        }

        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(document);
        try {
            trans.transform(source, result);
        }
        catch (TransformerException e) {
            throw new SchemaValidationException(e);
        }
        // This text then goes to the String overload inherited from SchemaVersionDocValidator.
        String xmlString = sw.toString();

        // do the actual validation
        validateDocAgainstSchema(xmlString);
    }
}
