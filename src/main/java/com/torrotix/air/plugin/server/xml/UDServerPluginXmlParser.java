package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.commons.xml.XMLParserFactoryHardener;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads plugin.xml on the server, including the server extension elements (namespace
 * http://www.torrotix.com/PluginServerXMLSchema_v1). The result always carries a PluginExtension,
 * and step types with extension elements carry a UDCommandExtension.
 */
public class UDServerPluginXmlParser extends ServerPluginXmlParser {

    @Override
    public AutomationPlugin parse(InputStream inStream)
            throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory factory = new XMLParserFactoryHardener().newSAXParserFactory();
        // The handler tells the extension elements apart by namespace.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();

        // The handler keeps parse state in its fields, so each call gets a new one.
        UDServerPluginXMLContentHandler handler = new UDServerPluginXMLContentHandler();
        parser.parse(inStream, handler);
        AutomationPlugin plugin = handler.getPlugin();
        if (plugin == null) {
            throw new SAXException("plugin.xml has no " + ServerPluginXMLContentHandler.PLUGIN_ELEMENT + " element");
        }
        return plugin;
    }
}
