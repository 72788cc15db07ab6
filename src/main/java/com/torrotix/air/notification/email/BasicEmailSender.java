/*
 * Sends a BasicEmailMessage through the configured EmailService. send logs the recipients and
 * refuses a message that has none. It then compresses the subject, turns the three recipient lists
 * into InternetAddress arrays, and writes the body to a temporary file that is wrapped as a
 * text/plain UTF-8 MIME part. Each attachment becomes its own MIME part, and everything goes to
 * EmailService.sendEmail with an empty header map. The temporary file is deleted in a finally
 * block whether sending succeeds or fails.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.apache.log4j.Logger;

/**
 * Provides the implementation for sending an email.
 * 
 */
public class BasicEmailSender extends EmailSender {
    
    /**
     * Debug logger.
     */
    private static Logger logger = Logger.getLogger(BasicEmailSender.class);
    
    /**
     * Create a email sender with an email service.
     * 
     * @param emailService The email service to use.
     */
    public BasicEmailSender(EmailService emailService) {
        super(emailService);
    }
    
    /**
     * Sends the e-mail.
     * 
     * @param email
     * 
     * @throws NotificationException 
     */
    public void send(BasicEmailMessage email) 
        throws NotificationException {

        StringBuilder msg = buildRecipientLogMessage(email);
        logger.debug(msg.toString());
        
        // The three lists are summed, so a message with only Bcc recipients still goes out. Every
        // list must be non-null because size is called on each.
        if ((email.getToList().size() + email.getCcList().size() + email.getBccList().size()) == 0) {
            throw new NotificationException("No email addresses found for recipients");
        }
        
        File tempFile = null;
        WrappedFileDataSource bodySource = null;
        
        try {
            // build the complex objects with the appropriate content
            String subjectLine = email.getSubject();
            // Runs of spaces, tabs and newlines collapse to one space, so "Build\n  failed "
            // becomes "Build failed".
            subjectLine = compressWhitespace(subjectLine).trim();
            // Addresses that fail to parse are logged and dropped, so these arrays may be shorter
            // than the lists.
            InternetAddress[] toAddressArray = getInternetAddresses(email.getToList());
            InternetAddress[] ccAddressArray = getInternetAddresses(email.getCcList());
            InternetAddress[] bccAddressArray = getInternetAddresses(email.getBccList());
            
            String body = email.getBody();
            tempFile = File.createTempFile("email", "temp");
            tempFile.deleteOnExit();
            try(FileOutputStream fos = new FileOutputStream(tempFile)) {
                // Encoding as UTF-8 keeps every character, and matches the charset declared on
                // the next line.
                fos.write(body.getBytes(StandardCharsets.UTF_8));
            }
            bodySource = new WrappedFileDataSource(tempFile, "text/plain", "UTF-8");
            DataHandler bodyHandler = new DataHandler(bodySource);
            
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);
            // The content type is parsed again from the data source so that its primary type and
            // charset parameter can be inspected below.
            ContentType contentType = new ContentType(bodySource.getContentType());
            bodyPart.setHeader("Content-Type", contentType.toString());
            
            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // Only text declared as US-ASCII is sent as 7bit. Anything else falls back to base64
            // so that non-ASCII bytes survive transport.
            if ("text".equals(primaryType) && 
                    "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            }
            else {
                contentTransferEncoding = "base64";
            }

            bodyPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);    
            
            List<MimeBodyPart> attachmentList = new ArrayList<MimeBodyPart>();
            
            for (Attachment attachment : email.getAttachmentList()) {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                DataSource source = attachment.createDataSource();
                messageBodyPart.setDataHandler(new DataHandler(source));
                // The Content-Type header is set only when the attachment names one.
                if (attachment.getContentType() != null) {
                    messageBodyPart.
                        setHeader("Content-Type", attachment.getContentType());
                }

                messageBodyPart.setFileName(attachment.getFileName());
                // Every part is marked as an attachment, and the Attachment's own getDisposition
                // and getContentId are not consulted here.
                messageBodyPart.setDisposition(Part.ATTACHMENT);
                attachmentList.add(messageBodyPart);
            }
            
            MimeBodyPart[] attachmentPartArray = new MimeBodyPart[attachmentList.size()];
            attachmentList.toArray(attachmentPartArray);
            
            // do the actual sending of the message
            getEmailService().sendEmail(
                    toAddressArray, ccAddressArray, bccAddressArray,
                subjectLine, bodyPart, attachmentPartArray, new HashMap<String,String>());
        }
        catch (NotificationException e) {
            // Rethrowing NotificationException directly keeps the general catch below from
            // wrapping it a second time.
            throw e;
        }
        catch (RuntimeException e) {
            // unchecked exceptions are passed on unwrapped
            throw e;
        }
        catch (Exception e) {
            // Checked failures, such as I/O or MIME errors, are logged and wrapped in
            // NotificationException with the original as cause.
            logger.warn("Unable to send email: " + e.getMessage(), e);
            throw new NotificationException(e.getMessage(), e);
        }
        finally {
            if (tempFile != null) {
                // If this delete fails, the earlier deleteOnExit still removes the file when the
                // JVM exits.
                if (!tempFile.delete()) {
                    logger.warn("Unable to delete temporary file '" + tempFile.getPath() + "'.");
                }
            }
        }
    }
}
