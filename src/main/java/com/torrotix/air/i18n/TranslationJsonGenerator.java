/*
 * Builds a JSON object that maps every message key to its text for one locale, using the bundles
 * already loaded into the TranslateUtil singleton. The locale is first resolved to a set of
 * properties, with special handling for the dev_test and default languages. Values are re-decoded
 * as UTF-8 on pre-9 JREs, except in rpx bundles. The properties are then copied into a JSONObject.
 */
package com.torrotix.air.i18n;

import com.torrotix.commons.util.JavaVersionComparator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class is responsible for generating JSON of the message keys and
 * translations held in the resource bundles loaded into the
 * {@link TranslateUtil} for a locale.
 */
public class TranslationJsonGenerator {
    /***************************************************************************
     * Static Data and Methods
     **************************************************************************/

    /** Logger */
    private static final Logger log = 
        Logger.getLogger(TranslationJsonGenerator.class.getName());

    /** Singleton instance for convenient usage */
    private static TranslationJsonGenerator instance = null;
    
    /***************************************************************************
     * Static Methods
     **************************************************************************/
    
    /**
     * Gets a singleton instance of this class.
     * 
     * @return a singleton instance of this class.
     */
    public static TranslationJsonGenerator getInstance() {
        // Created on first use; the generator has no instance fields, so every call works against
        // the current TranslateUtil singleton.
        if (instance == null) {
            instance = new TranslationJsonGenerator();
        }
        
        return instance;
    }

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
        String version = System.getProperty("java.version");
        JavaVersionComparator cmp = new JavaVersionComparator();

        // Same rule as in TranslateUtil: true when the comparator ranks "9" above the running
        // java.version.
        return cmp.compare("9", version) > 0;
    }

    /***************************************************************************
     * Methods
     **************************************************************************/
    
    /**
     * Gets a {@link JSONObject} for the specified Locale from the resource
     * bundles loaded into the {@link TranslateUtil}.
     * 
     * @param locale the {@link Locale} for which to generate JSON. 
     * 
     * @return a {@link JSONObject} with message keys mapped to messages in the
     * specified locale.
     */
    public JSONObject generateJsonForLocale(Locale locale) {
        // Precondition: the locale is dev_test, default, or one of TranslateUtil's supported
        // locales, since only those have a bundle list.
        Properties properties = loadProperties(locale);
        return generateJson(properties);
    }
    
    /**
     * Generates a {@link JSONObject} for the specified properties.
     * 
     * @param properties {@link Properties} the properties to convert to JSON.
     *
     * @return a {@link JSONObject} of the specified properties.
     */
    private JSONObject generateJson(Properties properties) {
        JSONObject result = new JSONObject();

        // An empty property set yields an empty JSON object.
        if (!properties.isEmpty()) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                
                try {
                    if (value == null) {
                        result.put(key, JSONObject.NULL);
                    }
                    else {
                        result.put(key, value);
                    }
                }
                catch (JSONException e) {
                    // The rejected key is logged and skipped; the loop goes on adding the
                    // remaining keys.
                    log.error("Could not generate JSON for i18n", e);
                }
            }
        }
        
        return result;
    }

    /**
     * Generate tuples of message key/translation for the locale argument
     * from the resource bundles loaded for it.
     *
     * For the "dev_test" language each key of the default locale is mapped to
     * itself (or to the empty value override, if set). The "default" language
     * uses the default locale.
     *
     * @param locale Language locale for the returned properties.
     * @return Properties object containing the message mappings.
     */
    private Properties loadProperties(Locale locale) {
        // Read from the singleton so dev_test output matches what getValue returns for missing
        // keys when an override is configured.
        String emptyValueOverride = TranslateUtil.getInstance().getEmptyValueOverride();
        String languageCode = locale.getLanguage();
        // For dev_test, keys come from the default locale's bundles and each maps to itself, e.g.
        // "Save" to "Save", or every key maps to the override when one is set.
        if ("dev_test".equalsIgnoreCase(languageCode)) {
            Properties defaultProperties = loadProperties(TranslateUtil.getDefaultLocale());
            Properties localeProperties = new Properties();
            for(Map.Entry<Object, Object> entry : defaultProperties.entrySet()){
                String returnValue = emptyValueOverride != null ? emptyValueOverride : (String)entry.getKey();
                localeProperties.put(entry.getKey(), returnValue);
            }
            return localeProperties;
        }
        else if ("default".equalsIgnoreCase(languageCode)) {
            // "default" is replaced by the static default locale before the bundle lookup.
            locale = TranslateUtil.getDefaultLocale();
        }

        // load source bundles
        return loadProperties(TranslateUtil.getInstance().getResourceBundlesForLocale(locale));
    }
    
    /**
     * Generate tuples of message key/translation for the specified properties files from a list of ResourceBundles.
     * 
     * @param bundles List containing the ResourceBundles to use to generate the properties.
     *
     * @return a {@link Properties} of the specified message bundles.
     */
    private Properties loadProperties(List<ResourceBundle> bundles) {
        // Bundles are merged in list order and, as in getValue, the first non-empty value for a
        // key is kept; a key that is empty in every bundle keeps its empty value.
        Properties properties = new Properties();
        for (ResourceBundle bundle : bundles) {
            // keySet includes keys inherited from parent bundles, so fallback text appears for
            // keys missing from the locale's own file.
            for (String key : bundle.keySet()) {

                String rawValue = bundle.getString(key);
                String utf8Value;

                // This is the locale of the bundle actually found, which can be more general than
                // the one requested.
                Locale bundleLocale = bundle.getLocale();

                // Values of the pseudo translation (rpx) bundles are used as is.
                if ("rpx".equals(bundleLocale.getLanguage())) {
                    // Pseudo translation is detected here only from the bundle's language, not
                    // from the pseudoTranslation property that TranslateUtil reads.
                    utf8Value = rawValue;
                }

                // Since Java 9 properties resource bundles are read as UTF-8.
                // On earlier JREs the Latin-1 decoded value is re-decoded as UTF-8.
                else if (isLatin1Bundle()) {
                    // Turns the Latin-1 decoded string back into bytes and decodes them as UTF-8,
                    // the same conversion TranslateUtil applies on lookup.
                    utf8Value = new String(rawValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
                else {
                    utf8Value = rawValue;
                }

                // Checked only with assertions enabled; fails on U+FFFD, which the UTF-8 decode
                // inserts for invalid byte sequences.
                assert !utf8Value.contains("\uFFFD") : 
                    "Found illegal character \uFFFD in message for key " + key;
                
                String existing = properties.getProperty(key);
                if (existing == null || existing.isEmpty()) {
                    properties.put(key, utf8Value);
                }
            }
        }

        return properties;
    }

}
