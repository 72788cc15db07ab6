/*
 * Presents a file as a read-only JavaMail DataSource. Its content type is parsed from the given
 * string, and the charset parameter is set to the given encoding. Each getInputStream call opens
 * the file again, so every reader starts from the beginning.
 */
package com.torrotix.air.notification.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * A File-based data source
 */
public class WrappedFileDataSource implements DataSource {
    private File sourceFile;
    private ContentType contentType;

    /**
     * Creates a data source that reads from the template file
     * @param sourceFile the template File to read
     * @param contentType the Content Type
     * @param encoding the character encoding to use
     * @throws IllegalArgumentException if contentType is not valid
     */
    public WrappedFileDataSource(File sourceFile, String contentType, String encoding) {
        this.sourceFile = sourceFile;

        try {
            // A content type that cannot be parsed becomes an IllegalArgumentException that
            // carries only the text contentType.
            this.contentType = new ContentType(contentType);
        } catch (ParseException e) {
            throw new IllegalArgumentException("contentType");
        }

        // Replaces any charset already present in the given type.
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
     * Returns a new input stream over the file
     * @throws IOException if the file cannot be opened
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Opening is deferred, so building the data source needs no file access; a missing file
        // shows up here as an IOException. The mail library closes each stream it reads and may
        // read the data again, for instance once per batch of recipients.
        return new FileInputStream(this.sourceFile);
    }

    /**
     * Returns the name
     */
    @Override
    public String getName() {
        return "Velocity Template Result";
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
        return this.contentType;
    }
}
