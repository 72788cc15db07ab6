/*
 * Base for outgoing messages that holds the To, Cc and Bcc recipient strings, the attachments and
 * a context map, all of which the senders read when building mail. The full constructor stores the
 * caller's lists directly, so the add methods change those same lists. The context-only
 * constructor starts with fresh empty lists. Subclasses add the subject and body.
 */
package com.torrotix.air.notification.email;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class EmailMessage {
    /**
     * The context for the message.
     */
    protected Map<String, Object> context = null;
    /**
     * A list containing the to Recipients.
     */
    private List<String> toList = new ArrayList<String>();
    /**
     * A list containing the 'cced' recipients.
     */
    private List<String> ccList = new ArrayList<String>();
    /**
     * A list containing the 'bcced' recipients.
     */
    private List<String> bccList = new ArrayList<String>();
    /**
     * A list containing the attachments.
     */
    private List<Attachment> attachmentList = new ArrayList<Attachment>();

    
    
    /**
     * The given lists replace the empty defaults, so the add methods write into the caller's
     * lists.
     */
    public EmailMessage(Map<String, Object> context, final List<String> toList,
            final List<String> ccList, final List<String> bccList,
            final List<Attachment> attachmentList) {
        
        this.context = context;
        this.toList = toList;
        this.ccList = ccList;
        this.bccList = bccList;
        this.attachmentList = attachmentList;
    }
    
    /**
     * Create a new <code>EmailMessage</code> based on
     * the given context.
     * @param context The given context.
     */
    public EmailMessage(Map<String, Object> context) {
        // The field initializers have already created empty lists, so the add methods work
        // straight after this constructor.
        this.context = context;
    }
    
    /**
     * Null recipients are skipped, so these methods never add null, but duplicates are kept.
     */
    public void addToRecipient(String recipient) {
        if (recipient != null) {
            this.toList.add(recipient);
        }
    }
    
    public void addCcRecipient(String recipient) {
        if (recipient != null) {
            this.ccList.add(recipient);
        }
    }
    
    public void addBccRecipient(String recipient) {
        if (recipient != null) {
            this.bccList.add(recipient);
        }
    }

    /**
     * Unlike the recipient methods, this one adds a null attachment as given.
     */
    public void addAttachment(Attachment attachment) {
        this.attachmentList.add(attachment);
    }
    
    /**
     * Removes all the blank characters ' ', '\n', '\t', that are
     * not contained in any word in the string and reduces the
     * blank characters that are contained to one 0x20 character.
     *
     * @param s  The string that will be condensed.
     *
     * @return  A String with single spaces between words.
     */
    private String compressWhitespace(String s) {

        // The string is split on the StringTokenizer default delimiters and joined with single
        // spaces, so "  a\t b " gives "a b" and a blank string gives an empty string.
        StringBuilder result = new StringBuilder();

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
     * Returns the live list rather than a copy, so callers can change the recipients directly.
     */
    public List<String> getToList() {
        return this.toList;
    }
    
    public List<String> getCcList() {
        return this.ccList;
    }
    
    public List<String> getBccList() {
        return this.bccList;
    }
    
    

    /**
     * @return the attachmentList
     */
    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    
    /**
     * @return the context
     */
    public Map<String, Object> getContext() {
        return context;
    }
}
