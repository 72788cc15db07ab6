/*
 * Splits one template's text into named sections, each made into its own Template and wrapped in a
 * TemplateSection. A section opens with a "## BEGIN SECTION name" line and closes at the next "##
 * END SECTION" marker. The constructor parses right away and fills two maps:
 * template2templateSection holds every section, and name2template holds each name's sections in
 * text order. Text with no BEGIN marker becomes a single section built from the original Template,
 * and name2template then stays empty. The getters only read these maps; getTemplateSection picks
 * whichever key the HashMap yields first.
 */
package com.torrotix.air.notification.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class holds a Template object that may have one or more sections. This is
 * so we can split up a single Template into multiple sections if some part of the
 * Template is intended for merging with a tone System Model and some other part is
 * intended for merging with a different Systme Model.
 */
public class MultiSectionTemplate {
    
    static final Logger log = Logger.getLogger(MultiSectionTemplate.class.getName());
    
    private static final String BEGIN = "## BEGIN SECTION ";
    private static final String END = "## END SECTION ";
    
    private Template template;

    /**
     * Finds the end of the line starting at the specified start location
     * @param s Look for the end of line in this String
     * @param start Starting index for looking. This is the first location searched.
     * @return  index of the end of the first line encountered checking from start 
     * of the line on. Return -1 if no end of line is found. Note that this could
     * be at the very end of the String. 
     */
    protected static int endOfLine(String s, int start) {
        // Returns the index of whichever of '\r' or '\n' comes first at or after start, or -1 when
        // neither occurs; for "ab\r\ncd" from 0, r is 2 and n is 3, so the result is 2.
        int result;
        
        int r = s.indexOf("\r", start);
        int n = s.indexOf("\n", start);

        // When only '\n' exists, r is -1 and the else branch returns n; when only '\r' exists, n
        // is -1 and r is returned; when neither exists, r (-1) is returned.
        if ((r != -1 && r < n) || n == -1) {
            result = r;
        }
        else {
            result = n;
        }
        
        return result;
    }
    
    /** 
     * Map template -> TemplateSection for the template sections that we 
     * parsed out and whch we will eventually return.
     */
    private Map<Template, TemplateSection> template2templateSection = new HashMap<Template, TemplateSection>();
    
    /** 
     * This Map holds a list of sections for each name encountered in this template.
     * Each multi-section template can show up multiple times in the template text.
     * This map holds the instances of each template name that we have encountered   
     */
    private Map<String, List<Template>> name2template = new HashMap<String, List<Template>>();

    /**
     * Parsing runs eagerly here, so every accessor reflects the parsed state; a BEGIN marker with
     * no matching END makes construction throw IllegalStateException.
     */
    public MultiSectionTemplate(Template template) {
        if (template == null) {
            throw new NullPointerException("template parameter can't be null");
        }
        
        this.template = template;
        
        parseSections();
    }
    
    

    /**
     * Array order follows HashMap iteration over the Template keys, not the order in which
     * sections appear in the text.
     */
    public Template[] getTemplateSectionArray() {
        Set<Template> keySet = template2templateSection.keySet();
        Template[] result = new Template[keySet.size()];
        keySet.toArray(result);
        
        return result;
    }

    /**
     * After a successful construction the map always holds at least one section, because the
     * no-marker path adds one and the loop either adds one or throws, so this never returns null
     * in practice.
     */
    public Template getTemplateSection() {
        Template result = null;
        
        Template[] templateArray = getTemplateSectionArray();
        if (templateArray.length > 0) {
            result = templateArray[0];
        }
        
        return result;
    }
    
    /**
     * Unknown names give an empty array, never null; a template without markers always gives an
     * empty array because that path does not fill name2template.
     */
    public Template[] getTemplateSectionArrayByName(String name) {
        Template[] result = new Template[0];
        
        List<Template> templateList = name2template.get(name);
        
        if (templateList != null) {
            result = new Template[templateList.size()];
            templateList.toArray(result);
        }
        
        return result;
    }
    
    /**
     * The first list entry is the earliest section with this name in the text; when there is none,
     * the method throws instead of returning null.
     */
    public Template getTemplateSectionByName(String name) 
                                    throws TemplateSectionNotFoundException {
        Template result = null;
        
        Template[] templateArray = getTemplateSectionArrayByName(name);
        if (templateArray.length > 0) {
            result = templateArray[0];
        }
        
        if (result == null) {
            throw new TemplateSectionNotFoundException(name);
        }
        
        return result;
    }
    
    /**
     * Returns null both when template is not one of this object's section Templates and when that
     * section has no such property.
     */
    public String getProperty(Template template, String name) {
        String result = null;
        TemplateSection section = template2templateSection.get(template);
        if (section != null) {
            result = section.getProperty(name);
        }
        return result;
    }
    
    public String[] getPropertyNameArray(Template template) {
        String[] result = new String[0];
        TemplateSection section = template2templateSection.get(template);
        if (section != null) {
            result = section.getPropertyNameArray();
        }
        return result;
    }

    private void parseSections() {
        String text = template.getTemplateText();
        int start = 0;
        int beginIndex = text.indexOf(BEGIN);
        
        // The no-marker case is decided once, on the first search, before the loop runs.
        if (beginIndex == -1) {
            // there are no sections, just use the whole Template
            List<Template> templateList = new ArrayList<Template>();
            TemplateSection monoSection = new TemplateSection(template);
            templateList.add(monoSection.getTemplate());
            // The original Template is the key, and the TemplateSection constructor has already
            // rewritten its text and set its content type, so the caller's object is changed.
            template2templateSection.put(template, monoSection);
        }
        else {
            int endIndex;
            while ((beginIndex = text.indexOf(BEGIN, start)) != -1) {
                // The section name is the rest of the marker line, trimmed, so "## BEGIN SECTION
                // mail \n" yields "mail".
                start = beginIndex + BEGIN.length();
                int eol = endOfLine(text, start);
                
                // A marker on the last line with no line break takes the name up to the end of the
                // text; the END search that follows then fails and throws.
                if (eol == -1) {
                    eol = text.length();
                }
                
                // beginIndex now marks the line break that ends the name, which is where the
                // section body starts.
                beginIndex = eol;
                String sectionName = text.substring(start, eol).trim();
                
                log.debug("found section " + sectionName);
                
                // Skips one line-break character only; with "\r\n" the '\n' stays at the front of
                // the body and is removed later by the trim in TemplateSection.
                start = eol + 1;
                endIndex = text.indexOf(END, start);
                
                // indexOf returns -1 when no END follows, and -1 is below beginIndex; any END
                // found starts at or after eol + 1, so this test fires only on a missing END.
                if (endIndex < beginIndex) {
                    throw new IllegalStateException(
                        "Did not find " + END + " for section '" + sectionName + "' in template"
                    );
                }
                
                // The body runs from the line break after the name up to, but not including, the
                // END marker text.
                String sectionText = text.substring(beginIndex, endIndex);
                Template newTemplate = new Template();
                newTemplate.setName(sectionName);
                // Shares the parent's loader so a render of this section resolves Velocity file
                // resources against the same directory.
                newTemplate.setTemplateLoader(template.getTemplateLoader());
                newTemplate.setTemplateText(sectionText + System.getProperty("line.separator"));
                // TemplateSection strips property lines from the new Template, trims its text and
                // sets its content type.
                TemplateSection section = new TemplateSection(newTemplate);
                
                template2templateSection.put(newTemplate, section);
                
                // Repeated names are allowed: each occurrence is appended to that name's list in
                // text order.
                List<Template> templateList = name2template.get(sectionName);
                if (templateList == null) {
                    templateList = new ArrayList<Template>();
                    name2template.put(sectionName, templateList);
                }
                templateList.add(newTemplate);
                
                // The next search resumes at the END marker, so text after an END and before the
                // next BEGIN, or after the last END, is not part of any section.
                start = endIndex;
            }
        }
    }



    /**
     * Equals the number of sections parsed: 1 for a template without markers, otherwise one per
     * BEGIN/END pair.
     */
    public int getTemplateCount() {
        return this.template2templateSection.size();
    }
}
