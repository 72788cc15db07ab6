/*
 * Parses a plugin upgrade XML stream into a PluginUpgrade by running a SAX parser with
 * ServerPluginUpgradeXMLContentHandler and returning what that handler built.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ServerPluginUpgradeXmlParser {

    public PluginUpgrade parse(InputStream inStream) throws SAXException,
            ParserConfigurationException, IOException {

        SAXParserFactory factory = new XMLParserFactoryHardener().newSAXParserFactory();
        // Namespace awareness makes SAX fill the localName values that the handler matches on.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        ServerPluginUpgradeXMLContentHandler handler = new ServerPluginUpgradeXMLContentHandler();
        parser.parse(inStream, handler);

        return handler.getPluginUpgrade();
    }

}
