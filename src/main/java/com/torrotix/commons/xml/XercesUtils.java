/*
 * Hardens XML parser and transformer factories and resolves external entities against an allow
 * list. The silentSet methods apply one feature or attribute and log at debug level when the
 * factory rejects it, so a setting an implementation lacks is skipped rather than failing
 * configuration. WhitelistSafeEntityResolver decides each external entity request. It resolves
 * normally for null, "urn:" and listed system ids, and for anything else it either throws or
 * returns a stub document.
 */
package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public final class XercesUtils {
    private static final Logger log = Logger.getLogger(XercesUtils.class);

    /**
     * Standard SAX and Xerces feature and property identifiers, meant as the name argument of the
     * silentSet methods.
     */
    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
    public static final String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
    public static final String LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
    public static final String LOAD_DTD_GRAMMAR_FEATURE = "http://apache.org/xml/features/nonvalidating/load-dtd-grammar";
    public static final String XINCLUDE_FEATURE = "http://apache.org/xml/features/xinclude";
    public static final String VALIDATING_FEATURE = "http://xml.org/sax/features/validation";
    public static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
    public static final String NAMESPACE_PREFIX_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
    public static final String SCHEMA_VALIDATION_FEATURE = "http://apache.org/xml/features/validation/schema";
    public static final String SCHEMA_FULL_VALIDATION_FEATURE = "http://apache.org/xml/features/validation/schema-full-checking";
    public static final String SECURITY_MANAGER_PARSER_PROPERTY = "http://apache.org/xml/properties/security-manager";

    public static void silentSetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e) {
            // Only logs; the factory keeps its previous value for this feature.
            log.debug("Ignoring unsupported feature " + feature);
        }
    }

    public static void silentSetFeature(SAXParserFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException e) {
            // One catch covers both the factory's configuration error and the two SAX errors for
            // unknown or unsupported features.
            log.debug("Ignoring unsupported feature " + feature);
        }
    }

    public static void silentSetFeature(TransformerFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        }
        catch (TransformerConfigurationException e) {
            log.debug("Ignoring unsupported feature " + feature);
        }
    }

    public static void silentSetAttribute(DocumentBuilderFactory factory, String feature, Object value) {
        try {
            factory.setAttribute(feature, value);
        }
        catch (IllegalArgumentException e) {
            // Factories report an unknown attribute with IllegalArgumentException; it is swallowed
            // here the same way.
            log.debug("Ignoring unsupported attribute " + feature);
        }
    }

    public static void silentSetAttribute(TransformerFactory factory, String feature, Object value) {
        try {
            factory.setAttribute(feature, value);
        }
        catch (IllegalArgumentException e) {
            log.debug("Ignoring unsupported attribute " + feature);
        }
    }

    /**
     * Returns an {@link EntityResolver} that denies access to external entites,
     * with which Xerces prevents attacks based on out-of-band/side data.  The
     * returned {@link EntityResolver} is strict; it throws an
     * {@link IllegalArgumentException} when an entity outside of the allowed
     * set is requested for loading.
     * <p>
     * You may allow access to selected entities by passing their system IDs to
     * the {@code systemIdWhitelist} parameter.  Use this feature with caution!
     * It may introduce risk.
     *
     * @param systemIdWhitelist    A list of system identifiers, any of which
     *      the returned EntityResolver will allow loading for.
     *
     * @return    An EntityResolver that doesn't load external entities.
     */
    public static EntityResolver whitelistSafeResolver(String... systemIdWhitelist) {
        // The varargs array is copied into the resolver's own set, so later changes to the
        // caller's array have no effect.
        return new WhitelistSafeEntityResolver(Arrays.asList(systemIdWhitelist));
    }

    public static class WhitelistSafeEntityResolver
    implements EntityResolver, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Matched exactly and case-sensitively against the requested system id.
         */
        Set<String> allowedSystemIds;
        /**
         * Defaults to strict, so a new resolver rejects unlisted entities until setStrict(false)
         * is called.
         */
        boolean strict = true;

        WhitelistSafeEntityResolver(Collection<String> allowedSystemIds) {
            this.allowedSystemIds = new HashSet<>(allowedSystemIds);
        }

        /**
         * Set whether an IllegalArgumentException should be thrown when an
         * entity outside the whitelist is requested for loading.  A stub entity
         * is returned instead when the {@code strict} flag is disabled.
         *
         * @param strict    Whether unexpected entities should raise exceptions.
         */
        public void setStrict(boolean strict) {
            this.strict = strict;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
            // URNs and whitelisted system ids are resolved as usual
            if (systemId != null
                    && !startsWithIgnoreCase(systemId, "urn:")
                    && !allowedSystemIds.contains(systemId)) {
                if (strict) {
                    // fail on unexpected entities
                    throw new IllegalArgumentException(
                            "Attempt to load restricted system entity [" + publicId + ", " + systemId + "]");
                }
                else {
                    return dummySource(systemId);
                }
            }
            return null;    // null meaning "resolve as usual"
        }

        boolean startsWithIgnoreCase(String thisString, String prefix) {
            // The length check keeps regionMatches in range; "URN:a" against "urn:" compares
            // offsets 0 to 3 ignoring case and matches.
            return thisString.length() >= prefix.length()
                    && thisString.regionMatches(true, 0, prefix, 0, prefix.length());
        }

        boolean endsWithIgnoreCase(String thisString, String suffix) {
            return thisString.length() >= suffix.length()
                    && thisString.regionMatches(true, thisString.length() - suffix.length(), suffix, 0, suffix.length());
        }

        /**
         * Returns well-formed stub content instead of fetching the entity. A .xsd id gets an empty
         * schema element; any other id gets only an XML declaration.
         */
        InputSource dummySource(String systemId) {
            String stubContent = "<?xml version='1.0' encoding='UTF-8'?>";
            if (endsWithIgnoreCase(systemId, ".xsd")) {
                // empty schema stub for schema entities
                stubContent += "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'></xs:schema>";
            }
            return new InputSource(new ByteArrayInputStream(stubContent.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Blocks instantiation of this static holder.
     */
    private XercesUtils() {}
}
