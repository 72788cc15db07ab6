/*
 * Creates JAXP factories configured against XML external entity (XXE), entity expansion and
 * external resource attacks: secure processing on, DOCTYPE declarations refused, external
 * entities, external DTDs and XInclude off, and no external access from stylesheets. Settings a
 * factory implementation does not know are skipped (see XercesUtils). Everything else keeps the
 * JAXP defaults, e.g. the document builder factory is not namespace aware until asked to be.
 */
package com.torrotix.commons.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

public class XMLParserFactoryHardener {

    public DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        XercesUtils.silentSetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        XercesUtils.silentSetFeature(factory, XercesUtils.DISALLOW_DOCTYPE_DECL_FEATURE, true);
        XercesUtils.silentSetFeature(factory, XercesUtils.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
        XercesUtils.silentSetFeature(factory, XercesUtils.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
        XercesUtils.silentSetFeature(factory, XercesUtils.LOAD_EXTERNAL_DTD_FEATURE, false);
        XercesUtils.silentSetFeature(factory, XercesUtils.XINCLUDE_FEATURE, false);
        XercesUtils.silentSetAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        XercesUtils.silentSetAttribute(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    public SAXParserFactory newSAXParserFactory() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        XercesUtils.silentSetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        XercesUtils.silentSetFeature(factory, XercesUtils.DISALLOW_DOCTYPE_DECL_FEATURE, true);
        XercesUtils.silentSetFeature(factory, XercesUtils.EXTERNAL_GENERAL_ENTITIES_FEATURE, false);
        XercesUtils.silentSetFeature(factory, XercesUtils.EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
        XercesUtils.silentSetFeature(factory, XercesUtils.LOAD_EXTERNAL_DTD_FEATURE, false);
        XercesUtils.silentSetFeature(factory, XercesUtils.XINCLUDE_FEATURE, false);
        factory.setXIncludeAware(false);
        return factory;
    }

    public TransformerFactory newTransformerFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        XercesUtils.silentSetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        XercesUtils.silentSetAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        XercesUtils.silentSetAttribute(factory, XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}
