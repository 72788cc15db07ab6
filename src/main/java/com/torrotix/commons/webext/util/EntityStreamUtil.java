/*
 * Converts between strings and JAX-RS entity streams, choosing the character set from the media
 * type's charset parameter. Both directions go through getCharset, so reading and writing with the
 * same media type use the same encoding. IO.readText and IO.writeText do the byte-level work.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a helper class for dealing with JAX-RS entity streams.
 * <p>
 * JAX-RS entity streams can be accessed with strings. Namely, this supports
 * reading a string from an entity stream and writing a string to an entity
 * stream.
 * </p>
 * <p>
 * Encoding issues in converting streams to and from strings are resolved using
 * the stream's media type. If the media type or its charset is not present,
 * ISO-8859-1 is used.
 * </p>
 *
 */
public class EntityStreamUtil {

    // prevent instantiation
    private EntityStreamUtil() {
        // Only static helpers are offered, so the private constructor prevents instances.
        super();
    }

    /**
     * Writes the given string to the given output stream using the given media
     * type's character set.
     * @param string the string to write
     * @param mediaType the media type to use if non-null (may be null)
     * @param out the entity stream to which to write
     * @throws IOException if thrown when writing to the entity stream
     */
    public static void writeString(String string, MediaType mediaType,
            OutputStream out)
        throws IOException {

        // The charset is resolved before writing, so an unsupported charset name fails before any
        // output is produced.
        Charset cs = getCharset(mediaType);
        IO.writeText(out, string, cs);
    }

    /**
     * Reads a string from the given input stream. This decodes the given
     * stream's bytes using the given media type's character set.
     * @param in the entity stream from which to read
     * @param mediaType the media type to use if non-null (may be null)
     * @return the string read from the stream
     * @throws IOException if thrown when reading from the entity stream
     */
    public static String readString(InputStream in, MediaType mediaType)
        throws IOException {

        Charset cs = getCharset(mediaType);
        // The whole stream is decoded with the single charset chosen by getCharset.
        return IO.readText(in, cs);
    }

    /**
     * Retrieves the charset from a media type, if any, or provides the
     * default charset ISO-8859-1.
     * @param mediaType the media type from which to retrieve the charset set
     * @return the charset to use
     */
    public static Charset getCharset(MediaType mediaType) {
        String cs;

        if (mediaType == null) {
            return StandardCharsets.ISO_8859_1;
        }

        // Example: text/plain;charset=UTF-8 gives UTF-8, while plain text/plain or a blank charset
        // gives ISO-8859-1. Charset.forName throws for an unknown or illegal name, and that
        // exception propagates to the caller.
        cs = mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
        if ((cs == null) || (StringUtils.isBlank(cs))) {
            return StandardCharsets.ISO_8859_1;
        }
        return Charset.forName(cs);
    }

}
