/*
 * Unchecked exception that carries an I18nMessage and an HTTP status code. Its plain message is
 * the key with the arguments filled in. Its translated message comes from the bundles of the
 * locale captured when the exception was built. The status starts at 400 until setStatus replaces
 * it.
 */
package com.torrotix.air.i18n;

import java.net.HttpURLConnection;
import java.util.Objects;

/**
 * This class represents a {@link RuntimeException} that can be
 * translated via the i18n resource bundles.
 */
public class TranslatableException extends RuntimeException implements I18nException {

    /***************************************************************************
     * Static Data
     **************************************************************************/

    /** SerialVersionUID. */
    private static final long serialVersionUID = 1L;
    
    /***************************************************************************
     * Member Data
     **************************************************************************/
    
    /** The {@link I18nMessage} associated with this exception. */
    private final I18nMessage i18nMessage;
    
    /** An int value holding the HTTP response code */
    private int status;

    /***************************************************************************
     * Constructors
     **************************************************************************/

    /**
     * Constructor.
     * 
     * @param message a {@link String} representing a message (a.k.a. a key).
     * @param arguments an array of {@link Object}s representing any 
     * parameterized arguments associated with this message.
     */
    public TranslatableException(String message, Object... arguments) {
        // Building the I18nMessage here captures the current thread's locale at the point the
        // exception is created, not where it is later caught.
        this(new I18nMessage(message, arguments));
    }

    /**
     * Constructor.
     * 
     * @param message the {@link I18nMessage} to associate with this 
     * exception.
     */
    public TranslatableException(I18nMessage message) {
        // No detail message is passed up; getMessage is overridden instead, so the message always
        // comes from the I18nMessage.
        super();
        this.i18nMessage = Objects.requireNonNull(message);
        // Every constructor starts at 400 (bad request); callers change it only through setStatus.
        this.status = HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * Constructor.
     * 
     * @param message a {@link String} representing a message (a.k.a. a key).
     * @param arguments an array of {@link Object}s representing any 
     * parameterized arguments associated with this message.
     */
    public TranslatableException(String message, Throwable cause, Object... arguments) {
        this(new I18nMessage(message, arguments), cause);
    }

    /**
     * Constructor.
     * 
     * @param message the {@link I18nMessage} to associate with this 
     * exception.
     */
    protected TranslatableException(I18nMessage message, Throwable cause) {
        // The cause goes to RuntimeException, so getCause and stack traces show it while the
        // message text still comes from the I18nMessage.
        super(cause);
        this.i18nMessage = Objects.requireNonNull(message);
        this.status = HttpURLConnection.HTTP_BAD_REQUEST;
    }
    
    /***************************************************************************
     * Methods
     **************************************************************************/

    /**
     * {@inheritDoc}
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // Returns the key with arguments substituted but untranslated, so log output and toString
        // stay in the key's own text whatever the locale.
        return i18nMessage.getMessage();
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.air.i18n.I18nException#getTranslatedMessage()
     */
    @Override
    public String getTranslatedMessage() {
        // Delegates to the I18nMessage, which looks the key up in the locale captured at
        // construction.
        return i18nMessage.getTranslatedMessage();
    }
    
    /**
     * This method set a status in this object to override the default of 400
     * 
     * 
     * @param inbound
     * @return the object so it can be chained
     */
    public TranslatableException setStatus(int inbound) {
    	// Returns this so a status can be set inline, e.g. throw new
    	// TranslatableException("key").setStatus(404); the value is not range-checked.
    	status = inbound;
		return this;
    }
    
    /**
     * This method returns the HTTP response code to be associated with this object
     * 
     * 
     * @return an int value holding the HTTP response code 
     */
    public int getStatus() {
    	return status;
    }
}
