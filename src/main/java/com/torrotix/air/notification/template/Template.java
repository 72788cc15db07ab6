/*
 * A notification template: its name, Velocity text, description and content type, plus the file
 * and loader it came from so that Velocity can resolve includes against the template directory.
 * Section parsing (MultiSectionTemplate, TemplateSection) rewrites the text and content type in
 * place. Identity equality, since templates serve as keys of section maps.
 */
package com.torrotix.air.notification.template;

import java.io.File;

public class Template {

    private String name;
    private String templateText;
    private String description;
    private String contentType;
    private File templateFile;
    private TemplateLoader templateLoader;

    public Template() {
    }

    /**
     * @param templateText the Velocity text
     */
    public Template(String templateText) {
        this.templateText = templateText;
    }

    public Template(String name, String templateText, String description, String contentType,
            File templateFile, TemplateLoader templateLoader) {
        this.name = name;
        this.templateText = templateText;
        this.description = description;
        this.contentType = contentType;
        this.templateFile = templateFile;
        this.templateLoader = templateLoader;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the template text, never null
     */
    public String getTemplateText() {
        return templateText == null ? "" : templateText;
    }

    public void setTemplateText(String templateText) {
        this.templateText = templateText;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the file the template was read from, or null
     */
    public File getTemplateFile() {
        return templateFile;
    }

    public TemplateLoader getTemplateLoader() {
        return templateLoader;
    }

    public void setTemplateLoader(TemplateLoader templateLoader) {
        this.templateLoader = templateLoader;
    }

    @Override
    public String toString() {
        return "Template{" + name + ", " + contentType + "}";
    }
}
