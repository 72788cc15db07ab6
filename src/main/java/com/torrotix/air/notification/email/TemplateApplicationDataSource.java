/*
 * Presents an already open InputStream as a read-only JavaMail DataSource. Its content type is
 * parsed from the given string, and the charset parameter is set to the given encoding.
 */
package com.torrotix.air.notification.email;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * An InputStream-based data source
 */
public class TemplateApplicationDataSource implements DataSource {
    private ContentType contentType;
    private InputStream inputStream;

    /**
     * Creates a data source that reads from the InputStream
     * @param inputStream the InputStream to read
     * @param contentType the Content Type
     * @param encoding the character encoding to use
     * @throws IllegalArgumentException if contentType is not valid
     */
    public TemplateApplicationDataSource(InputStream inputStream, String contentType, String encoding) {
        this.inputStream = inputStream;

        try {
            // A content type that cannot be parsed becomes an IllegalArgumentException that
            // carries only the text contentType.
            this.contentType = new ContentType(contentType);
        } catch (ParseException e) {
            throw new IllegalArgumentException("contentType");
        }

        // Replaces any charset already present, so text/html; charset=ISO-8859-1 with encoding
        // UTF-8 is reported as text/html; charset=UTF-8.
        this.contentType.setParameter("charset", encoding);
    }

    /**
     * Returns the content type
     */
    @Override
    public String getContentType() {
        return this.contentType.toString();
    }

    /**
     * Returns the input stream
     */
    @Override
    public InputStream getInputStream() {
        // Returns the same stream object on every call, so a second reader continues from wherever
        // the first one stopped.
        return this.inputStream;
    }

    /**
     * Returns the name
     */
    @Override
    public String getName() {
        return "Velocity Template";
    }

    /**
     * Returns the outputstream.  Current implementation does not support
     * writing
     */
    @Override
    public OutputStream getOutputStream() {
        // Writing is not supported; any attempt throws.
        throw new UnsupportedOperationException();
    }

    public ContentType getContentTypeObject() {
        // Returns the live ContentType object, so changes made to it show up in getContentType.
        return this.contentType;
    }
}
