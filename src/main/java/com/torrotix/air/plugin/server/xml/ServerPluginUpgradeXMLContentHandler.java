/*
 * Turns a plugin upgrade XML document into a PluginUpgrade as SAX events arrive. startElement
 * sends each element to its start handler, which checks the parent on tagNameStack and reads
 * attributes; endElement runs the matching end handler, and only then is the name popped. Finished
 * parts are buffered and attached on the way out: property upgrades and removed names go into the
 * current command or group upgrade when their list element closes, and migrations go into the
 * PluginUpgrade when the root closes. Elements are matched by localName, which the parser in this
 * package fills by being namespace-aware.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginIdUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.PropertyGroupUpgrade;
import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds per-document state in instance fields, so one instance serves one parse, and
 * getPluginUpgrade is read after parsing ends.
 */
public class ServerPluginUpgradeXMLContentHandler extends DefaultHandler {
    
    /**
     * Support the following format:
     * 
     *   <plugin-upgrade>
     *     <migrate to-version = "2">
     *       <migrate-command name = "foo" old = "burf">
     *         <migrate-properties>
     *            <migrate-property name = "blargh" old = "snarf" />
     *         </migrate-properties>
     *         <remove-properties>
     *           <remove-property name = "stuff" />
     *         </remove-properties>
     *       </migrate-command>
     *       <migrate-property-group name = "" type = "" >
     *       </migrate-property-group>
     *       <remove-command name = "" />
     *       <remove-property-group name = "" type = "" />
     *       <migrate-id old = "com.hello.what" new = "com.hello" />
     *     </migrate>
     *   </plugin-upgrade>
     * 
     */
    
    public static final String PLUGIN_UPGRADE_ELEMENT                 = "plugin-upgrade";
    
    /**
     * Each such element becomes one PluginVersionMigration, which collects all of its child
     * changes.
     */
    public static final String MIGRATE_ELEMENT                        = "migrate";
    
    public static final String MIGRATE_COMMAND_ELEMENT                = "migrate-command";
    
    public static final String MIGRATE_PROPERTIES_ELEMENT             = "migrate-properties";
    public static final String MIGRATE_PROPERTY_ELEMENT               = "migrate-property";
    
    public static final String MIGRATE_PROPERTY_GROUP_ELEMENT         = "migrate-property-group";
    
    public static final String REMOVE_COMMAND_ELEMENT                 = "remove-command";
    
    public static final String REMOVE_PROPERTY_GROUP_ELEMENT          = "remove-property-group";
    public static final String REMOVE_PROPERTIES_ELEMENT              = "remove-properties";
    public static final String REMOVE_PROPERTY_ELEMENT                = "remove-property";
    
    public static final String MIGRATE_PLUGIN_ID_ELEMENT              = "migrate-id";
    
    
    /**
     * Read only from migrate-id, as the replacement plugin id.
     */
    public static final String NEW_ATTRIBUTE                          = "new";
    public static final String TO_VERSION_ATTRIBUTE                   = "to-version";
    public static final String NAME_ATTRIBUTE                         = "name";
    public static final String TYPE_ATTRIBUTE                         = "type";
    public static final String OLD_ATTRIBUTE                          = "old";
    /**
     * Read only from migrate-property, as the default passed into its PropertyUpgrade.
     */
    public static final String DEFAULT_ATTRIBUTE                      = "default";
    
    
    /**
     * Names of the open elements; a start handler runs before its own name is pushed, so the top
     * of the stack is its parent, and the stack is empty only before the root starts.
     */
    protected Stack<String> tagNameStack                              = new Stack<String>();
    
    /**
     * Created only when the root element starts; it stays null until then.
     */
    protected PluginUpgrade pluginUpgrade                             = null;
    
    protected PluginVersionMigration curPluginVersionMigration        = null;
    
    /**
     * Non-null only between the start and end of a migrate-command or a migrate-property-group;
     * property list flushes attach to these.
     */
    protected CommandUpgrade curCommandUpgrade                        = null;
    protected PropertyGroupUpgrade curPropertyGroupUpgrade            = null;
    
    protected PropertyUpgrade curPropertyUpgrade                      = null;
    /**
     * Names collected by remove-property starts, moved into the current command or group upgrade
     * when remove-properties ends and then cleared.
     */
    protected List<String> removedPropertyNames                       = new ArrayList<String>();
    /**
     * Upgrades collected by migrate-property starts, moved when migrate-properties ends and then
     * cleared.
     */
    protected List<PropertyUpgrade> propertyUpgrades                  = new ArrayList<PropertyUpgrade>();
    
    /**
     * Finished migrations in document order; they are moved into pluginUpgrade when the root ends.
     */
    protected List<PluginVersionMigration> migrations                 = new ArrayList<PluginVersionMigration>();
    
    /**
     * Scratch values for the element being handled, shared by all element kinds and cleared by
     * most end handlers.
     */
    protected Long version                                            = null;
    protected String name                                             = null;
    protected String type                                             = null;
    protected String old                                              = null;
    protected String defaultValue                                     = null;
    
    /**
     * Tells the property list flushes which target to use; the command flag is checked first.
     */
    protected boolean upgradingCommand                                = false;
    protected boolean upgradingGroup                                  = false;
    
    protected String oldPluginId                                      = null;
    protected String newPluginId                                      = null;
    
    protected PluginIdUpgrade curPluginIdUpgrade                      = null;
    
    /**
     * Text received since the last element boundary; it is replaced at every start and end tag.
     */
    protected StringBuilder tagText                                   = new StringBuilder();
    
    /**
     * Dispatches on the element name; any name outside the constants throws, so the format admits
     * no other elements.
     */
    @Override    
    public void startElement(String ns, String localName, String qName, Attributes attrs)
            throws SAXException {
        if (localName.equals(PLUGIN_UPGRADE_ELEMENT)) {
            handlePluginStart(attrs);
        }
        else if (localName.equals(MIGRATE_ELEMENT)) {
            handleMigrateVersionStart(attrs);
        }
        else if (localName.equals(MIGRATE_COMMAND_ELEMENT)) {
            handleMigrateCommandStart(attrs);
        }
        else if (localName.equals(MIGRATE_PROPERTY_GROUP_ELEMENT)) {
            handleMigratePropertyGroupStart(attrs);
        }
        else if (localName.equals(MIGRATE_PROPERTIES_ELEMENT)) {
            handleMigratePropertiesStart(attrs);
        }
        else if (localName.equals(MIGRATE_PROPERTY_ELEMENT)) {
            handleMigratePropertyStart(attrs);
        }
        else if (localName.equals(REMOVE_COMMAND_ELEMENT)) {
            handleRemoveCommandStart(attrs);
        }
        else if (localName.equals(REMOVE_PROPERTY_GROUP_ELEMENT)) {
            handleRemovePropertyGroupStart(attrs);
        }
        else if (localName.equals(REMOVE_PROPERTIES_ELEMENT)) {
            handleRemovePropertiesStart(attrs);
        }
        else if (localName.equals(REMOVE_PROPERTY_ELEMENT)) {
            handleRemovePropertyStart(attrs);
        }
        else if (localName.equals(MIGRATE_PLUGIN_ID_ELEMENT)) {
            handleMigratePluginIdStart(attrs);
        }
        else {
            throw new SAXException("Unknown Element: " + localName);
        }
        
        // Pushed after the handler, so the handler's parent check saw the enclosing element rather
        // than this one.
        this.tagNameStack.push(localName);
        // reset the tag text
        this.tagText = new StringBuilder();
    }
    
    /**
     * Mirrors startElement: the end handler runs first, then the name is popped, so the stack
     * stays in step with nesting.
     */
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        
        if (localName.equals(PLUGIN_UPGRADE_ELEMENT)) {
            handlePluginEnd();
        }
        else if (localName.equals(MIGRATE_ELEMENT)) {
            handleMigrateVersionEnd();
        }
        else if (localName.equals(MIGRATE_COMMAND_ELEMENT)) {
            handleMigrateCommandEnd();
        }
        else if (localName.equals(MIGRATE_PROPERTY_GROUP_ELEMENT)) {
            handleMigratePropertyGroupEnd();
        }
        else if (localName.equals(REMOVE_COMMAND_ELEMENT)) {
            handleRemoveCommandEnd();
        }
        else if (localName.equals(REMOVE_PROPERTY_GROUP_ELEMENT)) {
            handleRemovePropertyGroupEnd();
        }
        else if (localName.equals(MIGRATE_PROPERTIES_ELEMENT)) {
            handleMigratePropertiesEnd();
        }
        else if (localName.equals(MIGRATE_PROPERTY_ELEMENT)) {
            handleMigratePropertyEnd();
        }
        else if (localName.equals(REMOVE_PROPERTIES_ELEMENT)) {
            handleRemovePropertiesEnd();
        }
        else if (localName.equals(REMOVE_PROPERTY_ELEMENT)) {
            handleRemovePropertyEnd();
        }
        else if (localName.equals(MIGRATE_PLUGIN_ID_ELEMENT)) {
            handleMigratePluginIdEnd();
        }
        else {
            throw new SAXException("Unknown Element: " + localName);
        }
        
        // pop the tag name off the stack
        this.tagNameStack.pop();
        // reset the tag text
        this.tagText = new StringBuilder();
    }
    
    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // SAX may deliver one text run in several calls, so the chunks are appended rather than
        // replacing the buffer.
        this.tagText.append(chars, start, length);
    }
    
    protected void handlePluginStart(Attributes attrs) throws SAXException {
        // An empty stack means nothing is open yet, so this start can only be the document root.
        if (!tagNameStack.isEmpty()) {
            throw new SAXException("element plugin has to be the root element!");
        }
        // check that there are no attributes
        if (attrs.getLength() != 0) {
            throw new SAXException("plugin should not have any attributes on it.");
        }
        
        pluginUpgrade = new PluginUpgrade();
    }
    
    protected void handlePluginEnd() {
        // Copies the buffered migrations into the result in document order, then empties the
        // buffer.
        for (PluginVersionMigration migration : migrations) {
            pluginUpgrade.addPluginVersionMigration(migration);
        }
        
        migrations.clear();
    }
    
    protected void handleMigrateVersionStart(Attributes attrs) throws SAXException {
        // verify the parent
        checkParentElementType(PLUGIN_UPGRADE_ELEMENT, MIGRATE_ELEMENT);
        
        // The attribute must be present and non-empty; for example "2" gives version 2 and "0" is
        // accepted.
        String versionStr = attrs.getValue(TO_VERSION_ATTRIBUTE);
        if (StringUtil.isEmpty(versionStr)) {
            throw new SAXException("\"to-version\" attribute must be given for a \"" + MIGRATE_ELEMENT
                    + "\" element");
        }
        try {
            this.version = Long.valueOf(attrs.getValue(TO_VERSION_ATTRIBUTE));
            // A negative value such as "-1" is turned into a NumberFormatException so that it
            // shares the catch's error message with input that is not a number, such as "abc".
            if (this.version < 0) {
                throw new NumberFormatException();
            }
        }
        catch (NumberFormatException e) {
            throw new SAXException("\"to-version\" attribute value must be a positive integer.");
        }
        
        // Later child elements attach their changes to this migration until the element ends.
        this.curPluginVersionMigration = new PluginVersionMigration(this.version);
    }
    
    protected void handleMigrateVersionEnd() {
        // Kept in the buffer until the root ends; the version and the current migration are then
        // cleared.
        migrations.add(this.curPluginVersionMigration);
        this.version = null;
        this.curPluginVersionMigration = null;
    }
    
    protected void handleMigrateCommandStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, MIGRATE_COMMAND_ELEMENT);
        
        // name is required, while old may be absent and is then passed as null.
        this.name = attrs.getValue(NAME_ATTRIBUTE);
        this.old = attrs.getValue(OLD_ATTRIBUTE);
        
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("The \"name\" attribute is required");
        }
        
        this.curCommandUpgrade = new CommandUpgrade(this.name, this.old);
        // Marks the command as the target for any migrate-properties or remove-properties list
        // nested inside it.
        this.upgradingCommand = true;
    }

    protected void handleMigrateCommandEnd() {
        // Attaches the finished command upgrade to the open migration and clears the shared
        // scratch fields and flag.
        this.curPluginVersionMigration.addCommandUpgrade(this.curCommandUpgrade);
        
        this.curCommandUpgrade = null;
        this.name = null;
        this.old = null;
        this.upgradingCommand = false;
    }
    
    protected void handleRemoveCommandStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, REMOVE_COMMAND_ELEMENT);
        
        this.name = attrs.getValue(NAME_ATTRIBUTE);
        
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("The \"name\" attribute is required");
        }
        
        // The removal is recorded at once on the migration; no object is kept open, so the end
        // handler only clears name.
        this.curPluginVersionMigration.addRemovedCommand(this.name);
    }
    
    protected void handleRemoveCommandEnd() {
        this.name = null;
    }

    protected void handleMigratePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, MIGRATE_PROPERTY_GROUP_ELEMENT);
        
        // get the name of the group to be changed
        this.name = attrs.getValue(NAME_ATTRIBUTE);
        // old and type are optional here and may be null; only name is checked.
        this.old = attrs.getValue(OLD_ATTRIBUTE);
        this.type = attrs.getValue(TYPE_ATTRIBUTE);
        
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("The \"name\" attribute is required");
        }

        this.curPropertyGroupUpgrade = new PropertyGroupUpgrade(this.name, this.old, this.type);
        // Marks the group as the target for nested property lists, matching upgradingCommand for
        // commands.
        this.upgradingGroup = true;
    }
    
    protected void handleMigratePropertyGroupEnd() {
        this.curPluginVersionMigration.addPropertyGroupUpgrade(this.curPropertyGroupUpgrade);
        
        this.curPropertyGroupUpgrade = null;
        this.name = null;
        this.old = null;
        this.upgradingGroup = false;
    }
    
    protected void handleRemovePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, REMOVE_PROPERTY_GROUP_ELEMENT);
        
        this.name = attrs.getValue(NAME_ATTRIBUTE);
        this.type = attrs.getValue(TYPE_ATTRIBUTE);
        
        // Unlike migrate-property-group, removing a group needs both name and type.
        if (StringUtil.isEmpty(this.name) || StringUtil.isEmpty(this.type)) {
            throw new SAXException("The \"name\" and \"type\" attributes are required " +
                    "to remove a property group.");
        }
        
        this.curPluginVersionMigration.addRemovedPropertyGroup(this.name, this.type);
    }
    
    protected void handleRemovePropertyGroupEnd() {
        this.name = null;
    }
    
    protected void handleMigratePropertiesStart(Attributes attrs) throws SAXException {
        // Only the parent is checked; the migrate-property children fill propertyUpgrades and the
        // end handler does the attaching.
        checkParentElementType(new String[] {MIGRATE_COMMAND_ELEMENT, MIGRATE_PROPERTY_GROUP_ELEMENT},
                MIGRATE_PROPERTIES_ELEMENT);
    }
    
    protected void handleMigratePropertiesEnd() throws SAXException {
        // Each buffered upgrade goes to the command if a command is open, otherwise to the group;
        // the exception branch is reached only when the list has entries and neither flag is set.
        for (PropertyUpgrade propUpgrade : this.propertyUpgrades) {
            if (this.upgradingCommand) {
                this.curCommandUpgrade.addPropertyUpgrade(propUpgrade);
            }
            else if (this.upgradingGroup) {
                this.curPropertyGroupUpgrade.addPropertyUpgrade(propUpgrade);
            }
            else {
                throw new SAXException("A property upgrade appears to have occurred within an " +
                        "unrecognized parent element.");
            }
        }
        // Cleared so that the next list starts empty and entries are never added to two targets.
        this.propertyUpgrades.clear();
    }
    
    protected void handleRemovePropertiesStart(Attributes attrs) throws SAXException {
        checkParentElementType(new String[] {MIGRATE_COMMAND_ELEMENT, MIGRATE_PROPERTY_GROUP_ELEMENT}, 
                REMOVE_PROPERTIES_ELEMENT);
    }
    
    protected void handleRemovePropertiesEnd() throws SAXException {
        // Same routing as handleMigratePropertiesEnd, applied to the buffered names to remove.
        for (String propToRemove : this.removedPropertyNames) {
            if (this.upgradingCommand) {
                this.curCommandUpgrade.addRemovedProperty(propToRemove);
            }
            else if (this.upgradingGroup) {
                this.curPropertyGroupUpgrade.addRemovedProperty(propToRemove);
            }
            else {
                throw new SAXException("A property upgrade appears to have occurred within an " +
                        "unrecognized parent element.");
            }
        }
        
        this.removedPropertyNames.clear();
    }
    
    protected void handleMigratePropertyStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_PROPERTIES_ELEMENT, MIGRATE_PROPERTY_ELEMENT);
        
        this.name = attrs.getValue(NAME_ATTRIBUTE);
        this.old = attrs.getValue(OLD_ATTRIBUTE);
        // default is optional; old and default are passed as null when absent.
        this.defaultValue = attrs.getValue(DEFAULT_ATTRIBUTE);
        
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("\"name\" is a required attribute.");
        }
        
        this.curPropertyUpgrade = new PropertyUpgrade(this.name, this.old, this.defaultValue);
        // Buffered at start, so the end handler only clears scratch and the flush at the end of
        // migrate-properties picks it up.
        this.propertyUpgrades.add(this.curPropertyUpgrade);
    }
    
    protected void handleMigratePropertyEnd() {
        this.name = null;
        this.old = null;
        this.defaultValue = null;
        this.curPropertyUpgrade = null;
    }
    
    protected void handleRemovePropertyStart(Attributes attrs) throws SAXException {
        checkParentElementType(REMOVE_PROPERTIES_ELEMENT, REMOVE_PROPERTY_ELEMENT);
        
        this.name = attrs.getValue(NAME_ATTRIBUTE);
        
        if (StringUtil.isEmpty(name)) {
            throw new SAXException("\"name\" is a required attribute.");
        }
        // Queued until the enclosing remove-properties ends, when it is routed to the open command
        // or group.
        this.removedPropertyNames.add(this.name);
    }
    
    protected void handleMigratePluginIdStart(Attributes attrs) throws SAXException {
        checkParentElementType(MIGRATE_ELEMENT, MIGRATE_PLUGIN_ID_ELEMENT);
        
        this.oldPluginId = attrs.getValue(OLD_ATTRIBUTE);
        this.newPluginId = attrs.getValue(NEW_ATTRIBUTE);
        
        // Both ids are required; the upgrade is set on the migration only when the element ends.
        if (StringUtil.isEmpty(oldPluginId)) {
            throw new SAXException("\"old\" is a required attribute.");
        }
        if (StringUtil.isEmpty(newPluginId)) {
            throw new SAXException("\"new\" is a required attribute.");
        }
        
        this.curPluginIdUpgrade = new PluginIdUpgrade(oldPluginId, newPluginId);
    }
    
    protected void handleMigratePluginIdEnd() {
        this.curPluginVersionMigration.setIdUpgrade(this.curPluginIdUpgrade);
        
        this.newPluginId = null;
        this.oldPluginId = null;
        this.curPluginIdUpgrade = null;
    }
    
    protected void handleRemovePropertyEnd() {
        this.name = null;
    }
    
    protected void checkParentElementType(String expectedParent, String elementName)
            throws SAXException {
        // Wraps the single parent in an array so both forms share one check.
        checkParentElementType(new String[] { expectedParent }, elementName);
    }
    
    protected void checkParentElementType(String[] expectedParents, String elementName)
            throws SAXException {
        boolean hasGoodParent = false;
        // If the root is not plugin-upgrade the stack is empty here, and peek throws
        // java.util.EmptyStackException rather than SAXException.
        String actualParent = this.tagNameStack.peek();
        for (String expectedParent : expectedParents) {
            if (expectedParent.equals(actualParent)) {
                hasGoodParent = true;
                break;
            }
        }
        
        if (!hasGoodParent) {
            // Builds a message listing the allowed parents, for example "migrate-property element
            // can only appear in one of the following elements :migrate-properties".
            String errString = elementName + " element can only appear in one of the following " 
                    + "elements :";
            
            boolean first = true;
            for (String expectedParent : expectedParents) {
                if (first) {
                    errString += (expectedParent);
                    first = false;
                }
                else {
                    errString += ", " + expectedParent;
                }
            }
            errString += "\n not :";
            boolean firstTag = true;
            // Popping empties the stack from the innermost element outward, giving a path such as
            // "migrate-command->migrate->plugin-upgrade"; the stack is not needed afterward
            // because the throw ends the parse.
            while (!tagNameStack.isEmpty()) {
                String tagNamePar = tagNameStack.pop();
                if (firstTag) {
                    errString += (tagNamePar);
                    firstTag = false;
                }
                else {
                    errString += "->" + tagNamePar;
                }
            }
            
            throw new SAXException(errString);
        }
    }
    
    public PluginUpgrade getPluginUpgrade() {
        // Null if no plugin-upgrade root was started; it is complete only after the root element
        // has ended.
        return this.pluginUpgrade;
    }
    
    protected String getTagStackPath() {
        // Stack.toString lists elements from bottom to top, for example "[plugin-upgrade,
        // migrate]".
        return this.tagNameStack.toString();
    }

}
