/*
 * Shared base for senders that holds the required EmailService and supplies the helpers subclasses
 * call before sending. These helpers build a recipient log line, collapse whitespace in subjects,
 * and convert address strings to InternetAddress arrays, skipping any that fail to parse.
 */
package com.torrotix.air.notification.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Provides a convenience class for the email sender.
 * 
 */
public abstract class EmailSender {
    
    /**
     * Debug logger.
     */
    private static Logger log = Logger.getLogger(EmailSender.class);

    /**
     * The email service to use.
     */
    private EmailService emailService;
    
    /**
     * Create a email sender with an email service.
     * 
     * @param emailService The email service to use.
     */
    public EmailSender(EmailService emailService) {
        // A null service fails here at construction rather than later during send.
        this.emailService = Objects.requireNonNull(emailService);
    }
    
    public EmailService getEmailService() {
        return emailService;
    }

    protected StringBuilder buildRecipientLogMessage(EmailMessage email) {
        StringBuilder msg = new StringBuilder("Medium Found ");
        // The count covers all three lists, so two To addresses and one Bcc address log as "Medium
        // Found 3 Email addresses:".
        msg.append(String.valueOf(email.getToList().size() + email.getCcList().size() + email.getBccList().size()));
        msg.append(" Email addresses:");
        // Empty lists are left out, and each group that is listed ends with a newline.
        if (!email.getToList().isEmpty()) {
            msg.append("To: [");
            msg.append(String.join(",", email.getToList()));
            msg.append("]\n");
        }

        if (!email.getCcList().isEmpty()) {
            msg.append("Cc: [");
            msg.append(String.join(",", email.getCcList()));
            msg.append("]\n");
        }

        if (!email.getBccList().isEmpty()) {
            msg.append("Bcc: [");
            msg.append(String.join(",", email.getBccList()));
            msg.append("]\n");
        }
        return msg;
    }
    
    /**
     * Removes all the blank characters ' ', '\n', '\t', that are
     * not contained in any word in the string and reduces the
     * blank characters that are contained to one 0x20 character.
     * 
     * @param s The string that will be condensed.
     * 
     * @return A String with single spaces between words.
     */
    protected String compressWhitespace(String s) {
        StringBuilder result = new StringBuilder();
        // Tokens are split on space, tab, newline, carriage return and form feed and joined with
        // one space, so " Deploy\n\tdone  " becomes "Deploy done".
        StringTokenizer tokenizer = new StringTokenizer(s);
        if (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.append(token);
        }
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result.append(' ');
            result.append(token);
        }
        return result.toString();
    }
    
    
    /**
     * Parses a list of email addresses and returns an array of 
     * InternetAddresses created from these Strings.
     * 
     * @param emailAddresses List of email addresses.
     * @return Corresponding array of InternetAddresses or null, if emailAddresses is null.
     */
    protected InternetAddress[] getInternetAddresses(List<String> emailAddresses) {
        InternetAddress[] result = null;
        // A null list yields null rather than an empty array, and an empty list yields an empty
        // array.
        if (emailAddresses != null) {
            List<InternetAddress> emailList = new ArrayList<InternetAddress>();

            for (int i=0; i<emailAddresses.size(); i++) {
                try {
                    // A malformed entry is only logged, so the result can be shorter than the
                    // input, and a list of only bad addresses yields an empty array.
                    emailList.add(new InternetAddress(emailAddresses.get(i)));
                } 
                catch (AddressException ae) {
                    // log the error and skip the broken email address
                    log.error("Error parsing e-mail address: " + ae.getMessage());
                }
            }

            result = new InternetAddress[emailList.size()];
            // toArray fills the pre-sized array when it fits, so that array is the one returned.
            result = emailList.toArray(result);
        }

        return result;
    }
}
