/*
 * Sends a TemplatedEmailMessage through the EmailService, following the same steps as
 * BasicEmailSender but taking the subject and body from TemplateApplication objects. The rendered
 * body is written to a temporary file and wrapped with the template's own content type and
 * encoding. Template properties whose names start with X- become extra mail headers, and the
 * message is always sent without attachments. Checked failures are wrapped in
 * NotificationException, and the temporary file is removed in a finally block.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.template.TemplateApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.apache.log4j.Logger;

/**
 * Provides the implementation for sending an email from a template.
 *
 */
public class DirectTemplatedEmailSender extends EmailSender {

    /**
     * Debug logger.
     */
    private static Logger logger = Logger.getLogger(DirectTemplatedEmailSender.class);
    
    /**
     * Create the email sender with the email service.
     * 
     * @param emailService The email service once configured.
     */
    public DirectTemplatedEmailSender(EmailService emailService) {
        super(emailService);
    }
    
    /**
     * Sends the e-mail.
     * 
     * @param email
     * 
     * @throws NotificationException 
     */
    public void send(TemplatedEmailMessage email) 
        throws NotificationException {

        StringBuilder msg = buildRecipientLogMessage(email);
        logger.debug(msg.toString());
        
        // Zero recipients across To, Cc and Bcc is rejected before any template is rendered.
        if ((email.getToList().size() + email.getCcList().size() + email.getBccList().size()) == 0) {
            throw new NotificationException("No email addresses found for recipients");
        }
        
        File tempFile = null;
        WrappedFileDataSource bodySource = null;
        
        try {
            // build the complex objects with the appropriate content
            TemplateApplication subject = email.getSubject();
            String subjectLine = subject.getString();
            // A line break or indentation that the template leaves in the subject becomes a single
            // space, and leading or trailing blanks are dropped.
            subjectLine = compressWhitespace(subjectLine).trim();
            InternetAddress[] toAddressArray = getInternetAddresses(email.getToList());
            InternetAddress[] ccAddressArray = getInternetAddresses(email.getCcList());
            InternetAddress[] bccAddressArray = getInternetAddresses(email.getBccList());

            TemplateApplication body = email.getBody();
            tempFile = File.createTempFile("email", "temp");
            tempFile.deleteOnExit();
            try(FileOutputStream fos = new FileOutputStream(tempFile)) {
                // The template renders straight into the file, and try-with-resources closes the
                // stream before the data source reads the file.
                body.writeTo(fos);
            }
            // The content type and charset come from the template, so the transfer encoding chosen
            // below depends on what the template declares.
            bodySource = new WrappedFileDataSource(tempFile, body.getContentType(), body.getEncoding());
            DataHandler bodyHandler = new DataHandler(bodySource);
            
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);
            ContentType contentType = new ContentType(bodySource.getContentType());
            bodyPart.setHeader("Content-Type", contentType.toString());

            // template properties starting with "X-" become extra mail headers
            String[] propNameArray = body.getPropertyNameArray();
            Map<String,String> headerProperties = new HashMap<String, String>();
            for (String element : propNameArray) {
                // The name is trimmed and upper-cased only for the test, so " x-priority" matches,
                // but the untrimmed name is used as the header key.
                if (element.trim().toUpperCase().startsWith("X-")) {
                    headerProperties.put(element, body.getProperty(element).toString());
                }
            }

            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // For example, text/html; charset=UTF-8 is sent as base64, while text/plain;
            // charset=us-ascii is sent as 7bit because the charset comparison ignores case.
            if ("text".equals(primaryType) && 
                    "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            }
            else {
                contentTransferEncoding = "base64";
            }

            bodyPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
            // Templated mail always gets an empty attachment array, and the message's attachment
            // list is never read.
            MimeBodyPart[] attachmentPartArray = new MimeBodyPart[0];

            // do the actual sending of the message
            getEmailService().sendEmail(
                toAddressArray, ccAddressArray, bccAddressArray,
                subjectLine, bodyPart, attachmentPartArray, headerProperties);
        }
        catch (NotificationException e) {
            throw e;
        }
        catch (RuntimeException e) {
            // unchecked exceptions are passed on unwrapped
            throw e;
        }
        catch (Exception e) {
            // Checked failures, such as template rendering or MIME errors, are logged and wrapped
            // in NotificationException with the cause kept.
            logger.warn("Unable to send email: " + e.getMessage(), e);
            throw new NotificationException(e.getMessage(), e);
        }
        finally {
            if (tempFile != null) {
                // If this delete fails, deleteOnExit removes the file when the JVM exits.
                if (!tempFile.delete()) {
                    logger.warn("Unable to delete temporary file '" + tempFile.getPath() + "'.");
                }
            }
        }
    }

}
