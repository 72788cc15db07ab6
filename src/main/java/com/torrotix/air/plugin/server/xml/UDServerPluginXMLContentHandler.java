/*
 * Reads the server extension elements of plugin.xml into a PluginExtension, which is attached to
 * the plugin once the plugin element ends. startElement and endElement route each element by
 * namespace. Elements in other namespaces go to the base handler. Extension elements go to
 * handleExtStart and handleExtEnd, which share the base handler's tag stack and text buffer. Start
 * handlers check the parent element, read attributes and open a "current" object in a field. End
 * handlers use the element's collected text, attach the current object to its parent and clear the
 * field, so child handlers rely on their parent's start having run first.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginDependency;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUI;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.AllowedParentRole;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroupSpecialType;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * ServerPluginXMLContentHandler plus the server extension elements, which live in their own
 * namespace (usually with the prefix "server"):
 * <pre>
 * &lt;plugin xmlns="http://www.torrotix.com/PluginXMLSchema_v1"
 *         xmlns:server="http://www.torrotix.com/PluginServerXMLSchema_v1"&gt;
 *   &lt;header&gt;
 *     ...
 *     &lt;server:plugin-type&gt;Automation|Source&lt;/server:plugin-type&gt;
 *     &lt;server:plugin-dependency id="other.plugin" min-version="3"/&gt;
 *   &lt;/header&gt;
 *   &lt;server:property-group name="My Role" type="Component|Import|ResourceRole"
 *                          special-type="AUTO_DISCOVERY" default-name-property="name"&gt;
 *     &lt;server:property name="name" required="true"&gt;
 *       &lt;server:property-ui type="textBox" label="Name" description="" default-value="" hidden="false"/&gt;
 *       &lt;server:value label="A"&gt;a&lt;/server:value&gt;
 *     &lt;/server:property&gt;
 *     &lt;server:allowed-parent-role name="Parent Role"&gt;
 *       &lt;server:parent-folder&gt;folder&lt;/server:parent-folder&gt;
 *       &lt;server:allowed-name&gt;name&lt;/server:allowed-name&gt;
 *     &lt;/server:allowed-parent-role&gt;
 *     &lt;server:default-child-folder&gt;folder&lt;/server:default-child-folder&gt;
 *   &lt;/server:property-group&gt;
 *   &lt;step-type name="..."&gt;
 *     &lt;server:sub-tag&gt;Sub/Menu&lt;/server:sub-tag&gt;
 *     &lt;server:command-type&gt;AUTO_DISCOVERY&lt;/server:command-type&gt;
 *     &lt;server:role&gt;My Role&lt;/server:role&gt;
 *     ...
 *   &lt;/step-type&gt;
 * &lt;/plugin&gt;
 * </pre>
 * A plugin without plugin-type is an Automation plugin.
 */
public class UDServerPluginXMLContentHandler extends ServerPluginXMLContentHandler {

    /**
     * Compared with the namespace URI SAX reports. That URI is only filled in when the parser is
     * namespace-aware, as UDServerPluginXmlParser makes it, so the document may bind this
     * namespace to any prefix.
     */
    public static final String EXT_NAMESPACE = "http://www.torrotix.com/PluginServerXMLSchema_v1";

    /**
     * Local names, matched without the document's prefix.
     */
    public static final String EXT_PLUGIN_TYPE_ELEMENT = "plugin-type";
    public static final String EXT_PLUGIN_DEPENDENCY_ELEMENT = "plugin-dependency";
    public static final String EXT_PROPERTY_GROUP_ELEMENT = "property-group";
    public static final String EXT_PROPERTY_ELEMENT = "property";
    public static final String EXT_PROPERTY_UI_ELEMENT = "property-ui";
    public static final String EXT_VALUE_ELEMENT = "value";
    public static final String EXT_ALLOWED_PARENT_ROLE_ELEMENT = "allowed-parent-role";
    public static final String EXT_PARENT_FOLDER_ELEMENT = "parent-folder";
    public static final String EXT_ALLOWED_NAME_ELEMENT = "allowed-name";
    public static final String EXT_DEFAULT_CHILD_FOLDER_ELEMENT = "default-child-folder";
    public static final String EXT_SUB_TAG_ELEMENT = "sub-tag";
    public static final String EXT_COMMAND_TYPE_ELEMENT = "command-type";
    public static final String EXT_ROLE_ELEMENT = "role";

    /**
     * Read with an empty namespace URI, so these must be unprefixed attributes on the extension
     * elements.
     */
    public static final String MIN_VERSION_ATTRIBUTE = "min-version";
    public static final String SPECIAL_TYPE_ATTRIBUTE = "special-type";
    public static final String DEFAULT_NAME_PROPERTY_ATTRIBUTE = "default-name-property";

    /**
     * Extension element names go on tagNameStack with this prefix, so they never match the plain
     * element names the base class checks parents against.
     */
    private static final String EXT_STACK_PREFIX = "server:";

    /**
     * One per handler, filled by plugin-type, plugin-dependency and property-group, and handed to
     * the plugin in handlePluginEnd.
     */
    protected final PluginExtension pluginExtension = new PluginExtension();
    /**
     * Set when a property-group starts, added to pluginExtension and cleared when it ends. It is
     * null outside a group.
     */
    protected PluginPropertyGroup curGroup = null;
    /**
     * Open while a server property is read; its value and property-ui children add to it.
     */
    protected PropertyGroupProperty curGroupProp = null;
    /**
     * Open between the start and end of allowed-parent-role; parent-folder and allowed-name add to
     * it.
     */
    protected AllowedParentRole curParentRole = null;
    /**
     * The value label comes from the start tag, but the value text is complete only at the end
     * tag, so the label waits here.
     */
    protected String curGroupValueLabel = null;
    /**
     * Never reset, so it limits one plugin-type for each handler, which means one for each parse.
     */
    protected boolean hasPluginType = false;

    /**
     * handleExtStart runs before the push, so its parent check sees the enclosing element on top
     * of the stack. The buffer reset lets the element's own text collect from empty.
     */
    @Override
    public void startElement(String ns, String localName, String qName,
            Attributes attrs) throws SAXException {
        if (!EXT_NAMESPACE.equals(ns)) {
            super.startElement(ns, localName, qName, attrs);
            return;
        }
        handleExtStart(localName, attrs);
        tagNameStack.push(EXT_STACK_PREFIX + localName);
        this.tagText = new StringBuilder();
    }

    /**
     * handleExtEnd reads the buffer before it is reset, and it still sees this element on the
     * stack.
     */
    @Override
    public void endElement(String ns, String localName, String qName)
            throws SAXException {
        if (!EXT_NAMESPACE.equals(ns)) {
            super.endElement(ns, localName, qName);
            return;
        }
        handleExtEnd(localName);
        tagNameStack.pop();
        this.tagText = new StringBuilder();
    }

    /**
     * By the time the plugin element ends, every extension element inside it has been read into
     * pluginExtension.
     */
    @Override
    protected void handlePluginEnd() throws SAXException {
        super.handlePluginEnd();
        plugin.setExtension(pluginExtension);
    }

    /**
     * Validates placement and attributes, and opens current objects. Any local name not listed
     * here fails the parse instead of being skipped.
     */
    protected void handleExtStart(String localName, Attributes attrs) throws SAXException {
        if (localName.equals(EXT_PLUGIN_TYPE_ELEMENT)) {
            checkParentElementType(HEADER_ELEMENT, localName);
            // Only the presence of plugin-type is recorded here; its value is read from the text
            // at the end tag.
            if (hasPluginType) {
                throw new SAXException(HEADER_ELEMENT + " can have only one " + localName);
            }
            hasPluginType = true;
        }
        else if (localName.equals(EXT_PLUGIN_DEPENDENCY_ELEMENT)) {
            checkParentElementType(HEADER_ELEMENT, localName);
            String id = requiredAttribute(attrs, ID_ATTRIBUTE, localName);
            // Optional. When it is absent, min is null. " 3 " trims to 3, while "3.0" or "x" fails
            // the parse.
            String minVersion = attrs.getValue("", MIN_VERSION_ATTRIBUTE);
            Integer min = null;
            if (minVersion != null) {
                try {
                    min = Integer.valueOf(minVersion.trim());
                }
                catch (NumberFormatException e) {
                    throw new SAXException("Invalid " + MIN_VERSION_ATTRIBUTE + " on " + localName + ": " + minVersion);
                }
            }
            pluginExtension.addPluginDependency(new PluginDependency(id, min));
        }
        else if (localName.equals(EXT_PROPERTY_GROUP_ELEMENT)) {
            checkParentElementType(PLUGIN_ELEMENT, localName);
            String name = requiredAttribute(attrs, NAME_ATTRIBUTE, localName);
            // Enum.valueOf is case-sensitive, so type="Component" is accepted and type="component"
            // is rejected.
            PropertyGroupType type = enumAttribute(PropertyGroupType.class,
                    requiredAttribute(attrs, TYPE_ATTRIBUTE, localName), TYPE_ATTRIBUTE, localName);
            UDPluginPropertyGroup group = new UDPluginPropertyGroup(name, type);
            // Optional. When present, it must be the exact name of a special type, for example
            // AUTO_DISCOVERY.
            String specialType = attrs.getValue("", SPECIAL_TYPE_ATTRIBUTE);
            if (specialType != null) {
                group.setSpecialType(enumAttribute(UDPluginPropertyGroupSpecialType.class,
                        specialType, SPECIAL_TYPE_ATTRIBUTE, localName));
            }
            // Stored as read, and null when the attribute is absent.
            group.setDefaultNameProperty(attrs.getValue("", DEFAULT_NAME_PROPERTY_ATTRIBUTE));
            curGroup = group;
        }
        else if (localName.equals(EXT_PROPERTY_ELEMENT)) {
            // The stack holds extension names with the prefix, so the expected parent carries the
            // prefix too.
            checkParentElementType(EXT_STACK_PREFIX + EXT_PROPERTY_GROUP_ELEMENT, localName);
            String name = requiredAttribute(attrs, NAME_ATTRIBUTE, localName);
            // An absent attribute or any value other than "true" (case ignored) gives false.
            boolean required = Boolean.parseBoolean(attrs.getValue("", REQUIRED_ATTRIBUTE));
            // Starts with an empty list, which value elements fill.
            curGroupProp = new PropertyGroupProperty(name, required, new ArrayList<SelectValue>());
        }
        else if (localName.equals(EXT_PROPERTY_UI_ELEMENT)) {
            checkParentElementType(EXT_STACK_PREFIX + EXT_PROPERTY_ELEMENT, localName);
            PropertyGroupPropertyUIType type = enumAttribute(PropertyGroupPropertyUIType.class,
                    requiredAttribute(attrs, TYPE_ATTRIBUTE, localName), TYPE_ATTRIBUTE, localName);
            // A missing label falls back to the property name, so a property "name" without a
            // label shows "name".
            String label = attrs.getValue("", LABEL_ATTRIBUTE);
            if (label == null) {
                label = curGroupProp.getName();
            }
            String description = attrs.getValue("", DESCRIPTION_ATTRIBUTE);
            // Runs of whitespace become one space, so "First line\n    second" becomes "First line
            // second".
            if (description != null) {
                description = description.replaceAll("\\s+", " ");
            }
            String placeholder = attrs.getValue("", PLACEHOLDER_ATTRIBUTE);
            // A missing placeholder becomes "". default-value stays null when absent, and hidden
            // is false unless it is "true".
            curGroupProp.setPropertyUI(new PropertyGroupPropertyUI(type, label, description,
                    placeholder == null ? "" : placeholder,
                    attrs.getValue("", DEFAULT_VALUE_ATTRIBUTE),
                    Boolean.parseBoolean(attrs.getValue("", HIDDEN_ATTRIBUTE))));
        }
        else if (localName.equals(EXT_VALUE_ELEMENT)) {
            checkParentElementType(EXT_STACK_PREFIX + EXT_PROPERTY_ELEMENT, localName);
            // The label is required here, unlike the value text, which may be empty.
            curGroupValueLabel = requiredAttribute(attrs, LABEL_ATTRIBUTE, localName);
        }
        else if (localName.equals(EXT_ALLOWED_PARENT_ROLE_ELEMENT)) {
            checkParentElementType(EXT_STACK_PREFIX + EXT_PROPERTY_GROUP_ELEMENT, localName);
            curParentRole = new AllowedParentRole(requiredAttribute(attrs, NAME_ATTRIBUTE, localName));
        }
        else if (localName.equals(EXT_PARENT_FOLDER_ELEMENT) || localName.equals(EXT_ALLOWED_NAME_ELEMENT)) {
            checkParentElementType(EXT_STACK_PREFIX + EXT_ALLOWED_PARENT_ROLE_ELEMENT, localName);
        }
        else if (localName.equals(EXT_DEFAULT_CHILD_FOLDER_ELEMENT)) {
            checkParentElementType(EXT_STACK_PREFIX + EXT_PROPERTY_GROUP_ELEMENT, localName);
        }
        else if (localName.equals(EXT_SUB_TAG_ELEMENT)
                || localName.equals(EXT_COMMAND_TYPE_ELEMENT)
                || localName.equals(EXT_ROLE_ELEMENT)) {
            // step-type is a base-namespace element, so its stack name has no prefix.
            checkParentElementType(STEP_TYPE_ELEMENT, localName);
        }
        else {
            throw new SAXException("Unknown server extension element: " + localName);
        }
    }

    /**
     * The text is trimmed once here for every branch. plugin-dependency and property-ui have no
     * branch, because they are fully read at start.
     */
    protected void handleExtEnd(String localName) throws SAXException {
        String text = this.tagText.toString().trim();
        if (localName.equals(EXT_PLUGIN_TYPE_ELEMENT)) {
            // The trimmed text must be a PluginType constant name, for example "Source".
            pluginExtension.setType(enumAttribute(PluginType.class, text, "text", localName));
        }
        else if (localName.equals(EXT_PROPERTY_GROUP_ELEMENT)) {
            // The group is added only when it closes, so a group whose children fail never reaches
            // the extension.
            pluginExtension.addPropertyGroup(curGroup);
            curGroup = null;
        }
        else if (localName.equals(EXT_PROPERTY_ELEMENT)) {
            // Checked at the end tag, because property-ui may come after the value elements.
            if (curGroupProp.getPropertyUI() == null) {
                throw new SAXException("All properties must have a " + EXT_PROPERTY_UI_ELEMENT
                        + ". None found in " + EXT_PROPERTY_ELEMENT + " named " + curGroupProp.getName()
                        + " at location " + getTagStackPath());
            }
            curGroup.addProperty(curGroupProp);
            curGroupProp = null;
        }
        else if (localName.equals(EXT_VALUE_ELEMENT)) {
            // Label from the attribute, value from the trimmed text: label="A" with text " a "
            // gives ("A", "a"). Empty text is allowed.
            curGroupProp.addAllowedValue(new SelectValue(curGroupValueLabel, text));
            curGroupValueLabel = null;
        }
        else if (localName.equals(EXT_ALLOWED_PARENT_ROLE_ELEMENT)) {
            udGroup(localName).addAllowedParentRole(curParentRole);
            curParentRole = null;
        }
        else if (localName.equals(EXT_PARENT_FOLDER_ELEMENT)) {
            // nonEmpty sees trimmed text, so whitespace-only content fails.
            curParentRole.addParentFolder(nonEmpty(text, localName));
        }
        else if (localName.equals(EXT_ALLOWED_NAME_ELEMENT)) {
            curParentRole.addAllowedName(nonEmpty(text, localName));
        }
        else if (localName.equals(EXT_DEFAULT_CHILD_FOLDER_ELEMENT)) {
            udGroup(localName).addDefaultChildFolder(nonEmpty(text, localName));
        }
        else if (localName.equals(EXT_SUB_TAG_ELEMENT)) {
            // curCommand is the step type the base handler is currently reading.
            commandExtension().setSubTag(nonEmpty(text, localName));
        }
        else if (localName.equals(EXT_COMMAND_TYPE_ELEMENT)) {
            commandExtension().setType(enumAttribute(PluginCommandType.class, text, "text", localName));
        }
        else if (localName.equals(EXT_ROLE_ELEMENT)) {
            // role may repeat; each one adds another name.
            commandExtension().addRoleName(nonEmpty(text, localName));
        }
    }

    /**
     * Fails with a SAXException, rather than a ClassCastException, when curGroup is null or of
     * another group class.
     */
    private UDPluginPropertyGroup udGroup(String localName) throws SAXException {
        if (!(curGroup instanceof UDPluginPropertyGroup)) {
            throw new SAXException(localName + " not allowed in this property group");
        }
        return (UDPluginPropertyGroup) curGroup;
    }

    /**
     * Created lazily, so the first extension element in a step type sets up the extension and
     * later ones reuse it. An extension of any other class is replaced.
     */
    private UDCommandExtension commandExtension() {
        if (!(curCommand.getExtension() instanceof UDCommandExtension)) {
            curCommand.setExtension(new UDCommandExtension());
        }
        return (UDCommandExtension) curCommand.getExtension();
    }

    /**
     * Only absence is rejected; an empty attribute value passes.
     */
    private String requiredAttribute(Attributes attrs, String name, String elementName) throws SAXException {
        String value = attrs.getValue("", name);
        if (value == null) {
            throw new SAXException(name + " is a required attribute on " + elementName);
        }
        return value;
    }

    /**
     * Callers pass text that is already trimmed.
     */
    private String nonEmpty(String text, String elementName) throws SAXException {
        if (text.isEmpty()) {
            throw new SAXException(elementName + " must not be empty");
        }
        return text;
    }

    /**
     * Trims and matches a constant name exactly. what names the attribute, or "text" for element
     * content. The error message shows the untrimmed value.
     */
    private <E extends Enum<E>> E enumAttribute(Class<E> type, String value, String what, String elementName)
            throws SAXException {
        try {
            return Enum.valueOf(type, value.trim());
        }
        catch (IllegalArgumentException e) {
            throw new SAXException("Invalid " + what + " of " + elementName + ": " + value);
        }
    }
}
