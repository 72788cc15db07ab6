/*
 * Returns a new UDServerPluginXmlParser on every call, so callers never share a parser instance.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;

public class PluginXmlParserFactory {

    public UDServerPluginXmlParser getParser() {
        return new UDServerPluginXmlParser();
    }
}
