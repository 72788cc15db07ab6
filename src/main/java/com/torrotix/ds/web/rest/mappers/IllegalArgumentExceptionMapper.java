/*
 * Reports an IllegalArgumentException as 400 Bad Request. The message from the base class is
 * rewritten so that the five HTML-significant characters become their fullwidth counterparts and
 * cannot be read as markup.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

@Provider
public class IllegalArgumentExceptionMapper
    extends UCDExceptionMapper<IllegalArgumentException> {

    /**
     * All the HTML-significant chars.
     */
    final static String HTML_RESERVED_CHARS = String.valueOf(new char[] {
            '"', // &quot;        quotation mark
            '\'', // &apos;        apostrophe (= xml 1.0)
            '&', // &amp;         ampersand
            '<', // &lt;          less-than sign
            '>', // &gt;          greater-than sign
    });

    /**
     * Fullwidth alternatives of chars in HTML_RESERVED_CHARS
     */
    private final static String REPLACE_MAP = String.valueOf(new char[] {
            '\uFF02', // &quot;        quotation mark
            '\uFF07', // &apos;        apostrophe (= xml 1.0)
            '\uFF06', // &amp;         ampersand
            '\uFF1C', // &lt;          less-than sign
            '\uFF1E', // &gt;          greater-than sign
    });

    @Override
    protected Response generateResponse(IllegalArgumentException e) {
        return createSimpleResponse(Response.Status.BAD_REQUEST, e);
    }

    @Override
    protected String getResponseMessage(IllegalArgumentException exception) {
        // Applies the replacement on top of whatever message the base class builds, so only those
        // characters change and the wording stays the same.
        return sanitizeHtml(super.getResponseMessage(exception));
    }

    /**
     * Sanitize the {@code str} by replacing HTML significant chars with harmless alternatives.
     *
     * @param str the string to sanitize.
     */
    private String sanitizeHtml(String str) {
        // replaceChars swaps the char at position i of HTML_RESERVED_CHARS for the char at
        // position i of REPLACE_MAP, so the two strings must keep the same length and order. For
        // example, a<b & "c" becomes a＜b ＆ ＂c＂, and a null input gives null.
        return StringUtils.replaceChars(str, HTML_RESERVED_CHARS, REPLACE_MAP);
    }
}
