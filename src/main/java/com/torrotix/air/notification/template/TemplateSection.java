/*
 * Reads "## PROPERTY name: value" lines from one Template into a map and cuts the text before the
 * body. It then sets the template's content type from the "Content-Type" property, or to
 * "text/plain" when that property is absent. All of this happens in the constructor and changes
 * the given Template in place. Lookups need the exact, case-sensitive property name.
 */
package com.torrotix.air.notification.template;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class holds a single template section and the properties declared in it
 * with "## PROPERTY name: value" lines. The property lines are removed from the
 * template text.
 */
public class TemplateSection {
    
    private static final Logger log = Logger.getLogger(TemplateSection.class);
    
    private static final String PROPERTY = "## PROPERTY ";
    
    private Template template;

    /** 
     * This Map holds name value pairs for properties in this template section. 
     */
    private Map<String, String> name2value = new HashMap<String, String>();
    
    public TemplateSection(Template template) {
        this.template = template;
        
        parseProperties();
        
        // Matched case-sensitively, so a "content-type" property does not set the content type.
        String contentType = getProperty("Content-Type");
        if (contentType != null) {
            template.setContentType(contentType);
        }
        else {
            template.setContentType("text/plain");
        }
    }
    
    public Template getTemplate() {
        return this.template;
    }
    
    public String getProperty(String name) {
        return name2value.get(name);
    }

    /**
     * A property set after construction does not change the content type chosen in the
     * constructor.
     */
    public void setProperty(String name, String value) {
        log.debug("Adding property to template: " + name + "  " + value);
        name2value.put(name, value);
    }
    
    public String[] getPropertyNameArray() {
        Set<String> keySet = name2value.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        
        return result;
    }

    // TODO: we should generalize this stuff with a RegionParser 
    // and have it work for sections then parse out the
    // properties separately at the level of TemplateSection

    private void parseProperties() {
        // The kept text starts after the last property line found, so any text before or between
        // property lines is dropped too; properties must come first.
        String text = template.getTemplateText();
        int start = 0;
        int beginIndex = 0;
        int endIndex = template.getTemplateText().length();
        
        while ((start = text.indexOf(PROPERTY, start)) != -1) {
            int endOfPropertyMarker = start + PROPERTY.length();
            int eol = endOfLine(text,endOfPropertyMarker);
            
            if (eol == -1) {
                eol = text.length();
            }
            
            // Moves forward with each marker found, so once the loop ends it marks the line break
            // after the last property line.
            beginIndex = eol;
            String property = text.substring(endOfPropertyMarker, eol);
            // The value is split at the first colon, so "a: b:c" gives name "a" and value "b:c"; a
            // line without a colon is skipped but still moves beginIndex.
            int colonIndex = property.indexOf(":");
            

            if (colonIndex != -1) {
                String name = property.substring(0, colonIndex).trim();
                String value = property.substring(colonIndex + 1).trim();
                setProperty(name,value);
            }

            // The search resumes at the line break, past the marker just read, so the loop always
            // moves forward.
            start = eol;
        }
        
        // With no property lines, beginIndex stays 0 and the whole text is only trimmed; for "##
        // PROPERTY a: 1\nBody" the result is "Body".
        template.setTemplateText(text.substring(beginIndex, endIndex).trim());
    }

    /**
     * Finds the end of the line starting at the specified start location
     * @param s Look for the end of line in this String
     * @param start Starting index for looking. This is the first location searched.
     * @return  index of the end of the first line encountered checking from start 
     * of the line on. Return -1 if no end of line is found. Note that this could
     * be at the very end of the String. 
     */
    protected static int endOfLine(String s, int start) {
        // Returns the index of whichever of '\r' or '\n' comes first from start, or -1 if neither
        // occurs; "x\ny" from 0 returns 1.
        int result;
        
        int r = s.indexOf("\r", start);
        int n = s.indexOf("\n", start);

        if ((r != -1 && r < n) || n == -1) {
            result = r;
        }
        else {
            result = n;
        }
        
        return result;
    }
}
