/*
 * Renders a single template through Apache Velocity, using name-to-value properties the caller
 * sets beforehand. The constructor uses the given template as is when it already has a content
 * type. Otherwise it wraps the template in a MultiSectionTemplate and renders the section that
 * getTemplateSection returns, whose content type TemplateSection has set. getString renders into
 * memory and writeTo renders into a stream in the chosen encoding. Both build a fresh, fully
 * configured engine and context on every call through writeTemplateApplication.
 */
package com.torrotix.air.notification.template;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public class TemplateApplication {
    
    /**
     * This may be a parsed section rather than the Template passed to the constructor.
     */
    private Template template;
    
    /**
     * Charset name used only by writeTo; the one-argument constructor supplies "UTF-8", and null
     * falls back to US-ASCII.
     */
    private String encoding;
    
    /**
     * Values may be any object, including null, and each entry becomes a Velocity context variable
     * of the same name.
     */
    private Map<String, Object> propertyMap = new HashMap<String, Object>();

    public TemplateApplication(Template template) {
        this(template, "UTF-8");
    }

    /**
     * A null template throws NullPointerException on the getContentType call; on the multi-section
     * path the passed Template itself may be rewritten by TemplateSection.
     */
    public TemplateApplication(Template template, String encoding) {
        if (template.getContentType() != null) {
            this.template = template;
        }
        else {
            // there is no defined content type so this is a multi section 
            // template. Get the one section that we will use.
            this.template = new MultiSectionTemplate(template).getTemplateSection();
        }

        this.encoding = encoding;
    }
    
    /**
     * Returns the String content of this TemplateApplication. This is the template with
     * property word replacements and application performed.
     * @return
     */
    public String getString() throws IOException {
        // A StringWriter holds characters, so the encoding field plays no part in this path.
        StringWriter writer = new StringWriter();
        
        try {
            writeTemplateApplication(writer);
        }
        catch (Exception e) {
            // Every failure, including Velocity parse or render errors, reaches the caller as an
            // IOException carrying the original cause.
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
        
        return writer.toString();
    }
    
    /**
     * Writes the contents of this TemplateApplication to the specified OutputStream. 
     * @param out
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            Writer writer;
            // This should be the standard operation. write in the specified encoding.
            // If there is no specified encoding then write it in US ASCII.
            if (getEncoding() != null) {
                // An unknown charset name makes this constructor throw
                // UnsupportedEncodingException, which the catch below wraps.
                writer = new OutputStreamWriter(out, getEncoding());
            }
            else {
                writer = new OutputStreamWriter(out, StandardCharsets.US_ASCII);
            }
            
            writeTemplateApplication(writer);
            // OutputStreamWriter buffers encoded bytes, so without this flush the output could
            // stay unwritten; the writer is not closed, so the caller's stream stays open.
            writer.flush();
        }
        catch (Exception e) {
            IOException ioe = new IOException("error writing templated content");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * @return the template
     */
    public Template getTemplate() {
        return template;
    }

    
    /**
     * @return the contentType. This is the type you can use to set the Content-Type
     * header in an HTTP request.
     */
    public String getContentType() {
        // Reports the content type of the template actually rendered, which may be a section's
        // rather than the constructor argument's.
        return getTemplate().getContentType();
    }


    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }
    
    protected void writeTemplateApplication(Writer writer) throws Exception {
        // A new engine per call means no configuration or resource cache carries over between
        // renders.
        VelocityEngine velocity = new VelocityEngine();

        // the default is the uberspect that supports getfoo calls, but if we use
        // the methods like the velocity-tools Context objects then it blows up
        // because it expects foo.x.y.propName to have a getPropName() method
        // this uberspect just finds the properties even if there are no getter methods.
        velocity.addProperty("introspector.uberspect.class", 
                        "org.apache.velocity.tools.generic.introspection.PublicFieldUberspect");
              
        // Stays empty when there is no loader or no template directory, leaving file resource
        // paths unresolved against any directory.
        String templatePath = "";
        velocity.setProperty("velocimacro.library.path", "");
        velocity.setProperty("resource.loaders", "file");
        velocity.setProperty("resource.loader.file.class",
                        "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
        velocity.setProperty("resource.loader.file.cache", "true");

        // don't let Velocity make guesses about Java type conversions, it just makes
        // things confusing if your String looks like a number in some weird way and
        // no type conversion is happening!
        velocity.setProperty("introspector.conversion_handler.class", "none");
        
        // backward-compatible whitespace gobbling around directives
        velocity.setProperty("parser.space_gobbling", "bc");
        
        // The default Velocity "#if" behavior causes any object that is not null 
        // to be true.
        velocity.setProperty("directive.if.empty_check", "false");
        
        // So the hyphen or minus symbol can be in a variable name or property 
        // reference.
        velocity.setProperty("parser.allow_hyphen_in_identifiers", "true");

        // backward-compatible velocimacro behavior
        velocity.setProperty("velocimacro.enable_bc_mode", "true");

        // If a variable that is undefined is referenced or if a property has
        // a value of null then don't bother producing any messages.
        velocity.setProperty("event_handler.invalid_references.quiet", "true");
        
        // also report references whose value is null as invalid
        velocity.setProperty("event_handler.invalid_references.null", "true");

        // also report invalid references that are only tested in #if
        velocity.setProperty("event_handler.invalid_references.tested", "true");
        
        Template template = getTemplate();
        if (template != null) {
            TemplateLoader loader = template.getTemplateLoader(); 
            if (loader != null) {
                File templateDir = loader.getTemplateDir();
                if (templateDir != null) {
                    // A trailing "/" is appended, so a directory "templates" becomes the path
                    // "templates/".
                    templatePath = templateDir.toString() + "/";
                }
                // Set only when a loader exists; a loader with a null directory still sets the
                // empty path.
                velocity.setProperty("resource.loader.file.path", templatePath);
            }
        }
        
        // Velocity reads its configuration at init, so all setProperty calls must come before this
        // line.
        velocity.init();

        // expose every property of this TemplateApplication to the template
        Context context = new VelocityContext();
        
        // Takes a snapshot of the names, so every property set before this call reaches the
        // template.
        String[] propertyNameArray = getPropertyNameArray();
        int nameLen = propertyNameArray.length;
        for (int i = 0; i < nameLen; i++) {
            String propName = propertyNameArray[i];
            context.put(propName, getProperty(propName));
        }

        // The template text is evaluated directly as a string; the file resource loader only comes
        // into play for directives that load other files.
        velocity.evaluate(context, writer, "", getTemplate().getTemplateText());
    }
    
    /**
     * Set a property for this TemplateApplication. Templates can then use
     * $name in the template text to use this property. This property can
     * also be used in modifier Strings.
     * @param name
     * @param value
     */
    public void setProperty(String name, Object value) {
        // Null names are rejected with NullPointerException here and in removeProperty, but
        // getProperty rejects them with IllegalArgumentException.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        
        propertyMap.put(name, value);
    }

    /**
     * Get the specified property. This just uses a look-up on a Map so it will not
     * do any gettFooMethod() method call or field access.
     * @param name The name of the property in view..
     * @return The value of the property or null if there is no defined property by this name.
     */
    public Object getProperty(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
    
        // Returns null both for an unknown name and for a name stored with a null value.
        return propertyMap.get(name);
    }
    
    public Object removeProperty(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }

        // Returns the value previously stored under the name, or null when there was none.
        return propertyMap.remove(name);
    }

    /**
     * Names come back in HashMap iteration order, which is unspecified.
     */
    public String[] getPropertyNameArray() {
        Set<String> keySet = propertyMap.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        
        return result;
    }
}
