/*
 * A file attached to an email: its name, content type and content, plus optional MIME header
 * values (transfer encoding, content id, disposition) that are null when not set.
 */
package com.torrotix.air.notification.email;

import java.io.IOException;

import javax.activation.DataSource;

public interface Attachment {

    String getFileName();

    String getContentType();

    /**
     * @return a fresh data source over the content
     */
    DataSource createDataSource() throws IOException;

    String getContentTransferEncoding();

    String getContentId();

    String getDisposition();
}
