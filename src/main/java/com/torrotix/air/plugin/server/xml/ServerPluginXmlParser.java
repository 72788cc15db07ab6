/*
 * Parses a plugin definition stream with a namespace-aware SAX parser from an
 * XMLParserFactoryHardener factory, passes its events to ServerPluginXMLContentHandler, and
 * returns the plugin that handler built.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ServerPluginXmlParser {
    public AutomationPlugin parse(InputStream inStream) 
            throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory factory = new XMLParserFactoryHardener().newSAXParserFactory();
        // The handler matches on local names, which SAX parsers fill in only when namespace aware.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        
        ServerPluginXMLContentHandler handler = new ServerPluginXMLContentHandler();
        parser.parse(inStream, handler);
        return handler.getPlugin();
    }
}
