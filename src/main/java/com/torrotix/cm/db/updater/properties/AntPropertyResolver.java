package com.torrotix.cm.db.updater.properties;

import org.apache.tools.ant.Project;

/**
 * Resolves properties from the Ant project the updater task runs in, with Ant's own
 * <code>${name}</code> expansion rules.
 */
public class AntPropertyResolver implements PropertyResolver {

    private final Project project;

    public AntPropertyResolver(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project must not be null");
        }
        this.project = project;
    }

    @Override
    public String getProperty(String name) {
        return name == null ? null : project.getProperty(name);
    }

    @Override
    public String evaluateExpression(String expression) {
        if (expression == null) {
            return null;
        }
        return project.replaceProperties(expression);
    }
}
