/*
 * Holds an attachment whose content is an in-memory string, along with its MIME content type, its
 * file name and optional header values. Both constructors reject a null content, content type or
 * file name, so the getters for those three never return null. The transfer encoding, content id
 * and disposition may stay null and can be set later. createDataSource wraps the string and
 * content type in a ByteArrayDataSource each time it is called, which lets a sender turn the
 * attachment into a MIME part.
 */
package com.torrotix.air.notification.email;

import java.io.IOException;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

/**
 * Wrapper for an attachment.
 *
 */
public class AttachmentFromString implements Attachment {

    /**
     * Content, content type and file name are fixed at construction because they have no setters.
     */
    private String content = null;
    private String contentType = null;
    private String fileName = null;
    private String contentTransferEncoding = null;
    private String contentId = null;
    private String disposition = null;

    /**
     * Creates a new <code>AttachmentFromString</code> from the given
     * string content.
     *
     * @param content The string content of the attachment.
     * @param contentType The content type of the attachment.
     * @param fileName  File name for this attachment.
     */
    public AttachmentFromString(String content, String contentType, String fileName) {
        super();

        // The checks run in argument order, so when several arguments are null the exception names
        // content first.
        if (content == null) {
            throw new NullPointerException("content parameter can't be null");
        }
        this.content = content;

        if (contentType == null) {
            throw new NullPointerException("contentType parameter can't be null");
        }
        this.contentType = contentType;

        if (fileName == null) {
            throw new NullPointerException("fileName parameter can't be null");
        }
        this.fileName = fileName;
    }
    
    /**
     * Creates a new <code>AttachmentFromString</code> from the given
     * string content.
     *
     * @param content               The string content of the attachment.
     * @param contentType           The content type of the attachment.
     * @param fileName              File name for this attachment.
     * @param contentTransferEncoding   Content transfer encoding
     * @param contentId                 Content id
     * @param disposition               Disposition
     */
    public AttachmentFromString(String content, String contentType, 
                        String fileName, String contentTransferEncoding, 
                        String contentId, String disposition) {
        super();
    
        if (content == null) {
            throw new NullPointerException("content parameter can't be null");
        }
        this.content = content;

        if (contentType == null) {
            throw new NullPointerException("contentType parameter can't be null");
        } 
        this.contentType = contentType;

        if (fileName == null) {
            throw new NullPointerException("fileName parameter can't be null");
        }
        this.fileName = fileName;

        // Unlike the first three, these values are stored exactly as given, including null.
        this.contentTransferEncoding = contentTransferEncoding;
        this.contentId = contentId;
        this.disposition = disposition;
    }
    
    @Override
    public String getFileName() {
        return this.fileName;
    }
    
    @Override
    public String getContentType() {
        return contentType;
    }
    
    @Override
    public DataSource createDataSource() throws IOException {
        // A new data source is built on every call, and its constructor may throw IOException
        // while encoding the string for the given content type.
        return new ByteArrayDataSource(content, contentType);
    }

    /**
     * @param contentTransferEncoding the contentTransferEncoding to set
     */
    public void setContentTransferEncoding(String contentTransferEncoding) {
        // Setting a value after construction overwrites whatever the six-argument constructor
        // stored.
        this.contentTransferEncoding = contentTransferEncoding;
    }

    /**
     * @return the contentTransferEncoding
     */
    @Override
    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    /**
     * @param contentId the contentId to set
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * @return the contentId
     */
    @Override
    public String getContentId() {
        return contentId;
    }

    /**
     * @param disposition the disposition to set
     */
    public void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    /**
     * @return the disposition
     */
    @Override
    public String getDisposition() {
        return disposition;
    }
}
