/*
 * Reads, parses and serializes XML through the W3C DOM API. The read helpers look only at an
 * element's direct children, never deeper descendants. Their element-name matching goes through
 * getUnPrefixedNodeName. Parsing always decodes bytes to characters in Java first. It then hands
 * them to a per-thread DocumentBuilder from a hardened factory, which is reset before each use.
 * Serialization builds a fresh hardened Transformer on every call.
 */
package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOMUtils provides access to XML elements via DOM.
 */
public class DOMUtils {
    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * DocumentBuilder is not thread-safe, so each thread lazily gets its own instance instead of
     * sharing one.
     */
    private static final ThreadLocal<DocumentBuilder> builder = ThreadLocal.withInitial(() -> {
        try {
            XMLParserFactoryHardener xmlUtil = new XMLParserFactoryHardener();
            DocumentBuilderFactory factory = xmlUtil.newDocumentBuilderFactory();
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            // Configuration failure surfaces unchecked on the first builder.get() in a thread.
            throw new RuntimeException(e);
        }
    });

    /**
     * Every Java platform must support UTF-8, so the AssertionError branch only guards an
     * impossible case.
     */
    private static byte[] getDefaultCharsetBytes(String s) {
        try {
            return s.getBytes(DEFAULT_CHARSET.name());
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static List<Element> getChildElementList(Element element) {
        List<Element> result = new ArrayList<>();
        NodeList childList = element.getChildNodes();

        // Scans direct children only, keeping element nodes in document order. Text, comments and
        // processing instructions are skipped.
        for (int i = 0; i < childList.getLength(); i++) {
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element)(childList.item(i)));
            }
        }

        return result;
    }

    /**
     * Get a list of the child elements with the given name.
     *
     * @param element  The parent element.
     * @param elementName  The required element name (ignoring any prefix).
     * @return A resulting list.
     */
    public static List<Element> getChildElementList(Element element, String elementName) {
        List<Element> result = new ArrayList<>();
        NodeList childList = element.getChildNodes();

        for (int i = 0; i < childList.getLength(); i++) {
            // Uses the local name when the DOM has one, otherwise the full node name. With a
            // namespace-aware parse, <ns:item> matches "item"; without one its local name is null,
            // so "ns:item" is compared and "item" does not match.
            String nodeName = getUnPrefixedNodeName(childList.item(i));
            // Objects.equals tolerates a null elementName without throwing.
            if (Objects.equals(nodeName, elementName)) {
                result.add((Element)(childList.item(i)));
            }
        }

        return result;
    }

    /**
     * Get the child elements with the given name in an array.
     *
     * @param element  The parent element.
     * @param elementName  The required element name.
     * @return A resulting array.
     */
    public static Element[] getChildElementArray(Element element, String elementName) {
        List<Element> resultList = getChildElementList(element, elementName);
        Element[] result = resultList.toArray(new Element[0]);
        return result;
    }


    /**
     * Get the element's child element text.  Concatenates all child text and
     * CDATA nodes.
     *
     * @param element  The XML element.
     *
     * @return The string contents.
     *
     * @throws DOMException
     */
    public static String getChildText(Element element)
    throws DOMException {
        StringBuilder result = new StringBuilder();
        NodeList childNodeList = element.getChildNodes();

        // Only direct text and CDATA children are joined, so for <a>x<b>y</b>z</a> the result is
        // "xz". An element with no text yields an empty string, not null.
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node node = childNodeList.item(i);
            short type = node.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                result.append(node.getNodeValue());
            }
        }

        return result.toString();
    }


    /**
     * Get the specified child element.
     *
     * @param element  The parent element.
     * @param name  The name of the child.
     *
     * @return The first matching child element, null if none.
     */
    public static Element getFirstChild(Element element, String name) {
        Element result = null;
        List<Element> childList = getChildElementList(element, name);
        if (childList.size() >= 1) {
            result = childList.get(0);
        }

        return result;
    }


    /**
     * Get the text contained within the first child element with the given name.
     *
     * @param element
     * @param name
     *
     * @return The String contents.
     */
    public static String getFirstChildText(Element element, String name) {
        // Returns null when no such child exists, but "" when the child exists and holds no text.
        String text = null;
        List<Element> childList = getChildElementList(element, name);
        if (childList.size() >= 1) {
            Element child = childList.get(0);
            if (child != null) {
                text = getChildText(child);
            }
        }

        return text;
    }


    /**
     * Unlike getFirstChild, this ignores names and returns the first element child of any name, or
     * null.
     */
    public static Element getFirstChildElement(Element element) {
        Element result = null;

        NodeList childList = element.getChildNodes();

        for (int i = 0; i < childList.getLength(); i++) {
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result = (Element) (childList.item(i));
                break;
            }
        }

        return result;
    }


    /**
     * Get the value of the named attribute.
     *
     * @param element  The element from the document.
     * @param attrib  The name of the attribute.
     *
     * @return The value.
     */
    public static String getAttribute(Element element, String attrib) {
        String value = null;
        // Going through the attribute map lets a missing attribute return null.
        // Element.getAttribute would return "" and so hide the difference from an empty value.
        Node attribNode = element.getAttributes().getNamedItem(attrib);
        if (attribNode != null) {
            value = attribNode.getNodeValue();
        }

        return value;
    }

    public static Document loadDocument(
            InputStream in,
            CharsetDecoder dec
    ) throws SAXException, IOException {
        // The try-with-resources closes the stream on every path, including the argument checks
        // below; a null stream is legal as a resource and is just skipped on close.
        try (InputStream toClose = in) {
            if (in == null) {
                throw new IllegalArgumentException("The parameter in must be non-null.");
            }
            if (dec == null) {
                throw new IllegalArgumentException("The parameter dec must be non-null.");
            }

            DocumentBuilder builder = getBuilder();
            // A Reader is passed, so the parser receives characters already decoded by dec. Any
            // encoding named in the XML declaration does not choose the charset.
            return builder.parse(new InputSource(new InputStreamReader(in, dec)));
        }
    }

    /**
     * Load an XML document from an InputStream if its character set
     * is known <em>a priori</em>.
     *
     * @param in    XML document data stream.  This stream is always closed.
     * @param cs    Character set of input data.
     *
     * @return A document.
     *
     * @throws IOException
     * @throws SAXException
     */
    public static Document loadDocument(
            InputStream in,
            Charset cs
    ) throws ParserConfigurationException, IOException, SAXException {
        CharsetDecoder decoder = cs.newDecoder();
        // With REPLACE, bad or unmappable byte sequences become "?" in the text instead of failing
        // the parse.
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.replaceWith("?");

        return loadDocument(in, decoder);
    }


    /**
     * Load an XML document from an InputStream.  The stream is always closed.
     *
     * @param in  XML document data stream.  This stream is always closed.
     *
     * @return A document.
     *
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static Document loadDocument(InputStream in)
    throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(in, DEFAULT_CHARSET);
    }


    /**
     * Load an XML document from a string.
     *
     * @param xml  XML document text.
     *
     * @return A document.
     *
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static Document loadDocument(String xml)
    throws ParserConfigurationException, SAXException, IOException {
        // encode before creating input stream - this prevents the parser from guessing the encoding
        ByteArrayInputStream in = new ByteArrayInputStream(getDefaultCharsetBytes(xml));
        return loadDocument(in, DEFAULT_CHARSET);
    }


    public static String documentToString(Document doc) {
        return documentToString(doc, false);
    }


    public static String documentToString(Document doc, boolean prettyPrint) {
        if (doc == null) {
            // Fails fast with a message before any transformer is built.
            throw new NullPointerException("Can not transform a null document to a string.");
        }

        try {
            XMLParserFactoryHardener xmlUtil = new XMLParserFactoryHardener();
            TransformerFactory tf = xmlUtil.newTransformerFactory();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_CHARSET.name());
            // Declares the output as not standalone in the XML declaration.
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            if (prettyPrint) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Indent width uses an output property key under the xml.apache.org/xslt
                // namespace; transformers that do not recognise it may indent differently.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }

            // The DOM's doctype identifiers are copied into output properties so the serialized
            // text carries the same DOCTYPE declaration.
            DocumentType documentType = doc.getDoctype();
            if (documentType != null) {
                if (documentType.getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, documentType.getSystemId());
                }

                if (documentType.getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, documentType.getPublicId());
                }
            }

            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return result.getWriter().toString();
        }
        catch (TransformerException e) {
            // Wraps the checked transform failure so callers need not declare it.
            throw new RuntimeException("Error converting XML document to string: " + e, e);
        }
    }

    public static String getUnPrefixedNodeName(Node node) {
        String name = null;
        // A null node yields null rather than an exception.
        if (node != null) {
            name = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        }

        return name;
    }

    private static DocumentBuilder getBuilder() {
        DocumentBuilder result = builder.get();
        // reset returns the reused builder to its factory settings, so nothing from a previous
        // parse on this thread carries over.
        result.reset();
        return result;
    }

    /**
     * Constructor.
     */
    private DOMUtils() {
        // Throwing here also blocks instantiation by reflection.
        throw new UnsupportedOperationException();
    }
}
