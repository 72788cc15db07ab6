/*
 * Turns a change-set XML file into an XMLChangeSet through JAXB. The unmarshaller reads from a
 * namespace-aware SAX reader with external general and parameter entities and external DTD loading
 * switched off. Setup errors from the SAX factory are wrapped in JAXBException, so callers handle
 * a single exception type.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLChangeSetFileParser {
    public XMLChangeSet parseChangeSet(File file) 
    throws JAXBException {        
        // Building the context from the package name lets JAXB find the ObjectFactory there, with
        // this class's loader doing the lookup.
        JAXBContext context = JAXBContext.newInstance(
                XMLChangeSet.class.getPackage().getName(), 
                getClass().getClassLoader());
        Unmarshaller unmarshaller = context.createUnmarshaller();
        SAXSource source;
        try {
            // parser that does not resolve external entities or DTDs
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            // Passing the file's URI lets the configured reader open and read the file itself.
            source = new SAXSource(reader, new InputSource(file.toURI().toString()));
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new JAXBException("Unable to configure XML parser", e);
        }
        // The root element must be change-set, which ObjectFactory maps to
        // JAXBElement<XMLChangeSet>; any other root makes this cast fail.
        @SuppressWarnings("unchecked")
        JAXBElement<XMLChangeSet> element = 
            (JAXBElement<XMLChangeSet>) unmarshaller.unmarshal(source);
        return element.getValue();
    }
}
