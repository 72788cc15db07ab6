/*
 * Turns a templated message into a complete MIME message on disk. It creates a fresh mail-<uuid>
 * directory under the spool manager's working directory and renders the body to a temporary file.
 * Body part, attachments, recipients, subject and headers are then assembled into a multipart
 * message, which is written to the message file, followed last by the _ready marker. The
 * SpooledEmailCollector only picks up directories with that marker, so this file order keeps
 * half-written spools from being sent. Nothing is delivered here; delivery happens later on the
 * collector's threads.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.Attachment;
import com.torrotix.air.notification.email.EmailSender;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.email.WrappedFileDataSource;
import com.torrotix.air.notification.template.TemplateApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Handles the sending of individual emails by spooling them to disk.
 * Each email is written to its own directory under the spool manager's working directory.
 */
public class SpoolingTemplatedEmailSender extends EmailSender {

    private static Logger logger = Logger.getLogger(SpoolingTemplatedEmailSender.class);

    private EmailSpoolManager spoolManager = null;

    public SpoolingTemplatedEmailSender(EmailSpoolManager emailSpoolManager) {
        super(emailSpoolManager.getEmailService());
        this.spoolManager = emailSpoolManager;
    }

    public void send(TemplatedEmailMessage templatedMsg) throws NotificationException {
        StringBuilder msg = buildRecipientLogMessage(templatedMsg);
        logger.debug(msg.toString());
        
        // Rejects a message with no To, Cc or Bcc entry before any directory is created.
        if (templatedMsg.getToList().size() + templatedMsg.getCcList().size() +
                templatedMsg.getBccList().size() == 0) {
            throw new NotificationException("No email addresses found for recipients");
        }

        File tempFile = null;
        WrappedFileDataSource bodyDS = null;
        List<MimeBodyPart> attachments = null;
        try {
            // A random UUID gives each send its own directory, so concurrent sends never share
            // files.
            UUID dirSuffix = UUID.randomUUID();
            File currentSpooledMailDir = new File(this.spoolManager.getWorkingDir(), "mail-"+dirSuffix);
            // Any failure from here on throws before _ready is written, and a directory without
            // _ready is never collected.
            currentSpooledMailDir.mkdir();
            
            // Set up the subject and recipients
            TemplateApplication subject = templatedMsg.getSubject();
            String subjectLine = subject.getString();
            subjectLine = compressWhitespace(subjectLine).trim();

            InternetAddress[] to = getInternetAddresses(templatedMsg.getToList());
            InternetAddress[] cc = getInternetAddresses(templatedMsg.getCcList());
            InternetAddress[] bcc = getInternetAddresses(templatedMsg.getBccList());

            TemplateApplication body = templatedMsg.getBody();
            // The body is rendered to body.temp inside the spool directory and read back through a
            // data source when the message is written.
            tempFile = new File(currentSpooledMailDir+"/body.temp");
            // Write message resource to disk file
            try(FileOutputStream fos = new FileOutputStream(tempFile)){
                body.writeTo(fos);
            }

            // The data handler reads from this file, so the file must still exist when
            // message.writeTo runs; that is why it is deleted only in the finally block.
            bodyDS = new WrappedFileDataSource(tempFile, body.getContentType(),
                    body.getEncoding());
            DataHandler bodyHandler = new DataHandler(bodyDS);

            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);
            
            // The data source's content type is parsed so that its primary type and charset can
            // choose the transfer encoding below.
            ContentType contentType = new ContentType(bodyDS.getContentType());
            bodyPart.setHeader("Content-Type", contentType.toString());

            String[] propNameArray = body.getPropertyNameArray();
            Map<String,String> headerProperties = new HashMap<>();
            for (String element : propNameArray) {
                // Copies only body properties whose names start with X- (in any case, ignoring
                // surrounding spaces); they are later set as message headers under their original
                // names.
                if (element.trim().toUpperCase().startsWith("X-")) {
                    headerProperties.put(element, body.getProperty(element).toString());
                }
            }

            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // Example: text/plain; charset=us-ascii gives 7bit, while text/html; charset=UTF-8, a
            // text type with no charset, or any non-text type gives base64.
            if ("text".equals(primaryType) && "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            }
            else {
                contentTransferEncoding = "base64";
            }
            bodyPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);

            attachments = new ArrayList<>();
            // Each attachment becomes its own part. Content type, transfer encoding and content ID
            // are set only when given, and disposition defaults to attachment.
            for (Attachment attachment : templatedMsg.getAttachmentList()) {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                DataSource source = attachment.createDataSource();

                messageBodyPart.setDataHandler(new DataHandler(source));

                if (attachment.getContentType() != null) {
                    messageBodyPart.setHeader("Content-Type", attachment.getContentType());
                }

                if (attachment.getContentTransferEncoding() != null) {
                    messageBodyPart.setHeader("Content-Transfer-Encoding",
                            attachment.getContentTransferEncoding());
                }

                messageBodyPart.setFileName(attachment.getFileName());
                if (attachment.getDisposition() != null) {
                    messageBodyPart.setDisposition(attachment.getDisposition());
                }
                else {
                    messageBodyPart.setDisposition("attachment");
                }

                if (attachment.getContentId() != null) {
                    messageBodyPart.setContentID(attachment.getContentId());
                }

                attachments.add(messageBodyPart);
            }

            MimeBodyPart[] attachmentPartArray = new MimeBodyPart[attachments.size()];
            attachments.toArray(attachmentPartArray);

            // Create the message
            Properties props = new Properties();
            // A session with empty properties is enough to build and serialize the message.
            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);

            // Add recipients
            if (to != null) {
                logger.debug("sendEmail() to: "+Arrays.asList(to));
                message.addRecipients(Message.RecipientType.TO, to);
            }

            if (cc != null) {
                logger.debug("sendEmail() cc: "+Arrays.asList(cc));
                message.addRecipients(Message.RecipientType.CC, cc);
            }

            if (bcc != null) {
                logger.debug("sendEmail() bcc: "+Arrays.asList(bcc));
                message.addRecipients(Message.RecipientType.BCC, bcc);
            }

            // The subject is encoded as UTF-8, so non-ASCII characters survive in the header.
            message.setSubject(subjectLine, "UTF-8");
            message.setHeader("X-Mailer", "Anthill3");
            // The sent date is the spooling time, not the later delivery time.
            message.setSentDate(new Date());

            Set<Map.Entry<String,String>> entrySet = headerProperties.entrySet();
            // X- properties are applied after the fixed headers, so a body property named X-Mailer
            // replaces the value set above.
            for (Map.Entry<String,String> entry : entrySet) {
                String propName = entry.getKey();
                String propValue = entry.getValue();
                message.setHeader(propName, propValue);
            }

            // Add the body and attachments to a multipart
            MimeMultipart multipart = new MimeMultipart();
            // The body is always the first part, followed by the attachments in list order.
            multipart.addBodyPart(bodyPart);
            for (MimeBodyPart attachment : attachments) {
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);

            // Write the message
            File messageTempFile = new File(currentSpooledMailDir, EmailSpoolManager.MESSAGE_FILE_NAME);
            // Write message resource to disk file
            try(FileOutputStream fos = new FileOutputStream(messageTempFile)){
               message.writeTo(fos);
            }

            File readyTempFile = new File(currentSpooledMailDir, EmailSpoolManager.READY_FILE_NAME);
            // Mark the spooled email as ready to be collected
            try(BufferedWriter out = Files.newBufferedWriter(readyTempFile.toPath(),
                        StandardCharsets.US_ASCII)){
                out.write(EmailSpoolManager.READY_FILE_NAME);
            }


        }
        catch (IOException e) {
            // IOExceptions are wrapped without logging; any other failure is logged as a warning
            // before being wrapped.
            throw new NotificationException(e);
        }
        catch (Exception e) {
            logger.warn("Unable to send email: " + e.getMessage(), e);
            throw new NotificationException(e.getMessage(), e);
        }
        finally {
            // The body temp file is removed in every case, so on success the spool directory holds
            // only message and _ready.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                logger.warn("Unable to delete temporary file '"+tempFile.getPath()+"'.");
            }

        }
    }
    
}
