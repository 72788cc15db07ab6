/*
 * Unchecked exception for a name clash that carries an I18nMessage. Its plain message comes from
 * the message's getMessage(), while getTranslatedMessage() delegates to the same stored message.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.I18nMessage;

public class DuplicateNameException extends IllegalArgumentException implements I18nException {
    private static final long serialVersionUID = 1L;
    
    final I18nMessage i18nMessage;

    /**
     * @param i18nMessage not null
     */
    public DuplicateNameException(I18nMessage i18nMessage) {
        // i18nMessage is dereferenced before it is stored, so a null argument fails here with
        // NullPointerException.
        super(i18nMessage.getMessage());
        this.i18nMessage = i18nMessage;
    }
    
    /**
     * @param i18nMessage not null
     */
    public DuplicateNameException(I18nMessage i18nMessage, Throwable cause) {
        super(i18nMessage.getMessage(), cause);
        this.i18nMessage = i18nMessage;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.i18n.I18nException#getTranslatedMessage()
     */
    @Override
    public String getTranslatedMessage() {
        return i18nMessage.getTranslatedMessage();
    }
}
