/*
 * Parses a package manifest XML stream into a set of file metadata, using a hardened SAX parser
 * and a new ZOSPackageXMLHandler for each call. The handler from the latest parse stays in a
 * shared field. getAllMetadata and getManifestVersion read from it and throw IllegalStateException
 * until some parse has run.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZOSPackageXmlParser {
    /**
     * Null until the first parse; after that it holds the handler from the most recent parse.
     */
    ZOSPackageXMLHandler handler;


    public Set<FileMetadata> parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        // A null charset leaves the encoding for the SAX parser to detect from the stream.
        return parse(in, null);
    }

    public Set<FileMetadata> parse(InputStream in, Charset charset)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = new XMLParserFactoryHardener().newSAXParserFactory();

        SAXParser parser = factory.newSAXParser();
        InputSource source = new InputSource(in);
        if (charset != null) {
            source.setEncoding(charset.name());
        }
        // The handler is replaced and filled under the instance lock, so the synchronized getters
        // wait out a running parse rather than read a half-filled handler.
        synchronized (this) {
            handler = new ZOSPackageXMLHandler();
            parser.parse(source, handler);
            return handler.getAllMetadata();
        }
    }

    public synchronized Set<FileMetadata> getAllMetadata() {
        if(handler == null) {
            throw new IllegalStateException("Parse must be called before getting metadata");
        }
        return handler.getAllMetadata();
    }
    
    public synchronized ZOSComponentVersionsUtils.ManifestVersion getManifestVersion() {
        if(handler == null) {
            throw new IllegalStateException("Parse must be called before getting metadata");
        }
        return handler.getManifestVersion();
    }

}
