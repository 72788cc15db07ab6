/*
 * A multi-section template has no section of the requested name.
 */
package com.torrotix.air.notification.template;

public class TemplateSectionNotFoundException
extends Exception {
    private static final long serialVersionUID = 1L;

    private final String sectionName;

    /**
     * @param sectionName the name that was looked up
     */
    public TemplateSectionNotFoundException(String sectionName) {
        super("Template section not found: " + sectionName);
        this.sectionName = sectionName;
    }
}
