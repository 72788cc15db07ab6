/*
 * Holds a message key with its arguments and renders it on demand through a TranslateUtil obtained
 * from a supplier. It also keeps the locale that was current when it was built. getMessage fills
 * the arguments into the raw key. getTranslatedMessage first looks the key up in the bundles of
 * that captured locale and then fills in the arguments.
 */
package com.torrotix.air.i18n;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * This class is responsible for encapsulating a message key and arguments to
 * form a message. It is used by exceptions to store the message along with
 * its arguments. The key and arguments are used in conjunction with the
 * {@link TranslateUtil} to convert the {@link I18nMessage} to a locale-specific
 * message.
 */
public class I18nMessage {

    /***************************************************************************
     * Member Data
     **************************************************************************/

    private final Supplier<TranslateUtil> i18n;

    private final String message;
    
    private final Object[] arguments;
    
    private final Locale locale;
    
    /***************************************************************************
     * Constructors
     **************************************************************************/

    /**
     * Constructor.
     * 
     * @param message a {@link String} representing the message.
     * @param arguments an array of {@link Object}s representing any 
     * parameterized arguments.
     */
    public I18nMessage(String message, Object... arguments) {
        // The method reference asks for the shared instance on every get, so a later
        // TranslateUtil.init is picked up when the message is rendered.
        this(TranslateUtil::getInstance, message, arguments);
    }
    
    /**
     * Constructor.
     * 
     * A variant that allows the use of a custom {@link TranslateUtil}.
     * 
     * @param i18n a {@link Supplier} of the {@link TranslateUtil} which will
     * be used to access the i18n resource bundles.
     * @param message a {@link String} representing the message.
     * @param arguments an array of {@link Object}s representing any 
     * parameterized arguments.
     */
    protected I18nMessage(Supplier<TranslateUtil> i18n, 
            String message, 
            Object... arguments) {
        this.i18n = Objects.requireNonNull(i18n);
        this.message = Objects.requireNonNull(message);
        // The varargs array is kept as passed, without a copy; a null or empty array means no
        // substitution is done.
        this.arguments = arguments;
        // The locale is fixed here from the calling thread's binding, so translating later on
        // another thread still uses the locale the message was created under.
        this.locale = i18n.get().getCurrentLocale();
    }

    /***************************************************************************
     * Methods
     **************************************************************************/

    /**
     * Returns the I18n key (a.k.a the message).
     * 
     * @return the I18n key (a.k.a the message).
     */
    public String getKey() {
        return message;
    }
    
    /**
     * Returns the non-localized message.
     * 
     * @return the non-localized message.
     */
    public String getMessage() {
        TranslateUtil util = i18n.get();
        // No bundle lookup happens: the key itself is the template, so "Disk %s full" with "C"
        // gives "Disk C full".
        return util.substituteWildcards(message, arguments);
    }
    
    /**
     * Returns the translated message.
     * 
     * @return the translated message.
     */
    public String getTranslatedMessage() {
        TranslateUtil util = i18n.get();
        return util.getValue(locale, message, arguments);
    }
    
}
