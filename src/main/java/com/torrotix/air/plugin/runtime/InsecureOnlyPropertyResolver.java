package com.torrotix.air.plugin.runtime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Resolves only references to properties that are not secure. References to secure properties are
 * left in the text as they are, so no secure value ends up in the result.
 */
public class InsecureOnlyPropertyResolver extends AbstractPropertyResolver {
    private final Set<String> secureKeys;

    public InsecureOnlyPropertyResolver(PluginPropertyProvider provider, Set<String> secureKeys) {
        super(provider, true);
        this.secureKeys = secureKeys != null
                ? new HashSet<String>(secureKeys)
                : Collections.<String>emptySet();
    }

    /**
     * @throws IllegalArgumentException if a reference to a property that is not secure is left
     *         without a value
     */
    @Override
    public String resolve(String text) {
        String result = super.resolve(text);
        if (result == null) {
            return null;
        }
        Matcher matcher = tokenPattern.matcher(result);
        while (matcher.find()) {
            String token = matcher.group();
            String name = cleanPropertyName(getPropertyNameFromExpression(token));
            if (!name.isEmpty() && !isSecure(name)) {
                throw new IllegalArgumentException("Could not resolve property reference " + token);
            }
        }
        return result;
    }

    @Override
    protected String getProperty(String propName) {
        if (isSecure(propName)) {
            return null;
        }
        return super.getProperty(propName);
    }

    private boolean isSecure(String name) {
        if (secureKeys.contains(name)) {
            return true;
        }
        return name.startsWith("env/") && secureKeys.contains(name.substring(4));
    }
}
