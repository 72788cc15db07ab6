package com.torrotix.cm.db.updater.properties;

/**
 * Resolves property references in the expressions of a change set.
 */
public interface PropertyResolver {

    /**
     * @param name a property name
     * @return the property's value, or <code>null</code> if it is not defined
     */
    String getProperty(String name);

    /**
     * Replaces each <code>${name}</code> in the expression with the property's value. References to
     * undefined properties are left as they are.
     *
     * @param expression the expression; may be <code>null</code>
     * @return the resolved text, or <code>null</code> for a <code>null</code> expression
     */
    String evaluateExpression(String expression);
}
