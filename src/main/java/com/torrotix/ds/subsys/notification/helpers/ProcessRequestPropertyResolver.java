/*
 * Gives notification templates the properties of a process request: get("name") returns the
 * resolved value of a request property and resolve("${p:name}") resolves any property expression
 * against the request's property context. Secure values never reach a notification: any secure
 * value in a result is replaced by "****". A request without a property context gives null for
 * every lookup and returns expressions unchanged.
 */
package com.torrotix.ds.subsys.notification.helpers;

import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProcessRequestPropertyResolver {
    private static final Logger log = Logger.getLogger(ProcessRequestPropertyResolver.class);

    public static final String MASK = "****";

    private final PropertyContext context;

    public ProcessRequestPropertyResolver(PropertyContext context) {
        this.context = context;
    }

    /**
     * @return the resolved value of the request property, or null if it has none
     */
    public String get(String name) {
        if (context == null || name == null) {
            return null;
        }
        Map<String, String> resolved = context.getResolvedProperties(Collections.singletonList(name));
        return mask(resolved.get(name));
    }

    /**
     * @return the text with its property expressions resolved
     */
    public String resolve(String text) {
        if (context == null || text == null) {
            return text;
        }
        try {
            return mask(context.getResolvedProperty(text));
        }
        catch (RuntimeException e) {
            log.warn("Failed to resolve properties in notification text: " + e.getMessage());
            return text;
        }
    }

    private String mask(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        SecurePropSet secureValues = context.getSecureValues();
        String result = value;
        for (String secure : secureValues.getUnmodifiableUnencryptedSet()) {
            if (secure != null && !secure.isEmpty() && result.contains(secure)) {
                result = result.replace(secure, MASK);
            }
        }
        return result;
    }
}
