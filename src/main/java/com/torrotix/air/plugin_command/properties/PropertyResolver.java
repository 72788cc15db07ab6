/*
 * Expands ${...} tokens in text using values from a PropertyValueScope, recursively resolving
 * values that themselves contain tokens. A set of names being expanded on the current path detects
 * cycles, leaving a repeated token literal and logging a warning. Unknown names stay as written,
 * except tokens starting "${p?:" or "${property?:", which become empty.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PropertyResolver {

    private static final Logger log = Logger.getLogger(PropertyResolver.class);

    /**
     * Matches "${", then runs of characters other than backslash and "}", escaped "\}", or a
     * backslash not before "}", up to the first unescaped "}"; so "${a\}b}" is one token.
     * Possessive ++ prevents backtracking.
     */
    private static final String tokenPatternString = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    private static final Pattern tokenPattern = Pattern.compile(tokenPatternString, Pattern.MULTILINE|Pattern.DOTALL);

    private final PropertyValueScope propertyProvider;

    public PropertyResolver(PropertyValueScope propertyProvider) {
        this.propertyProvider = propertyProvider;
    }

    public String resolve(String s) {
        return replaceTokens(s, new HashSet<String>());
    }

    /* package */ String replaceTokens(String s, Set<String> cycleDetector) {
        Matcher matcher = tokenPattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group();
            String value;
            String propName = getPropertyNameFromExpression(token);
            // A blank name such as "${}" is left as written.
            if (StringUtils.isNotBlank(propName)) {
                if (cycleDetector.add(propName)) {
                    String rawValue = getPropertyValue(propName);
                    if (rawValue != null) {
                        value = replaceTokens(rawValue, cycleDetector);
                    }
                    else if (token.startsWith("${p?:") || token.startsWith("${property?:")) {
                        value = "";
                    }
                    else {
                        value = token;
                    }
                    cycleDetector.remove(propName);
                }
                else {
                    log.warn(String.format("Found a back reference during resolution of %s via %s ", token, propName));
                    value = token;
                }
            }
            else {
                value = token;
            }
            // quoteReplacement keeps "$" and "\" in values literal instead of treating them as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    protected String getPropertyValue(String propName) {
        if (propName == null) {
            return null;
        }
        // Trimming makes "${ x }" look up "x".
        propName = propName.trim();
        if (propName.length() == 0) {
            return null;
        }

        String result = propertyProvider.get(propName);
        // Falls back from "env/HOME" to "HOME" when the prefixed name has no value.
        if (result == null && propName.startsWith("env/")) {
            propName = propName.substring(4);
            result = propertyProvider.get(propName);
        }
        return result;
    }

    /**
     * Takes the text after the first ":" if there is one, else after "{", dropping the final "}";
     * "${p:name}" and "${name}" both give "name", "${a:b:c}" gives "b:c", and "\}" becomes "}".
     */
    protected String getPropertyNameFromExpression(String expression) {
        String dividerString = (expression.contains(":") ? ":" : "{");
        String result = expression.substring(expression.indexOf(dividerString) + 1, expression.length() - 1);
        result = result.replaceAll("\\\\[}]", "}");
        return result;
    }
}
