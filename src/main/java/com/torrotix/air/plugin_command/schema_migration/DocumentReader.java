/*
 * Parses an XML stream into a DOM Document using a builder factory from XMLParserFactoryHardener,
 * with namespace awareness chosen by the caller. The stream is closed whether parsing succeeds or
 * throws, so the caller gives up the stream when calling readDocument.
 */
package com.torrotix.air.plugin_command.schema_migration;

import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocumentReader {

    public DocumentReader() {
    }

    /**
     * Read in and return an XML document
     * 
     * @param docFileIn
     * @param namespaceAware
     * @return Document
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public Document readDocument(InputStream docFileIn, boolean namespaceAware) throws ParserConfigurationException, SAXException, IOException {
        Document doc = null;
        try {
            XMLParserFactoryHardener xmlUtils = new XMLParserFactoryHardener();
            DocumentBuilderFactory factory = xmlUtils.newDocumentBuilderFactory();
            factory.setNamespaceAware(namespaceAware);
            // Only DTD validation is turned off here; XSD checks run later against the parsed
            // Document.
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(docFileIn);
        }
        finally {
            // Runs even when parse throws, so callers that also close the stream close it twice.
            docFileIn.close();
        }
        return doc;
    }
}
