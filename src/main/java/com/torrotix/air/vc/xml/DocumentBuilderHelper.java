/*
 * Chooses the XML helper for the current caller: the one held by an existing VCUtil session if
 * there is one, otherwise the process-wide shared helper backed by DocumentBuilderPool. Callers
 * get documents through newDocument and parse without handling builders themselves.
 */
package com.torrotix.air.vc.xml;

import com.torrotix.air.vc.Session;
import com.torrotix.ds.persistence.versioned.VCUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface DocumentBuilderHelper {

	public static DocumentBuilderHelper getInstance() {
		VCUtil ds = VCUtil.getInstance();
		if (ds != null) {
			Session s = ds.getExistingSession();
			if (s != null) {
				return s.getDocumentBuilderHelper();
			}
		}
		return SharedDocumentBuilderHelper.instance;
	}

	public abstract Document newDocument() throws ParserConfigurationException;

	public abstract Document parse(InputStream in) throws SAXException,
			IOException, ParserConfigurationException;

}
