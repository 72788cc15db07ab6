/*
 * Plain-text email message that adds a fixed subject and body string to the recipient lists,
 * attachments and context kept by EmailMessage. BasicEmailSender reads all of these to build and
 * send the mail.
 */
package com.torrotix.air.notification.email;

import java.util.List;
import java.util.Map;

public class BasicEmailMessage extends EmailMessage {
    /**
     * The subject.
     */
    private final String subject;
    /**
     * The main body.
     */
    private final String body;
    
    public BasicEmailMessage(final String subject, final String body, 
            final List<String> toList, final List<String> ccList, final List<String> bccList,
            final List<Attachment> attachmentList, Map<String,Object> context) {
        // The lists are passed on unchanged, and EmailMessage stores these references rather than
        // copies.
        super(context, toList, ccList, bccList, attachmentList);
        this.subject = subject;
        this.body = body;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }
    
    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }
}
