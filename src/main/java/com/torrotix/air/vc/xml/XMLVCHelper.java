/*
 * Repairs text so it can be embedded in XML, and converts persistent objects to and from XML
 * documents. replaceIllegalXmlChars splits its input into CDATA sections, which it copies
 * untouched, and the text between them, where character references that are malformed or
 * disallowed are escaped. It then drops every code point that XML forbids. The byte variant
 * decodes UTF-8, runs the same repair and re-encodes. write and the restore methods connect toXML
 * and toObject to streams, and wrap parser and transformer checked exceptions in RuntimeException.
 * The protected attribute readers turn missing or empty attributes into null.
 */
package com.torrotix.air.vc.xml;

import com.torrotix.air.vc.VCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.commons.xml.marshall.BaseXMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class XMLVCHelper<T> extends BaseXMLHelper<T>
        implements VCHelper<T> {
    private static final Logger log = Logger.getLogger(XMLVCHelper.class);

    final static String CDATA_BEGIN = "<![CDATA[";
    final static String CDATA_END = "]]>";

    /**
     * TransformerFactory instances are not guaranteed thread-safe, so each thread creates its own
     * factory from XMLParserFactoryHardener on its first write and reuses it afterwards.
     */
    final static ThreadLocal<TransformerFactory> transformerFactory =
            ThreadLocal.withInitial(() -> new XMLParserFactoryHardener().newTransformerFactory());

    /**
     * Input that LegalXMLChars accepts is returned as the same instance. Otherwise the text is
     * walked in alternating stretches: plain text up to the next CDATA start marker goes through
     * removeInvalidCharacterReferences, then the CDATA section through its end marker is appended
     * verbatim. For example "a&#1;<![CDATA[&x;]]>" becomes "a&amp;#1;<![CDATA[&x;]]>", because
     * code point 1 is not legal and CDATA content is never escaped.
     */
    public static String replaceIllegalXmlChars(String input) {
        String result;

        if (LegalXMLChars.isLegal(input)) {
            result = input;
        } else {
            StringBuilder builder = new StringBuilder();
            int length = input.length();

            int currentPos = 0;
            while (currentPos < length) {
                int repairBegins = input.indexOf(CDATA_BEGIN, currentPos);
                if (repairBegins == -1) {
                    repairBegins = length;
                }
                // When no further CDATA section exists, repairBegins is length, so this takes the
                // whole remaining tail and the CDATA copy below appends an empty string.
                String replaceThis = input.substring(currentPos, repairBegins);
                builder.append(removeInvalidCharacterReferences(replaceThis));

                currentPos = repairBegins;
                int repairEnds = input.indexOf(CDATA_END, repairBegins);
                // An unterminated CDATA section is copied through to the end of the input;
                // otherwise the end index moves past the closing marker so the marker is kept.
                if (repairEnds == -1) {
                    repairEnds = length;
                } else {
                    repairEnds += CDATA_END.length();
                }
                builder.append(input.substring(repairBegins, repairEnds));

                currentPos = repairEnds;
            }

            result = builder.toString();
            // This pass runs over the whole rebuilt string, so illegal code points are stripped
            // inside CDATA sections as well.
            result = removeIllegalCodePoints(result);
        }

        return result;
    }

    /**
     * Legal input is returned as the same array. Otherwise, decoding with the UTF-8 charset
     * replaces malformed byte sequences with U+FFFD, which is a legal XML character and so
     * survives the repair.
     */
    public static byte[] replaceIllegalXmlUtf8Bytes(byte[] input) {
        byte[] result;

        if (LegalXMLUTF8Bytes.isLegal(input)) {
            result = input;
        } else {
            String decoded = new String(input, StandardCharsets.UTF_8);
            String replaced = replaceIllegalXmlChars(decoded);
            result = replaced.getBytes(StandardCharsets.UTF_8);
        }

        return result;
    }

    private static final String quot = "&quot;";
    private static final String lt = "&lt;";
    private static final String gt = "&gt;";
    private static final String amp = "&amp;";
    private static final String apos = "&apos;";
    /**
     * Escapes every '&' that does not begin a reference accepted by isLegalCharacterReference.
     * While a reference is open, from '&' to the next ';', characters are held back rather than
     * appended, and a second '&' does not restart the reference.
     */
    private static String removeInvalidCharacterReferences(String input) {
        StringBuilder builder = new StringBuilder();

        int len = input.length();
        int beginRef = -1;
        int endRef = -1;

        int i = 0;
        while (i < len) {
            char c = input.charAt(i);

            if (beginRef == -1 && c == '&') {
                beginRef = i;
            } else if (beginRef > -1 && c == ';') {
                endRef = i;
            }

            if (beginRef > -1 && endRef > -1) {
                // If we get here then we have a possible character reference
                // of either the form '&#<numeric>;' or '&#x<hex>;' where
                // <reference> can be either numeric or hex characters.
                String charRef = input.substring(beginRef, endRef + 1);
                if (isLegalCharacterReference(charRef)) {
                    // This is a legal character reference so append it as is
                    builder.append(charRef);
                } else {
                    // This seems to be an illegal character reference.  Append
                    // it as an HTML encoded string so we don't remove any
                    // useful data.
                    builder.append(amp);
                    // Rewinding to the '&' makes the i++ below resume just after it, so the
                    // held-back characters are re-read as ordinary text. "&foo;" yields
                    // "&amp;foo;", and "&a&#38;" yields "&amp;a&#38;" because the inner reference
                    // is found on the second pass.
                    i = beginRef;
                }

                beginRef = -1;
                endRef = -1;
            } else if (beginRef == -1) {
                // Not in the middle of a character reference, so append the
                // current character.
                builder.append(input.charAt(i));
            }

            // An unterminated reference at the end of the string is handled
            // by revisiting the last character as a one-character reference.
            if (i == len - 1 && beginRef != -1) {
                // Example: in "x&y" the reference is still open at 'y', so endRef is set to
                // beginRef and 'y' is revisited. The one-character reference "&" is illegal and
                // becomes "&amp;", and the rewind then re-reads 'y', giving "x&amp;y".
                endRef = beginRef;
                continue;
            }

            i++;
        }

        return builder.toString();
    }

    /**
     * Only the five named entities in the fields above are accepted, plus numeric references whose
     * value passes isLegalCodePoint. The hex form needs a lowercase 'x': "&#x41;" parses to 65 and
     * is accepted, while "&#X41;" fails decimal parsing and is rejected. A wrong shape or a parse
     * failure leaves codepoint at -1, which is never legal.
     */
    private static boolean isLegalCharacterReference(String reference) {
        boolean result;

        if (reference.equals(quot) || reference.equals(lt)
                || reference.equals(gt) || reference.equals(amp)
                || reference.equals(apos)) {
            result = true;
        } else {
            // Pattern is ^&#(x[A-F0-9]+); or ^&#([0-9]+;)
            if (reference.length() <= 3) {
                // Not long enough to be a character reference as discussed
                // above
                result = false;
            } else {
                // Might be legal if the parsed numeric value matches a
                // legal character code.
                int len = reference.length();
                int codepoint = -1;
                try {
                    if (reference.charAt(0) == '&' && reference.charAt(1) == '#'
                            && reference.charAt(len - 1) == ';') {
                        if (reference.charAt(2) == 'x') {
                            // Parse out the hex portion
                            String hexValue = reference.substring(3, len - 1);
                            codepoint = Integer.parseInt(hexValue, 16);
                        } else {
                            // Should be decimal numeric
                            String decimalValue = reference.substring(2, len - 1);
                            codepoint = Integer.parseInt(decimalValue, 10);
                        }
                    }
                } catch (NumberFormatException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Error parsing '%s'", reference), e);
                    }
                }

                if (isLegalCodePoint(codepoint)) {
                    // This is a numeric character reference and the code
                    // point is legal so return true
                    result = true;
                } else {
                    // This is a numeric character reference but it is not
                    // legal so return false.
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Works on whole code points, so valid surrogate pairs are kept together. A lone surrogate
     * comes out of codePointAt as a value from 0xD800 to 0xDFFF, which isLegalCodePoint rejects,
     * so it is dropped.
     */
    private static String removeIllegalCodePoints(String input) {
        StringBuilder builder = new StringBuilder();

        int[] codePoints = toCodePointArray(input);
        for (int cp : codePoints) {
            if (isLegalCodePoint(cp)) {
                builder.append(Character.toChars(cp));
            }
        }

        return builder.toString();
    }

    /**
     * Rejects the other C0 control characters, the surrogate block, 0xFFFE and 0xFFFF, and the -1
     * failure value used by isLegalCharacterReference.
     */
    private static boolean isLegalCodePoint(int cp) {
        // Character ranges allowed in XML documents
        return cp == 0x9
                || cp == 0xA
                || cp == 0xD
                || (cp >= 0x20 && cp <= 0xD7FF)
                || (cp >= 0xE000 && cp <= 0xFFFD)
                || (cp >= 0x10000 && cp <= 0x10FFFF);
    }

    /**
     * offset advances by one or two chars per code point, so a string holding a single
     * supplementary character (two chars) gives an array of length 1.
     */
    private static int[] toCodePointArray(String s) {
        if (s == null) {
            throw new IllegalArgumentException(
                    "Cannot convert null string to array");
        }

        int sLen = s.length();
        int cpCount = s.codePointCount(0, sLen);
        int[] result = new int[cpCount];
        int offset = 0;
        for (int i = 0; i < cpCount; i++) {
            int cp = s.codePointAt(offset);
            result[i] = cp;
            offset += Character.charCount(cp);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void write(T persistent, OutputStream output) {
        // The fresh document holds only the element from toXML. The no-argument transformer copies
        // that tree unchanged to output, which is left open for the caller.
        try {
            Document document = DocumentBuilderHelper.getInstance().newDocument();
            document.appendChild(toXML(persistent, document));

            TransformerFactory factory = transformerFactory.get();
            Transformer transformer = factory.newTransformer();

            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(output);
            transformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Error writing XML for persistent "
                    + persistent, e);
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException("Error writing XML for persistent "
                    + persistent, e);
        } catch (TransformerException e) {
            throw new RuntimeException("Error writing XML for persistent "
                    + persistent, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final T restore(Document rootElement) {
        // Unlike the stream variant, this returns a null result from toObject as is.
        return toObject(rootElement);
    }

    /** {@inheritDoc} */
    @Override
    public final T restore(InputStream input) {
        T result;

        // The null-result RuntimeException is thrown inside the try but is not caught by the
        // multi-catch, so it reaches the caller unchanged.
        try {
            Document document = DocumentBuilderHelper.getInstance().parse(input);

            result = restore(document);
            if (result == null) {
                throw new RuntimeException(getClass().getName()
                        + " returned a null object when converting from XML.");
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }

        return result;
    }


    /**
     * Builds an element holding the value as its text; a null value gives an empty element.
     */
    protected Element createTextElement(Document doc, String elementName, String value) {
        Element result = doc.createElement(elementName);
        if (value != null) {
            result.appendChild(doc.createTextNode(value));
        }
        return result;
    }

    /**
     * Get a nullable string attribute. A nullable string attribute is one in
     * which a null value or empty string translates to the {@code null} in the
     * java object.
     *
     * @param element not null
     * @param name not null
     * @return null or the non-empty attribute from the element.
     */
    protected String getNullableStringAttribute(Element element, String name) {
        // DOM getAttribute returns an empty string for a missing attribute, so a missing attribute
        // and an empty one both map to null here.
        String resultString = element.getAttribute(name);
        if (resultString != null && resultString.isEmpty()) {
            resultString = null;
        }
        return resultString;
    }

    /**
     * Get a UUID attribute. In java, this is represented as a UUID object.
     * XML stored in '{@code [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-
     * [0-9a-f]{12}}'
     *
     * @param element not null
     * @param name not null
     * @return null or the UUID object in the element.
     */
    protected UUID getUUIDAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        UUID result = null;
        if (resultString != null && !resultString.isEmpty()) {
            result = UUIDUtil.fromString(resultString);
        }
        return result;
    }

    /**
     * Get a nullable Boolean attribute. If the attribute is missing or the
     * value is empty, then the method returns null. This method will parse
     * the value to a boolean like {@link Boolean#valueOf(String)}.
     *
     * @param element not null
     * @param name not null
     * @return null or the parsed {@code true} or {@code false}.
     */
    protected Boolean getBooleanAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        Boolean result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Boolean.valueOf ignores case and is lenient: "TRUE" gives true, while "yes" or "1"
            // gives false instead of raising an error.
            result = Boolean.valueOf(resultString);
        }
        return result;
    }

    /**
     * Get a non-null boolean. If the method {@link #getBooleanAttribute} would
     * return null, then this method returns {@code false}.
     * 
     * @param element not null
     * @param name not null
     * @return the parsed boolean or {@code false} if the attribute is missing 
     *         or empty.
     */
    protected boolean getNonNullBooleanAttribute(Element element, String name) {
        Boolean result = getBooleanAttribute(element, name);
        return result != null && result.booleanValue();
    }

    /**
     * Get a nullable Long attribute. If the attribute is missing or the
     * value is empty, then the method returns null. This method will parse the
     * value to a long like {@link Long#valueOf(java.lang.String)}.
     *
     * @param element not null
     * @param name not null
     * @return null or the parsed long value.
     */
    protected Long getLongAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        Long result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Long.valueOf rejects surrounding whitespace and out-of-range text, so " 5" throws
            // NumberFormatException to the caller.
            result = Long.valueOf(resultString);
        }
        return result;
    }

    /**
     * Get an Integer attribute. If the attribute is missing or the value is
     * empty, then the method will return null. This method will parse the value
     * to an integer like {@link Integer#valueOf(java.lang.String)}.
     *
     * @param element not null
     * @param name not null
     * @return null or the parsed integer value.
     * @throws NumberFormatException if the string does not contain a parsable int.
     */
    protected Integer getIntegerAttribute(Element element, String name) throws NumberFormatException {
        String resultString = element.getAttribute(name);
        Integer result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Values outside the int range, such as "3000000000", also throw
            // NumberFormatException.
            result = Integer.valueOf(resultString);
        }
        return result;
    }
}
