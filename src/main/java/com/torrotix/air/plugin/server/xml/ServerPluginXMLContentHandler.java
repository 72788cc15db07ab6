/*
 * Builds an AutomationPlugin from the SAX events of a plugin definition document and checks the
 * document's structure as it reads. startElement and endElement dispatch on each element's local
 * name to paired start and end handlers. They also keep a stack of open element names. The
 * handlers share state through fields: header values are gathered and turned into the plugin when
 * header closes, and each step-type builds a Command that its property, property-ui and value
 * children fill in. Finished commands are buffered until plugin closes. Boolean presence flags
 * enforce required and single-occurrence children, and several are cleared when the element that
 * owns them ends.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts Plugin Definition from the XML based plugin defintions.
 * 
 */
public class ServerPluginXMLContentHandler extends DefaultHandler {
    // ==========================
    // xml tags
    public static final String PLUGIN_ELEMENT = "plugin";
    public static final String HEADER_ELEMENT = "header";
    public static final String TAG_ELEMENT = "tag";
    public static final String REQUIRED_SERVER_VERSION_ELEMENT = "required-server-version";
    public static final String ARG_ELEMENT = "arg";
    public static final String COMMAND_ELEMENT = "command";
    public static final String IDENTIFIER_ELEMENT = "identifier";
    public static final String DEFAULT_VALUE_ELEMENT = "default-value";
    public static final String DESCRIPTION_ELEMENT = "description";
    public static final String POST_PROCESSING_ELEMENT = "post-processing";
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    public static final String PROPERTY_UI_ELEMENT = "property-ui";
    public static final String STEP_TYPE_ELEMENT = "step-type";
    public static final String VALUE_ELEMENT = "value";
    public static final String ENVIRONMENT_ELEMENT = "env";
    public static final String ENVIRONMENT_PROP_ELEMENT = "prop-ref";

    // ==========================
    // xml attributes
    public static final String DEFAULT_VALUE_ATTRIBUTE = "default-value";
    /**
     * Attribute names; description and default-value share their strings with the like-named
     * elements but are read as property-ui attributes.
     */
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String PLACEHOLDER_ATTRIBUTE = "placeholder";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String ID_ATTRIBUTE = "id";
    public static final String FILE_ATTRIBUTE = "file";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String PROGRAM_ATTRIBUTE = "program";
    public static final String PATH_ATTRIBUTE = "path";

    
    // ==========================
    // variables
    // ==========================
    
    protected Stack<String> tagNameStack = new Stack<String>();
    
    /**
     * Stays null until the header element ends, so getPlugin returns null for a document that
     * fails or stops before then.
     */
    protected AutomationPlugin plugin = null;
    /**
     * Set when a step-type starts and cleared when it ends; description, property and
     * post-processing handlers write into it meanwhile.
     */
    protected Command curCommand = null;
    /**
     * Already added to curCommand when created, so property-ui, default-value and value handlers
     * change the instance the command holds; cleared when property ends.
     */
    protected PluginCommandProperty curProp = null;
    
    /**
     * Finished step-types in document order, kept here because step-types may come before header
     * and the plugin only exists once header has ended; they are added to it at plugin end.
     */
    protected List<Command> commands = new ArrayList<Command>();
    
    /**
     * Header values collected from identifier's attributes and from the text of description, tag
     * and required-server-version; read together at header end, where requiredServerVersion and
     * pluginDescription stay null if their elements were absent.
     */
    protected String id = null;
    protected String name = null;
    protected String versionString = null;
    protected String pluginDescription = null;
    protected String tag = null;
    protected String requiredServerVersion = null;
    
    /**
     * Label from the value element's attribute and value from its text; both are cleared after
     * each value so the label check at the next start sees only that element's attribute.
     */
    protected String curAllowedValueLabel = null;
    protected String curAllowedValueValue = null;

    /**
     * Presence flags for required or single-occurrence children; each one is set by a start or end
     * handler and tested by the parent's end handler or by a repeat of the same element.
     */
    protected boolean hasPropUi = false;
    protected boolean hasCommand = false;
    protected boolean hasProperties = false;
    protected boolean hasTag = false;
    protected boolean hasRequiredServerVersion = false;
    protected boolean hasIdent = false;
    protected boolean hasValue = false;
    protected boolean hasPostProcessing = false;
    protected boolean hasHeader = false;
    
    /**
     * Character data since the most recent start or end tag; because it is reset at both, an end
     * handler sees only text that follows the element's last child.
     */
    protected StringBuilder tagText = new StringBuilder();
    
    
    /**
     * Dispatches on the local name only, so prefixes are ignored; the handler runs before the
     * push, so parent checks that peek at the stack see the enclosing element. Any name not listed
     * aborts parsing with a SAXException.
     */
    @Override
    public void startElement(String ns, String localName, String qName, 
            Attributes attrs) throws SAXException {
        if (localName.equals(PLUGIN_ELEMENT)) {
            handlePluginStart(attrs);
        }
        else if (localName.equals(HEADER_ELEMENT)) {
            handleHeaderStart(attrs);
        }
        else if (localName.equals(IDENTIFIER_ELEMENT)) {
            handleIdentifierStart(attrs);
        }
        else if (localName.equals(DESCRIPTION_ELEMENT)) {
            handleDescriptionStart(attrs);
        }
        else if (localName.equals(DEFAULT_VALUE_ELEMENT)) {
            handleDefaultValueStart(attrs);
        }
        else if (localName.equals(TAG_ELEMENT)) {
            handleTagStart(attrs);
        }
        else if (localName.equals(REQUIRED_SERVER_VERSION_ELEMENT)) {
            handleRequiredServerVersionStart(attrs);
        }
        else if (localName.equals(STEP_TYPE_ELEMENT)) {
            handleStepTypeStart(attrs);
        }
        else if (localName.equals(PROPERTIES_ELEMENT)) {
            handlePropertiesStart(attrs);
        }
        else if (localName.equals(PROPERTY_ELEMENT)) {
            handlePropertyStart(attrs);
        }
        else if (localName.equals(PROPERTY_UI_ELEMENT)) {
            handlePropertyUIStart(attrs);
        }
        else if (localName.equals(VALUE_ELEMENT)) {
            handleValueStart(attrs);
        }
        else if (localName.equals(POST_PROCESSING_ELEMENT)) {
            handlePostProcessingStart(attrs);
        }
        else if (localName.equals(COMMAND_ELEMENT)) {
            handleCommandStart(attrs); 
        }
        else if (localName.equals(ARG_ELEMENT)) {
            handleArgStart(attrs);
        }
        else if (localName.equals(ENVIRONMENT_ELEMENT) || localName.equals(ENVIRONMENT_PROP_ELEMENT)) {
            // accepted but ignored
        }
        else {
            throw new SAXException("Unknown element:" + localName);
        }
        
        // Pushed only after the handler returned without throwing; env and prop-ref are pushed
        // too, although they skip every check, so they may sit under any parent and become the
        // parent of their own children.
        tagNameStack.push(localName);
        // Discards any text the enclosing element gathered before this child.
        this.tagText = new StringBuilder();
    }

    /**
     * The handler runs while the element is still on top of the stack, so its parent is at size -
     * 2; env and prop-ref have no case here and are only popped.
     */
    @Override
    public void endElement(String ns, String localName, String qName)
            throws SAXException {

        if (localName.equals(PLUGIN_ELEMENT)) {
            handlePluginEnd();
        }
        else if (localName.equals(HEADER_ELEMENT)) {
            handleHeaderEnd();
        }
        else if (localName.equals(IDENTIFIER_ELEMENT)) {
            handleIdentifierEnd();
        }
        else if (localName.equals(DESCRIPTION_ELEMENT)) {
            handleDescriptionEnd();
        }
        else if (localName.equals(DEFAULT_VALUE_ELEMENT)) {
            handleDefaultValueEnd();
        }
        else if (localName.equals(TAG_ELEMENT)) {
            handleTagEnd();
        }
        else if (localName.equals(REQUIRED_SERVER_VERSION_ELEMENT)) {
            handleRequiredServerVersionEnd();
        }
        else if (localName.equals(STEP_TYPE_ELEMENT)) {
            handleStepTypeEnd();
        }
        else if (localName.equals(PROPERTIES_ELEMENT)) {
            handlePropertiesEnd();
        }
        else if (localName.equals(PROPERTY_ELEMENT)) {
            handlePropertyEnd();
        }
        else if (localName.equals(PROPERTY_UI_ELEMENT)) {
            handlePropertyUIEnd();
        }
        else if (localName.equals(VALUE_ELEMENT)) {
            handleValueEnd();
        }
        else if (localName.equals(POST_PROCESSING_ELEMENT)) {
            handlePostProcessingEnd();
        }
        else if (localName.equals(COMMAND_ELEMENT)) {
            handleCommandEnd(); 
        }
        else if (localName.equals(ARG_ELEMENT)) {
            handleArgEnd();
        }
        
        tagNameStack.pop();
        // Reset so the parent's end handler does not see this child's text.
        this.tagText = new StringBuilder();
    }
    
    /**
     * A parser may split one run of text over several calls, so chunks are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] chars, int start, int length) 
            throws SAXException {
        this.tagText.append(chars, start, length);
    }
    
    /**
     * An empty stack means this is the document's first element; a plugin nested anywhere else
     * fails here.
     */
    protected void handlePluginStart(Attributes attrs) 
            throws SAXException {
        if (!tagNameStack.isEmpty()) {
            throw new SAXException("element " 
                    + PLUGIN_ELEMENT + " has to be the root element!");
        }
        
        if (attrs.getLength() != 0) {
            throw new SAXException(PLUGIN_ELEMENT 
                    + " should not have any attributes on it.");
        }
    }
    
    /**
     * Requires that a header was seen; the plugin was built when header ended, so the buffered
     * commands are added to it in document order.
     */
    protected void handlePluginEnd() throws SAXException {
        if (!hasHeader) {
            throw new SAXException("All plugins must have a " 
                                    + HEADER_ELEMENT + " element!");
        }
        hasHeader = false;
        
        for (Command command : commands) {
            plugin.addCommand(command);
        }
    }
    
    /**
     * Header must sit directly under plugin, carry no attributes and appear once.
     */
    protected void handleHeaderStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(PLUGIN_ELEMENT, HEADER_ELEMENT);
        
        if (attrs.getLength() != 0) {
            throw new SAXException(HEADER_ELEMENT 
                    + " should not have any attributes on it.");
        }
        
        if (hasHeader == true) {
            throw new SAXException("plugin can have only one " + HEADER_ELEMENT);
        }
        hasHeader = true;
    }
    
    /**
     * Needs identifier and tag to have appeared, then builds the plugin from the collected fields.
     * The version must be a decimal long, e.g. "12" gives 12L; any other text makes Long.valueOf
     * throw NumberFormatException, which is not a SAXException.
     */
    protected void handleHeaderEnd() 
            throws SAXException {
        if (!hasIdent) {
            throw new SAXException(HEADER_ELEMENT 
                    + " element must contain an " + IDENTIFIER_ELEMENT);
        }
        
        if (!hasTag) {
            throw new SAXException(HEADER_ELEMENT 
                    + " element must contain an " + TAG_ELEMENT);
        }
        
        hasIdent = false;
        hasTag = false;
        
        plugin = new AutomationPlugin(id, 
                                      name, 
                                      Long.valueOf(versionString), 
                                      pluginDescription, 
                                      tag, 
                                      requiredServerVersion);
    }
    
    /**
     * Reads id, name and version attributes and rejects any other attribute. The null checks test
     * the fields, so for a second identifier they see values left by the first, and the hasIdent
     * check then rejects it.
     */
    protected void handleIdentifierStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(HEADER_ELEMENT, IDENTIFIER_ELEMENT);
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            
            if (attrName.equals(ID_ATTRIBUTE)) {
                this.id = attrValue;
            }
            else if (attrName.equals(NAME_ATTRIBUTE)) {
                this.name = attrValue;
            }
            else if (attrName.equals(VERSION_ATTRIBUTE)) {
                this.versionString = attrValue;
            }
            else {
                throw new SAXException("Unknown attribute on " + IDENTIFIER_ELEMENT + " element: " + attrName);
            }
        }
        
        if (id == null) {
            throw new SAXException(ID_ATTRIBUTE + " not found from the " + IDENTIFIER_ELEMENT 
                    + " tag in the " + HEADER_ELEMENT + " tag.");
        }
        
        if (name == null) {
            throw new SAXException(NAME_ATTRIBUTE + " not found from the " + IDENTIFIER_ELEMENT 
                    + " tag in the " + HEADER_ELEMENT + " tag.");
        }
        
        if (versionString == null) {
            throw new SAXException(VERSION_ATTRIBUTE + " not found from the " + IDENTIFIER_ELEMENT 
                    + " tag in the " + HEADER_ELEMENT + " tag.");
        }
        
        if (hasIdent == true) {
            throw new SAXException(HEADER_ELEMENT + " can have only one " + IDENTIFIER_ELEMENT);
        }
        hasIdent = true;
    }
    
    /**
     * Single-parent form of the check below.
     */
    protected void checkParentElementType(String expectedParent, String elementName) 
            throws SAXException {
        checkParentElementType(new String[] { expectedParent }, elementName);
    }
    
    /**
     * Compares the stack top, which is the enclosing element because the new one is not pushed
     * yet, with the allowed parents; the stack must not be empty, since Stack.peek throws
     * EmptyStackException on an empty stack. On a mismatch it builds a message listing the allowed
     * parents and then pops the whole stack to show the open path innermost first, e.g. tag inside
     * step-type gives "tag element can only appear in one of the following elements :header\n not
     * :step-type->plugin". The stack is left empty and the thrown exception ends the parse.
     */
    protected void checkParentElementType(String[] expectedParents, String elementName) 
            throws SAXException {
        boolean hasGoodParent = false;
        String actualParent = tagNameStack.peek();
        for (String expectedParent : expectedParents) {
            if (expectedParent.equals(actualParent)) {
                hasGoodParent = true;
                break;
            }
        }
        
        if (!hasGoodParent) {
            String errString = elementName + " element can only appear in one of the following elements :";
            boolean first = true;
            for (String expectedParent : expectedParents) {            
                if (first) {
                    errString += expectedParent;
                    first = false;
                }
                else {
                    errString += ", " + expectedParent;
                }
            }
            errString += "\n not :";
            boolean firstTag = true;
            while (!tagNameStack.isEmpty()) {
                String tagNamePar = tagNameStack.pop();
                if (firstTag) {
                    errString += tagNamePar;
                    firstTag = false;
                }
                else {
                    errString += "->" + tagNamePar;
                }
            }
            
            throw new SAXException(errString);
        }
    }
    
    /**
     * All identifier data comes from its attributes, so the end needs no work.
     */
    protected void handleIdentifierEnd() throws SAXException {
        // do nothing
    }
    
    /**
     * The parent is not checked here; handleDescriptionEnd checks it once the text is known.
     */
    protected void handleDescriptionStart(Attributes attrs)
            throws SAXException {
        if (attrs.getLength() != 0) {
            throw new SAXException(DESCRIPTION_ELEMENT 
                    + " should not have any attributes on it.");
        }
    }
    
    /**
     * Description is still on top of the stack, so size - 2 is its parent. Under header the
     * trimmed text becomes the plugin description; under step-type it replaces the empty
     * description the command was created with; any other parent is rejected.
     */
    protected void handleDescriptionEnd() 
            throws SAXException {
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        
        String val = this.tagText.toString().trim();
        
        if (parentElementName.equals(HEADER_ELEMENT)) {
            this.pluginDescription = val;
        }
        else if (parentElementName.equals(STEP_TYPE_ELEMENT)) {
            this.curCommand.setDescription(val);
        }
        else {
            throw new SAXException(DESCRIPTION_ELEMENT 
                    + " not allowed in: " + parentElementName);
        }
    }
    
    protected void handleDefaultValueStart(Attributes attrs)
        throws SAXException {
        if (attrs.getLength() != 0) {
            throw new SAXException(DEFAULT_VALUE_ELEMENT
                + " should not have any attributes on it.");
        }
    }

    /**
     * Only valid under property-ui, whose start handler already gave curProp an extension, so the
     * cast finds one. The trimmed text replaces any value from the default-value attribute.
     */
    protected void handleDefaultValueEnd() 
            throws SAXException {
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        String defaultValue = this.tagText.toString().trim();
        
        if (parentElementName.equals(PROPERTY_UI_ELEMENT)) {
            PluginCommandPropertyUIExtension extension = (PluginCommandPropertyUIExtension) curProp.getExtension();
            extension.setDefaultValue(defaultValue);
        }
        else {
            throw new SAXException(DEFAULT_VALUE_ELEMENT
                    + " not allowed in: " + parentElementName);
        }
    }

    /**
     * Tag must sit directly under header, carry no attributes and appear once.
     */
    protected void handleTagStart(Attributes attrs)
            throws SAXException {
        checkParentElementType(HEADER_ELEMENT, TAG_ELEMENT);
        
        if (attrs.getLength() != 0) {
            throw new SAXException(TAG_ELEMENT 
                    + " should not have any attributes on it.");
        }
        
        if (hasTag) {
            throw new SAXException(HEADER_ELEMENT 
                    + " can only have one " + TAG_ELEMENT);
        }
        
        hasTag = true;
    }
    
    /**
     * Trimmed text; an empty tag element stores "".
     */
    protected void handleTagEnd() {
        String val = this.tagText.toString().trim();
        this.tag = val;
    }
    
    /**
     * Optional element directly under header, without attributes, allowed once.
     */
    protected void handleRequiredServerVersionStart(Attributes attrs)
            throws SAXException {
        checkParentElementType(HEADER_ELEMENT, REQUIRED_SERVER_VERSION_ELEMENT);
        
        if (attrs.getLength() != 0) {
            throw new SAXException(REQUIRED_SERVER_VERSION_ELEMENT 
                    + " should not have any attributes on it.");
        }
        
        if (hasRequiredServerVersion) {
            throw new SAXException(HEADER_ELEMENT 
                    + " can only have one " + REQUIRED_SERVER_VERSION_ELEMENT);
        }
        
        hasRequiredServerVersion = true;
    } 
    
    /**
     * Trimmed text, kept as a string.
     */
    protected void handleRequiredServerVersionEnd() {
        String val = this.tagText.toString().trim();
        this.requiredServerVersion = val;
    }
    
    /**
     * The local name shadows the name field, so the plugin name from identifier is untouched. Only
     * the name attribute is accepted, and it is required. The command starts with an empty
     * description that a description child may replace.
     */
    protected void handleStepTypeStart(Attributes attrs) 
            throws SAXException {
        String name = null;
        
        checkParentElementType(PLUGIN_ELEMENT, STEP_TYPE_ELEMENT);
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            
            if (attrName.equals(NAME_ATTRIBUTE)) {
                name = attrValue;
            }
            else {
                throw new SAXException("Unknown attribute on " 
                        + STEP_TYPE_ELEMENT + " : " + attrName);
            }
        }
        
        if (name == null) {
            throw new SAXException(NAME_ATTRIBUTE + " is a required attribute on " + STEP_TYPE_ELEMENT);
        }
        
        this.curCommand = new Command(name, "");
    }
    
    /**
     * A step-type needs a command, a properties element and a non-blank post-processing script;
     * the flags are cleared so the next step-type is checked afresh, and the command joins the
     * buffered list.
     */
    protected void handleStepTypeEnd() 
            throws SAXException {
        if (hasCommand == false) {
            throw new SAXException(STEP_TYPE_ELEMENT + " has to have a " + COMMAND_ELEMENT);
        }
        if (hasProperties == false) {
            throw new SAXException(STEP_TYPE_ELEMENT + " has to have a " + PROPERTIES_ELEMENT);
        }
        if (hasPostProcessing == false) {
            throw new SAXException(STEP_TYPE_ELEMENT + " has to have a " + POST_PROCESSING_ELEMENT);
        }
        
        hasPostProcessing = false;
        hasProperties = false;
        hasCommand = false;
        
        commands.add(curCommand);
        curCommand = null;
    }
    
    /**
     * Only marks presence, so an empty properties element satisfies the step-type check.
     */
    protected void handlePropertiesStart(Attributes attrs)
            throws SAXException {
        checkParentElementType(STEP_TYPE_ELEMENT, PROPERTIES_ELEMENT);
        
        if (attrs.getLength() != 0) {
            throw new SAXException(PROPERTIES_ELEMENT 
                    + " element should have no attributes!");
        }
        
        hasProperties = true;
    }
    
    protected void handlePropertiesEnd() 
            throws SAXException {
        // do nothing
    }
    
    /**
     * Allowed only directly under properties; name is required. Required uses Boolean.valueOf, so
     * "true" in any letter case gives true, any other text gives false, and a missing attribute
     * leaves false. The property is attached to the command at once.
     */
    protected void handlePropertyStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(new String[] { PROPERTIES_ELEMENT}, PROPERTY_ELEMENT);
        
        String name = null;
        Boolean required = false;
         
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            
            if (attrName.equals(NAME_ATTRIBUTE)) {
                name = attrValue;
            }
            else if (attrName.equals(REQUIRED_ATTRIBUTE)) {
                required = Boolean.valueOf(attrValue);
            }
            else {
                throw new SAXException("Unknown attribute on " 
                        + PROPERTY_ELEMENT 
                        + " element " + attrName);
            }
        }
        
        if (name == null) {
            throw new SAXException(NAME_ATTRIBUTE 
                    + " is a required attribute on " 
                    + PROPERTY_ELEMENT);
        }
        
        PluginCommandProperty prop = new PluginCommandProperty(name, required, null);
        curCommand.addPluginProp(prop);
        this.curProp = prop;
    }
    
    /**
     * A property needs a property-ui child. The error names the stack path, which still includes
     * this property, e.g. "[plugin, step-type, properties, property]".
     */
    protected void handlePropertyEnd() 
            throws SAXException {
        if (this.hasPropUi == false) {
            throw new SAXException("All properties must have a " + PROPERTY_UI_ELEMENT
                                  + ". None found in " + PROPERTY_ELEMENT + " named "
                                  + curProp.getName() + " at location " + getTagStackPath());
        }
        
        this.hasPropUi = false;
        this.curProp = null;
    }
    
    /**
     * Allowed only directly under property. The type attribute is required and must match a
     * PluginCommandPropertyUIType constant name exactly, or enum valueOf throws
     * IllegalArgumentException. The label falls back to the property name. Runs of whitespace in
     * the description collapse to one space, e.g. "Run\n    now" becomes "Run now". The
     * placeholder attribute is accepted but not stored, and hidden follows the same
     * Boolean.valueOf rule as required.
     */
    protected void handlePropertyUIStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(PROPERTY_ELEMENT, PROPERTY_UI_ELEMENT);
        
        PluginCommandPropertyUIType propType = null;
        String label = null;
        String description = null;
        String defaultValue = null;
        Boolean hidden = false;
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            
            if (attrName.equals(LABEL_ATTRIBUTE)) {
                label = attrValue;
            }
            else if (attrName.equals(DESCRIPTION_ATTRIBUTE)) {
                description = attrValue.replaceAll("\\s+", " ");
            }
            else if (attrName.equals(PLACEHOLDER_ATTRIBUTE)) {
                // accepted but ignored
            }
            else if (attrName.equals(DEFAULT_VALUE_ATTRIBUTE)) {
                defaultValue = attrValue;
            }
            else if (attrName.equals(HIDDEN_ATTRIBUTE)) {
                hidden = Boolean.valueOf(attrValue);
            }
            else if (attrName.equals(TYPE_ATTRIBUTE)) {
                propType = PluginCommandPropertyUIType.valueOf(attrValue);
            }
            else {
                throw new SAXException("Unknown attribute on " 
                        + PROPERTY_UI_ELEMENT + " : " + attrName);
            }
        }
        
        if (label == null) {
            label = this.curProp.getName();
        }
        
        if (propType == null) {
            throw new SAXException(TYPE_ATTRIBUTE + " is a required attribute on " 
                    + PROPERTY_UI_ELEMENT);
        }
        
        PluginCommandPropertyUIExtension ext = new PluginCommandPropertyUIExtension(propType, 
                                                                                    label,
                                                                                    description, 
                                                                                    defaultValue, 
                                                                                    hidden);
        
        curProp.setExtension(ext);
        
        this.hasPropUi = true;
    }
    
    protected void handlePropertyUIEnd() 
            throws SAXException {
        // do nothing
    }
    
    /**
     * Allowed only directly under property, with label as its only and required attribute; the
     * label waits in a field until the element's text arrives.
     */
    protected void handleValueStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(PROPERTY_ELEMENT, VALUE_ELEMENT);
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            
            if (attrName.equals(LABEL_ATTRIBUTE)) {
                this.curAllowedValueLabel = attrValue;
            }
            else {
                throw new SAXException("Unknown attribute " + attrName + " on " + VALUE_ELEMENT);
            }
        }
         
        if (this.curAllowedValueLabel == null) {
            throw new SAXException(LABEL_ATTRIBUTE + " is a required attribute on " + VALUE_ELEMENT);
        }
    }
    
    /**
     * The trimmed text becomes the option's value, and each option is added to the current
     * property in document order; the fields are then cleared for the next value.
     */
    protected void handleValueEnd() {
        String val = this.tagText.toString().trim();
        this.curAllowedValueValue = val;
        
        SelectValue value = new SelectValue(this.curAllowedValueLabel, 
                                            this.curAllowedValueValue);
        this.curProp.addAllowedValue(value);
        
        this.curAllowedValueLabel = null;
        this.curAllowedValueValue = null;
    }
    
    /**
     * Allowed only directly under step-type, with no attributes; the script itself is its text.
     */
    protected void handlePostProcessingStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(STEP_TYPE_ELEMENT, POST_PROCESSING_ELEMENT);
        
        if (attrs.getLength() != 0) {
            throw new SAXException(POST_PROCESSING_ELEMENT + " should not have any attributes on it!");
        }
    }
    
    /**
     * A whitespace-only or empty script leaves hasPostProcessing false, so the step-type end then
     * fails; the trimmed script is stored on the command either way.
     */
    protected void handlePostProcessingEnd() {
        String postProcessingScript = this.tagText.toString().trim();
        this.hasPostProcessing = StringUtils.isNotBlank(postProcessingScript);
        
        this.curCommand.setPostProcessingScript(postProcessingScript);
    }
    
    /**
     * Only the program attribute is accepted, and its value is not read; a second command in the
     * same step-type is rejected.
     */
    protected void handleCommandStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(STEP_TYPE_ELEMENT, COMMAND_ELEMENT);
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            
            if (!attrName.equals(PROGRAM_ATTRIBUTE)) {
                throw new SAXException("Unknown attribute in " + COMMAND_ELEMENT + " : " + attrName);
            }
        }
        
        if (hasCommand == true) {
            throw new SAXException(STEP_TYPE_ELEMENT + " can have only one " + COMMAND_ELEMENT);
        }
        this.hasCommand = true;
    }
    
    protected void handleCommandEnd() 
            throws SAXException {
        // do nothing
    }
    
    /**
     * Allowed only directly under command; accepts path, value and file attributes, the value
     * check using the element constant whose string is also "value", and reads none of their
     * values.
     */
    protected void handleArgStart(Attributes attrs) 
            throws SAXException {
        checkParentElementType(COMMAND_ELEMENT, ARG_ELEMENT);
        
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            
            if (!attrName.equals(PATH_ATTRIBUTE) && !attrName.equals(VALUE_ELEMENT) && !attrName.equals(FILE_ATTRIBUTE)) {
                throw new SAXException("Unknown attribute on " + ARG_ELEMENT + " : " + attrName);
            }
        }
    }
    
    protected void handleArgEnd() 
            throws SAXException {
        // do nothing
    }
    
    public AutomationPlugin getPlugin() {
        return this.plugin;
    }
    
    /**
     * Stack.toString lists entries bottom first, so the root comes first, e.g. "[plugin,
     * step-type, properties, property]".
     */
    protected String getTagStackPath() {
        return this.tagNameStack.toString();
    }
}
