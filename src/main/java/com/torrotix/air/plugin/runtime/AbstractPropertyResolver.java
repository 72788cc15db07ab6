package com.torrotix.air.plugin.runtime;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Replaces property references in text with their values, recursively. A reference is
 * {@code ${name}}, {@code ${p:name}} or {@code ${property:name}}; the optional forms
 * {@code ${p?:name}} and {@code ${property?:name}} become empty when the property has no value
 * (if optional properties are resolved), where other unknown references stay as they are. Names
 * starting with "env/" fall back to the process environment and "sys/" to the Java system
 * properties. Inside a reference, "\}" stands for "}". A reference to a property being resolved
 * (a cycle) is left as it is.
 * <p>
 * Subclasses change where values come from through {@link #getProperty(String)}, and can watch
 * each step through the pre/post hooks, which are called in pairs around each reference.
 */
public abstract class AbstractPropertyResolver {
    private static final Logger log = Logger.getLogger(AbstractPropertyResolver.class);

    /**
     * Matches "${" up to the first unescaped "}". Group 1 is the text between the braces.
     */
    public static final Pattern tokenPattern = Pattern.compile(
            "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]", Pattern.MULTILINE | Pattern.DOTALL);

    private static final String[] OPTIONAL_PREFIXES = { "p?:", "property?:" };
    private static final String[] PREFIXES = { "p:", "property:", "p?:", "property?:" };
    private static final String ENV_PREFIX = "env/";
    private static final String SYS_PREFIX = "sys/";

    private final PluginPropertyProvider provider;
    private final boolean resolveOptionalProps;

    protected AbstractPropertyResolver(PluginPropertyProvider provider) {
        this(provider, true);
    }

    protected AbstractPropertyResolver(PluginPropertyProvider provider, boolean resolveOptionalProps) {
        if (provider == null) {
            throw new NullPointerException("provider");
        }
        this.provider = provider;
        this.resolveOptionalProps = resolveOptionalProps;
    }

    public PluginPropertyProvider getProvider() {
        return provider;
    }

    /**
     * The text with every reference that has a value replaced. Null gives null.
     */
    public String resolve(String text) {
        return resolve(text, false);
    }

    /**
     * Like {@link #resolve(String)}; with escapeValues, each value put in place of a reference has
     * "\", "," and "=" escaped with a backslash, as in an allProperties string ("k=v,k2=v2"),
     * so values cannot break that format.
     */
    public String resolve(String text, boolean escapeValues) {
        if (text == null) {
            return null;
        }
        return replaceTokens(text, new HashSet<String>(), escapeValues);
    }

    private String replaceTokens(String text, Set<String> inProgress, boolean escapeValues) {
        Matcher matcher = tokenPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group();
            String value = resolveToken(token, inProgress);
            if (escapeValues && !value.equals(token)) {
                value = value.replace("\\", "\\\\").replace(",", "\\,").replace("=", "\\=");
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String resolveToken(String token, Set<String> inProgress) {
        String name = cleanPropertyName(getPropertyNameFromExpression(token));
        if (name.isEmpty()) {
            return token;
        }
        if (!inProgress.add(name)) {
            log.warn(String.format("Found a back reference during resolution of %s via %s", token, name));
            return token;
        }
        preResolveWork(token);
        String result;
        String raw = null;
        try {
            raw = getProperty(name);
            if (raw != null) {
                postResolveScript(token, raw);
                result = replaceTokens(raw, inProgress, false);
            }
            else if (resolveOptionalProps && isOptional(token)) {
                result = "";
            }
            else {
                result = token;
            }
        }
        finally {
            inProgress.remove(name);
        }
        postResolveWork(raw != null ? raw : token, result);
        return result;
    }

    /**
     * The value of a property, unresolved, or null when it has none. The name has its prefix
     * removed and is trimmed.
     */
    protected String getProperty(String propName) {
        String result = provider.getProperties().get(propName);
        if (result == null && propName.startsWith(ENV_PREFIX)) {
            String key = propName.substring(ENV_PREFIX.length());
            result = provider.getProperties().get(key);
            if (result == null) {
                result = provider.getEnvironment().get(key);
            }
        }
        if (result == null && propName.startsWith(SYS_PREFIX)) {
            result = provider.getJVMEnvironment().get(propName.substring(SYS_PREFIX.length()));
        }
        return result;
    }

    /**
     * The text between the braces of a reference, without a leading "p:", "p?:", "property:" or
     * "property?:". "${p:foo}" and "${foo}" both give "foo".
     */
    protected String getPropertyNameFromExpression(String expression) {
        String inner = expression;
        if (inner.startsWith("${") && inner.endsWith("}")) {
            inner = inner.substring(2, inner.length() - 1);
        }
        for (String prefix : PREFIXES) {
            if (inner.startsWith(prefix)) {
                return inner.substring(prefix.length());
            }
        }
        return inner;
    }

    /**
     * Trims the name and turns each "\}" into "}".
     */
    protected String cleanPropertyName(String name) {
        return name.replace("\\}", "}").trim();
    }

    protected boolean isOptional(String token) {
        for (String prefix : OPTIONAL_PREFIXES) {
            if (token.startsWith("${" + prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a reference is looked up.
     */
    protected void preResolveWork(String toResolve) {
        if (log.isTraceEnabled()) {
            log.trace("Resolving " + toResolve);
        }
    }

    /**
     * Called with the reference and the raw value found for it, before that value is resolved.
     */
    protected void postResolveScript(String script, String value) {
        if (log.isTraceEnabled()) {
            log.trace("Found value for " + script);
        }
    }

    /**
     * Called after each reference, with the raw value (or the reference itself when it had none)
     * and the result.
     */
    protected void postResolveWork(String unresolved, String resolved) {
        if (log.isTraceEnabled()) {
            log.trace("Resolved reference" + (unresolved.equals(resolved) ? " (unchanged)" : ""));
        }
    }
}
