/*
 * Resolves message keys to localized text from resource bundles and fills in positional arguments.
 * A process-wide singleton, created lazily or replaced by init, owns the supported locales and one
 * ordered bundle list per locale, which loadBundle fills. The current locale is bound per thread,
 * with a static default locale as the fallback. getValue tries several normalized forms of the
 * key, then the default locale, then an override or the key itself, and always ends with
 * substituteWildcards. Bundle text is re-decoded as UTF-8 on pre-9 JREs unless pseudo translation
 * applies.
 */
package com.torrotix.air.i18n;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.JavaVersionComparator;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.ServerConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TranslateUtil {
    /***************************************************************************
     * Static Data and Methods
     **************************************************************************/

    /** Logger */
    private static final Logger log = Logger.getLogger(TranslateUtil.class);

    /** The instance of the translation utility */
    private static volatile TranslateUtil instance;

    /** A {@link ThreadLocal} for storing the current locale bound to a
     * thread */
    private static final ThreadLocal<Locale> localeBinding = new ThreadLocal<Locale>();

    /** The name of the pseudoTranslation property */
    private static final String IS_PSEUDO_TRANSLATION = "pseudoTranslation";

    /** The locale name of the pseudo translation bundles. */
    private static final String RPX_LOCALE = "rpx_RPX";

    
    /**
     * This method returns a boolean indicating whether current java version
     * JRE's default Latin1 resource bundles are encoded in Latin1. In Java 9 
     * the default resource bundles encoding has been changed from Latin1 to UTF-8
     * 
     * This methods will return <code>true</code> if JRE is Java 8 or
     * earlier
     * 
     * @return a boolean indicating whether JRE's default Latin1 resource bundles are
     *         encoded in Latin1(T) or UTF-8(F).
     */
    private static boolean isLatin1Bundle() {
        // Evaluated on every bundle hit rather than cached; true when the comparator ranks "9"
        // above the running java.version, which the Javadoc describes as Java 8 or earlier.
        String version = System.getProperty("java.version");
        JavaVersionComparator cmp = new JavaVersionComparator();

    	return cmp.compare("9", version) > 0;
    }

    /**
     * Gets the I18n value from the properties files using the current
     * locale.
     *
     * @param key a message key.
     * @param arguments an array of arguments to substitute.
     * @return the message
     */
    public static String i18n(String key, Object... arguments) {
        // Uses the singleton and the calling thread's current locale, resolved at call time.
        return getInstance().getValue(key, arguments);
    }

    /**
     * Gets the I18n value from the properties files using the current
     * locale.
     *
     * @param key a message key.
     * @param arguments a list of arguments to substitute.
     * @return the message
     */
    public static String i18n(String key, List<Object> arguments) {
        // The list is turned into an array so it takes the same varargs path; a null list throws a
        // NullPointerException here.
        return getInstance().getValue(key, arguments.toArray());
    }

    /**
     * Gets the singleton instance of this utility class, initializing if the
     * instance has not been initialized.
     *
     * @return the singleton instance of this class.
     */
    public static TranslateUtil getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and only when it
        // is null does the thread lock and read again, so concurrent first calls build a single
        // default instance.
        TranslateUtil util = instance;

        if (util == null) {
            synchronized (TranslateUtil.class) {
                util = instance;
                if (util == null) {
                    instance = util = new TranslateUtil(ServerConstants.SUPPORTED_LOCALES);
                }
            }
        }

        return util;
    }

    public synchronized static void init(List<Locale> supportedLocales, boolean checkDefaultLocale,
                                         String emptyValueOverride) {
        // Replaces any existing instance outright; bundles loaded into the old one are not carried
        // over, so loadBundle must be called again, and holders of an old reference keep using it.
        instance = new TranslateUtil(supportedLocales, checkDefaultLocale, emptyValueOverride);
    }

    public synchronized static void init(List<Locale> supportedLocales) {
        // The two flags keep their defaults here: no default-locale check and no empty-value
        // override.
        instance = new TranslateUtil(supportedLocales);
    }

    public synchronized static void init() {
        // Builds the same default instance getInstance would, but always rebuilds, discarding
        // previously loaded bundles.
        instance = new TranslateUtil(ServerConstants.SUPPORTED_LOCALES);
    }

    /** The default locale */
    private static volatile Locale defaultLocale = Locale.ROOT;

    /**
     * Sets the default locale.
     *
     * @param defaultLocale the default locale.
     */
    public static void setDefaultLocale(Locale defaultLocale) {
        // No check that the locale is supported; if it is absent from supportedLocales, lookups
        // against it find no bundle list and return null.
        TranslateUtil.defaultLocale = defaultLocale;
    }

    /**
     * Gets the default locale.
     *
     * @return locale the default locale.
     */
    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * A static method for finding the server-supported locale that is most
     * desired by client request.
     *
     * @param acceptLanguageHeader the value of client's Accept-Language
     * @return the best matching supported locale, or the default locale.
     */
    public static Locale getLocaleForRequestHeader(String acceptLanguageHeader) {
        // Starts from the default locale at priority 0, so an empty header, or one where nothing
        // matches above priority 0, yields the default.
        Locale result = TranslateUtil.getDefaultLocale();
        double fallbackLocalePriority = 0.0;
        if (!StringUtils.isEmpty(acceptLanguageHeader)) {
            // Worked example: with header "fr-CA,fr;q=0.8,en;q=0.5" and supported [en_US, fr],
            // "fr_ca" matches nothing at 1.0, "fr" matches exactly at 0.8, and "en" at 0.5 is
            // skipped as lower, giving fr.
            for (String acceptLanguage : acceptLanguageHeader.split(",")) {

                // try to parse the priority
                double currentLocalePriority = 1.0;
                String acceptLocaleString = acceptLanguage.trim();
                // Only entries containing both ";" and "=" are read as having a q value; otherwise
                // the priority stays 1.0, and an unparsable number also keeps 1.0 after the debug
                // log.
                if (acceptLanguage.contains(";") && acceptLanguage.contains("=")) {
                    acceptLocaleString = acceptLanguage.split(";")[0].trim();
                    try {
                        String priorityString = acceptLanguage.split(";")[1].split("=")[1];
                        currentLocalePriority = Double.parseDouble(priorityString.trim());
                    }
                    catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Unable to priority for Accept-Language: header=[%s]", StringUtil.escapeJava(acceptLanguage)), e);
                        }
                    }
                }

                // compare to the supported locales
                acceptLocaleString = acceptLocaleString.toLowerCase().replace('-', '_');
                // Entries are normalized, e.g. "en-US" to "en_us", to match lowercased
                // Locale.toString forms. Only a strictly higher priority replaces the current
                // pick, so with "de,en" and both supported, "de" is kept.
                if (currentLocalePriority > fallbackLocalePriority) {
                    for (Locale supportedLocale : TranslateUtil.getInstance().supportedLocales) {
                        String supportedLocaleString = supportedLocale.toString().toLowerCase();
                        // Prefix match: a header "en" matches a supported "en_US", but "fr-CA"
                        // does not match a supported "fr". Without an exact match the loop
                        // continues, so the last prefix match in the supported list wins; an exact
                        // match stops the search.
                        if (supportedLocaleString.startsWith(acceptLocaleString)) {
                            result = supportedLocale;
                            fallbackLocalePriority = currentLocalePriority;
                            if (StringUtils.equalsIgnoreCase(supportedLocaleString, acceptLocaleString)) {
                                break;
                            }
                        }
                    }
                }
            }

        }
        return result;
    }

    /***************************************************************************
     * Member Data
     **************************************************************************/

    /** The locales to be supported by this translation utility */
    private List<Locale> supportedLocales = 
        new ArrayList<Locale>();
    
    /** The resource bundles (mapped to locales) to use to for translations */
    private Map<Locale, List<ResourceBundle>> bundlesByLocale = 
        new HashMap<Locale, List<ResourceBundle>>();
    
    /** The value returned for keys without a translation */
    private String emptyValueOverride = null;
            
    /** A control variable to determine whether the default bundle should be can be used fall back if needed */
    private boolean checkDefaultLocale = false;
    
    /** Whether pseudo translation is enabled; bundle values are then used without re-encoding **/
    private boolean isPseudoTranslation = false;

    /** A control property that can be used to delegate the ResourceBundle creation to the building project **/
    private ResourceBundle.Control bundleControl = null;
    
    /***************************************************************************
     * Constructors
     **************************************************************************/

    /**
     * Constructor.
     *
     * @param supportedLocales a {@link List} of {@link Locale}s to be
     * used by this translation utility.
     */
    public TranslateUtil(List<Locale> supportedLocales,
                         boolean checkDefaultLocale,
                         String emptyValueOverride) {
        // The one-argument constructor runs first, so these two flags are set after the bundle map
        // and the pseudo-translation flag are prepared.
        this(supportedLocales);
        this.checkDefaultLocale = checkDefaultLocale;
        this.emptyValueOverride = emptyValueOverride;        
    }

    /**
     * Constructor.
     *
     * @param supportedLocales a {@link List} of {@link Locale}s to be
     * used by this translation utility.
     */
    private TranslateUtil(List<Locale> supportedLocales) {
        // Copies the caller's list, so later changes to it do not alter the supported set; each
        // locale gets an empty bundle list that loadBundle appends to.
        this.supportedLocales.addAll(supportedLocales);
        for (Locale locale : supportedLocales) {
            bundlesByLocale.put(locale, new ArrayList<ResourceBundle>());
        }

        InputStream in = null;
        try {
            // Reads installed.properties from the context class loader; a missing resource or an
            // IOException leaves pseudo translation off, and Boolean.parseBoolean accepts only
            // "true", ignoring case.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            in = cl.getResourceAsStream("installed.properties");

            if (in != null) {
                Properties props = new Properties();
                props.load(in);

                isPseudoTranslation = Boolean.parseBoolean(
                        (String) props.get(IS_PSEUDO_TRANSLATION));

            }
        }
        catch (IOException e) {
            // Error reading properties file.
            // isPseudoTranslation is left as false.
        }
        finally {
            // Runs on success and failure alike, so the stream is handed to IO.close on every
            // path.
            IO.close(in);
        }

    }

    /***************************************************************************
     * Methods
     **************************************************************************/

    /**
     * Loads the specified bundle into this translation utility.
     *
     * @param bundleName a {@link String} representing the bundle name.
     */
    public void loadBundle(String bundleName) {
        ResourceBundle localeBundle;
        // Each call appends one bundle per supported locale, so call order sets lookup precedence.
        // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be
        // found, and locales already handled in this call keep their appended bundle.
        for (Locale locale : supportedLocales) {
            // The control is read at load time, so it must be set before loadBundle; bundles
            // already loaded are not rebuilt.
            if (bundleControl == null)
                localeBundle = ResourceBundle.getBundle(bundleName, locale);
            else
                localeBundle = ResourceBundle.getBundle(bundleName, locale, bundleControl);
                
            bundlesByLocale.get(locale).add(localeBundle);
        }
    }

    /**
     * Binds the locale to the thread as the current locale.
     *
     * @param locale a {@link Locale}.
     */
    public void setCurrentLocale(Locale locale) {
        // The ThreadLocal is static, so the binding is shared by every instance on this thread and
        // remains until cleared with null.
        if (locale == null) {
            // Remove the locale binding.
            localeBinding.remove();
        }
        else {
            localeBinding.set(locale);
        }
    }

    /**
     * Returns the current locale bound to the thread. If the locale is not
     * supported or one has not been bound to the thread, the default locale
     * is returned.
     *
     * @return a {@link Locale} representing the current locale.
     */
    public Locale getCurrentLocale() {
        Locale result = localeBinding.get();
        // A bound locale outside supportedLocales is ignored, e.g. binding de_DE when only en_US
        // is supported yields the default locale.
        if (result == null || !supportedLocales.contains(result)) {
            result = getDefaultLocale();
        }

        return result;
    }

    public String getEmptyValueOverride() {
        return emptyValueOverride;
    }

    /**
     * Gets a {@link List} of {@link ResourceBundle}s bound to 
     * a particular {@link Locale}. 
     * 
     * @return the {@link List} of {@link ResourceBundle}s bound to 
     * a particular {@link Locale}.
     */
    public List<ResourceBundle> getResourceBundlesForLocale(Locale locale) {
        // Returns the live internal list, not a copy, or null when the locale is not among the
        // supported locales.
        return bundlesByLocale.get(locale);
    }

    /**
     * Gets a translated value for a key relative to the current locale.
     * In the event that the key is missing from the properties files, the
     * key is returned verbatim.
     *
     * @param key the {@link String} key used to retrieve the value.
     * @param arguments any arguments to substitute in %s's.
     * @return a {@link String} representing the translated value.
     */
    public String getValue(String key, Object... arguments) {
        Locale locale = getCurrentLocale();
        return getValue(locale, key, arguments);
    }

    /**
     * Gets a translated value for a key relative to the specified locale.
     * In the event that the key is missing from the properties files, the
     * key is returned verbatim.
     *
     * @param locale a {@link Locale} for which to retrieve the value.
     * @param key the {@link String} key used to retrieve the value.
     * @param arguments any arguments to substitute in %s's.
     * @return a {@link String} representing the translated value.
     */
    public String getValue(Locale locale, String key, Object... arguments) {
        // Lookups in order: the exact key; the key trimmed with each whitespace run collapsed; the
        // key with newlines and tabs turned to spaces and space runs collapsed, untrimmed; the
        // exact key in the default locale when checkDefaultLocale is set; finally the override or
        // the key itself.
        String result = getTranslationFromLocale(key, locale);

        if (result == null) {
            // E.g. "  Save\n\nfile " becomes "Save\nfile": each run is reduced to a single
            // whitespace character taken from that run.
            result = getTranslationFromLocale(key.trim().replaceAll("(\\s)+", "$1"), locale);
        }
        if (result == null) {
            String tmpKey = key;
            tmpKey = tmpKey.replace('\n', ' ');
            tmpKey = tmpKey.replace('\t', ' ');
            tmpKey = tmpKey.replaceAll(" +", " ");
            // Catches keys whose whitespace differs only in kind, e.g. "Save\tfile" finds a bundle
            // key "Save file".
            result = getTranslationFromLocale(tmpKey, locale);
        }
        if (result == null && checkDefaultLocale) {
            // Only the unnormalized key is tried against the default locale.
            result = getTranslationFromLocale(key, getDefaultLocale());
        }
        if (result == null) {
            // With an override set, a missing key yields the override instead of the key.
            if (emptyValueOverride != null) {
                result = emptyValueOverride;
            } else {
                result = key;
            }
        }
        // Substitution runs on whatever was chosen, including the fallback key or override, so
        // "Deleted %s" with "x" still renders "Deleted x" when no bundle has the key.
        result = substituteWildcards(result, arguments);
        return result;
    }

    private String getTranslationFromLocale(String key, Locale locale) {
        String result = null;

        // A locale absent from the map, such as a default locale that is not supported, yields
        // null.
        if (bundlesByLocale.containsKey(locale)) {
            // Try to find the key in the proper bundle.
            for (ResourceBundle bundle : bundlesByLocale.get(locale)) {

                // Bundles are searched in load order; containsKey also sees keys inherited from
                // parent bundles.
                if (key != null && bundle.containsKey(key)) {

                    String bundleResult = bundle.getString(key);

                    // Empty values are skipped so a later bundle can still supply the key; if all
                    // are empty the result stays null and getValue moves on to its next fallback.
                    if (!StringUtils.isEmpty(bundleResult)) {

                        // Since Java 9 properties resource bundles are read as UTF-8.
                        // On earlier JREs the Latin-1 decoded value is re-decoded as UTF-8.
                        if (!isPseudoTranslation && !locale.toString().equals(RPX_LOCALE)) {
                            // On pre-9 JREs the Latin-1 decoded string is turned back into its
                            // bytes and decoded as UTF-8, so the properties files are expected to
                            // hold UTF-8 bytes; pseudo translation or the rpx_RPX locale keeps the
                            // value as read.
                            if (isLatin1Bundle()) {
                                result = new String(bundleResult.getBytes(
                                        StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                            } else {
                                result = bundleResult;
                            }
                        } else {
                            result = bundleResult;
                        }

                        // Checked only with assertions enabled; U+FFFD is what the UTF-8 decode
                        // inserts for invalid byte sequences.
                        assert !result.contains("\uFFFD")
                                : "Found illegal character \uFFFD in message for key " + key;

                        // Stops at the first bundle with a non-empty value, so earlier-loaded
                        // bundles take precedence.
                        break;
                    }
                }
            }
        }


        return result;
    }

    /**
     * Substitutes parameterized arguments for wildcards (e.g. %s, %1, %2, etc) in
     * a message.
     *
     * @param result a {@link String} representing the message.
     * @param arguments an array of {@link Object}s to substitute.
     * @return the {@link String} message with arguments substituted.
     */
    public String substituteWildcards(String result, Object... arguments) {
        // Scans left to right for "%": "%s" takes the next argument by running count, and "%" plus
        // digits, e.g. "%2", takes that 1-based argument. argCount counts every token, numbered
        // ones too, so "%2 then %s" with [a, b] gives "b then b". A "%" followed by anything else,
        // or at the end, is left as is.
        int scanIndex = 0;
        int argCount = 0;
        int tokenlength = 1;
        boolean hasToken = false;
        int argNum = argCount;

        // With null or no arguments the text is returned unchanged, so tokens such as "%s" stay
        // literal.
        if (arguments != null && arguments.length != 0) {

            while (scanIndex > -1) {

                // Find the next occurance of %. If none remain, scanIndex will be -1.
                scanIndex = result.indexOf("%", scanIndex);

                // If we've found a % evaluate to see if it's a substitution token or just a % sign
                if (scanIndex > -1) {

                    // Only look for a token if there are characters after the % sign
                    if (scanIndex != result.length() - 1) {

                        // Inspect the next character
                        if (result.charAt(scanIndex + 1) == 's') {

                            // we have a substitution token
                            argCount++;
                            // Set explicitly because the digit branch reuses this variable for its
                            // own length.
                            tokenlength = 2;
                            argNum = argCount;
                            hasToken = true;

                        } else {

                            // Check for numbers after the % sign.
                            for (tokenlength = 1; (result.length()) > (scanIndex + tokenlength) &&
                                    Character.isDigit(result.charAt(scanIndex + tokenlength)); tokenlength++) {
                                // Counts the digits after "%": for "%12x" the loop stops at "x"
                                // with tokenlength 3, so argument 12 is read.
                                ;
                            }

                            // If there were digits, index them.
                            if (tokenlength > 1) {
                                argCount++;
                                // A digit run too long for an int makes Integer.parseInt throw
                                // NumberFormatException.
                                argNum = Integer.parseInt(result.substring(scanIndex + 1, scanIndex + tokenlength));
                                hasToken = true;
                            }
                        }
                    }

                    // hasToken flag will be true if we have a substitution token
                    if (hasToken) {

                        // Reset token flag
                        hasToken = false;

                        // by default, if the replacement object is missing take no action
                        String tokenValue = result.substring(scanIndex, scanIndex + tokenlength);

                        // If the argument exists, try to replace the wildcard with the argument
                        if (!(arguments.length < argNum) && (argNum > 0)) {
                            // Reached only when 1 <= argNum <= arguments.length; "%0", an
                            // out-of-range number or a null argument leaves the token text in
                            // place, e.g. "%3" with two arguments stays "%3".
                            Object tokenValObject = arguments[argNum - 1];
                            if (tokenValObject != null) {
                                tokenValue = tokenValObject.toString();
                            }
                        }

                        String resultBeforeToken = result.substring(0, scanIndex);
                        String resultAfterToken = result.substring(scanIndex + tokenlength);

                        result = resultBeforeToken + tokenValue + resultAfterToken;

                        // Skips past the inserted text so it is never rescanned: an argument
                        // containing "%s" is copied literally, and a token left in place is
                        // stepped over.
                        scanIndex = scanIndex + tokenValue.length();

                    } else {

                        // We didn't have a token, just a % sign, keep moving
                        scanIndex++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * set a resource bundle Control for customizing the resource bundle loader.
     * 
     * if this not set, the standard ResourceBundle loader is used
     * 
     * @param bundleControl the ResourceBundle.Control to use
     */
    public void setResourceBundleControl(ResourceBundle.Control bundleControl) {
        // Null restores the standard ResourceBundle loader for later loadBundle calls.
        this.bundleControl = bundleControl;
    }
}
