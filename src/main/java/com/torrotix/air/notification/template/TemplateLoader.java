/*
 * Keeps named templates, each wrapped in a MultiSectionTemplate so its sections are parsed as it
 * is added. Templates come from XML files in a directory through the public String constructor,
 * from a list, or from addTemplate. Each file's root element must be "template" with name, body,
 * description and content-type children; files with other root elements are skipped. The loader
 * passes itself into each Template it builds, so renders can use templateDir as the Velocity file
 * path. Parsers come from a factory and are hardened in newSaxBuilder.
 */
package com.torrotix.air.notification.template;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.XMLConstants;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class TemplateLoader {

    // xml element names used to read the xml template definitions
    private static final String TEMPLATE_ELEMENT_NAME     = "template";
    private static final String NAME_ELEMENT_NAME         = "name";
    private static final String BODY_ELEMENT_NAME         = "body";
    private static final String DESCRIPTION_ELEMENT_NAME  = "description";
    private static final String CONTENT_TYPE_ELEMENT_NAME = "content-type";
    
    /**
     * Keyed by template name, so a later template with the same name replaces the earlier one; the
     * directory and list paths trim names, but addTemplate does not.
     */
    private Map<String, MultiSectionTemplate> templateMap = new HashMap<String, MultiSectionTemplate>();
    /**
     * Stays null for loaders built from a list, which gives renders an empty file resource path.
     */
    private File templateDir;
    private Supplier<SAXBuilder> saxBuilderFactory;

    /**
     * Loads all of the templates contained in the specified directory. The 
     * template files must end with xml.
     *
     * @param       dirString       The directory containing templates to be loaded.
     * @exception   JDOMException   An xml configuration parsing exception occurred.
     * @exception   IOException     An error occurred while reading the specified templates.
     */
    public TemplateLoader(String dirString) 
            throws JDOMException, IOException {
        // Only the public constructor loads files; the package constructor leaves that to the
        // caller so a test can supply its own builder factory.
        this(dirString, SAXBuilder::new);
        loadTemplateDir();
    }

    /**
     * Package visible constructor for testing.
     * @param dirString
     * @param saxBuilderFactory
     */
    TemplateLoader(String dirString, Supplier<SAXBuilder> saxBuilderFactory) {
        this.saxBuilderFactory = saxBuilderFactory;
        templateDir = new File(dirString);
    }

    void loadTemplateDir() throws JDOMException, IOException {
        // listFiles returns null when templateDir is not a readable directory, and the loop below
        // then throws NullPointerException.
        File[] templateFiles = templateDir.listFiles(new XMLFileFilter());

        for (File templateFile : templateFiles) {
            // parse the template from the xml file and link the path to the template
            // and its associated loader into the template for use when the velocity
            // template engine requests a load of another file
            Document document = newSaxBuilder().build(templateFile);

            Element rootElement = document.getRootElement();
            String rootName = rootElement.getName();

            // Files with any other root element are skipped without error.
            if (TEMPLATE_ELEMENT_NAME.equals(rootName)) {
                // get the template configuration from the xml file
                Element templateNameElement = 
                                rootElement.getChild(NAME_ELEMENT_NAME);
                Element templateBodyElement = 
                                rootElement.getChild(BODY_ELEMENT_NAME);
                Element templateDescriptionElement = 
                                rootElement.getChild(DESCRIPTION_ELEMENT_NAME);
                Element templateContentTypeElement = 
                                rootElement.getChild(CONTENT_TYPE_ELEMENT_NAME);
                                
                // All four child elements are required: a missing one makes getChild return null
                // and getText throw NullPointerException; their text is passed untrimmed.
                Template tempTemplate = new Template(
                    templateNameElement.getText(),
                    templateBodyElement.getText(),
                    templateDescriptionElement.getText(),
                    templateContentTypeElement.getText(),
                    templateFile,
                    this
                );
                
                // Sections are parsed here, so a file with a BEGIN marker but no END throws
                // IllegalStateException during loading.
                MultiSectionTemplate multiTempTemplate = new MultiSectionTemplate(tempTemplate);
                
                // The key is the trimmed name, so "<name> a </name>" is found by looking up "a".
                templateMap.put(templateNameElement.getTextTrim(), multiTempTemplate);
            }
        }
    }
    
    /**
     * Use the specified list of templates to create a TemplateLoader.
     * @param templates
     */
    public TemplateLoader(List<Template> templates) {
        // A template with a null name throws NullPointerException on trim.
        for(Template template : templates) {
            MultiSectionTemplate multiTempTemplate = new MultiSectionTemplate(template);
            templateMap.put(template.getName().trim(), multiTempTemplate);
        }
    }
    
    /**
     * Add the specified Template to the templates loaded by this TemplateLoader.
     * @param template
     */
    public void addTemplate(Template template) {
        MultiSectionTemplate multiTempTemplate = new MultiSectionTemplate(template);
        
        // The name is not trimmed here, so a template named " a " is only found by the exact key "
        // a ".
        templateMap.put(template.getName(), multiTempTemplate);
    }

    /**
     * Look up a template by name and return a MultiSectionTemplate for that name. A MultiSectionTemplate
     * allows you to parse out a sub-template in a document associated with a single
     * name. This is the only method for getting a template that should be used
     * since the other methods don't deal with multi-section templates.
     */
    public MultiSectionTemplate getMultiSectionTemplateByName(String templateName) {
        // Needs an exact key match and returns null when no template has that name.
        return this.templateMap.get(templateName);
    }

    /**
     * Get the names of all the templates contained in this TemplateLoader's template collection. 
     * @return The Set of template names for the templates contained in this loader
     */
    public Set<String> getTemplateNames() {
        // Returns the map's live key view, so later addTemplate calls show up in it, and removing
        // a name through it drops that template.
        return templateMap.keySet();
    }

    /**
     * Determine if a template is loaded by the specified name.
     * @return true if a template with the specified name is
     *      loaded by this loader; and false otherwise.
     */
    public boolean isTemplateLoaded(String templateName) {
        return this.templateMap.containsKey(templateName);
    }

    /**
     * @return the templateDir. This is the directory from which templates are loaded.
     */
    public File getTemplateDir() {
        return templateDir;
    }
    
    /**
     * Used internally to create a SAXBuilder with protections turned on.
     * @return
     */
    SAXBuilder newSaxBuilder() {
        // Each call builds a new parser from the factory and applies the limits below before
        // returning it, so every file is parsed under them.
        SAXBuilder result = saxBuilderFactory.get();
        
        /* This prevents the usage of external entities. Trying to gain
         * access to external entities from the SAXBuilder will result in errors.*/
        
        // This allows no protocols for external DTD access.
        result.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // This allows no protocols for external schema access.
        result.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return result;
    }

    /**
     * Accepts any name ending in "xml" in any case, such as "a.XML" or "dataxml", with no dot
     * required and no check that the entry is a regular file.
     */
    class XMLFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            boolean result = false;
            
            if (file.getName().toLowerCase().endsWith("xml")) {
                result = true;
            }
            
            return result;
        }

    }
}
