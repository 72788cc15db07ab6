/*
 * Fallback helper used when no session supplies one. Each call borrows a builder from the
 * process-wide DocumentBuilderPool, uses it once, and hands it back in finally, so the builder
 * returns to the pool even when parsing throws.
 */
package com.torrotix.air.vc.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class SharedDocumentBuilderHelper
implements DocumentBuilderHelper
{
    
    /**
     * Single shared instance returned by DocumentBuilderHelper.getInstance.
     */
    final static SharedDocumentBuilderHelper instance = new SharedDocumentBuilderHelper();

    private final DocumentBuilderPool pool;
    
    SharedDocumentBuilderHelper() {
        pool = DocumentBuilderPool.getInstance();
    }
    
    @Override
	public Document newDocument() throws ParserConfigurationException {
    	DocumentBuilderPool.DocumentBuilderWrapper builder = pool.getBuilder();
        try {
            return builder.newDocument();
        }
        finally {
            pool.addBuilder(builder);
        }
    }
    
    @Override
	public Document parse(InputStream in) throws SAXException, IOException, ParserConfigurationException {
    	DocumentBuilderPool.DocumentBuilderWrapper builder = pool.getBuilder();
        try {
            return builder.parse(in);
        }
        finally {
            pool.addBuilder(builder);
        }
    }
    
}
