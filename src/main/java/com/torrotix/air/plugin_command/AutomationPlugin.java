/*
 * Builds a plugin model from a plugin home directory. plugin.xml is validated and transformed,
 * then unmarshalled into this object through a MarshallingContext. After that, the optional
 * plugin-extensions.xml and info.xml files set the encryption flags and the release string.
 * Commands are kept in a map keyed by name, and the per-command lookups (execute command,
 * post-processing script, required properties) delegate to the matching Command. apiEquals
 * compares two plugins by id, extension, command names and each command's own apiEquals, while
 * equals and hashCode compare every field by reflection.
 */
package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.validation.PluginCommandValidator;
import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingEngine;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AutomationPlugin implements Extensible {
    private static final Logger logger = Logger.getLogger(AutomationPlugin.class);

    /**
     * File names resolved directly inside the plugin home directory; only plugin.xml is read
     * unconditionally, and the other two are skipped when they are not regular files.
     */
    private static final String PLUGIN_XML_NAME = "plugin.xml";
    private static final String PLUGIN_INFO_XML_NAME = "info.xml";
    private static final String PLUGIN_EXTENSIONS_XML_NAME = "plugin-extensions.xml";

    /**
     * Element names matched exactly against the root and its direct children of the optional XML
     * files; deeper elements are never searched.
     */
    private static final String PLUGIN_EXTENSIONS_TAG = "plugin-extensions";
    private static final String REQUIRE_ENCRYPTION_TAG = "require-property-file-encryption";
    private static final String REQUIRE_AES256_TAG = "require-aes256-property-file-encryption";
    private static final String RELEASE_VERSION_TAG = "release-version";

    private String id;
    private String name;
    /**
     * Numeric version, separate from release, which loading fills from the text of info.xml's
     * release-version element when that element is present.
     */
    private long version;
    private String release;
    private String description;
    private String tag;
    private String requiredServerVersion;

    /**
     * Both flags start false, and the extensions-file step during loading only ever sets them to
     * true.
     */
    private boolean requirePropertyEncryption;

    private boolean requireAES256PropertyEncryption;

    /**
     * Keyed by Command.getName(), so adding a command whose name is already present replaces the
     * earlier one; iteration follows HashMap order, not insertion order.
     */
    private Map<String, Command> commands = new HashMap<String, Command>();

    private Extension extension;

    /**
     * A parser configuration failure surfaces as RuntimeException. Bad or unreadable plugin files
     * become IllegalArgumentException naming the directory's absolute path. Failures from the
     * marshalling step are already wrapped in RuntimeException and pass through unchanged.
     */
    public AutomationPlugin(File homeDirectory, MarshallingEngine eng) {
        try {
            loadPluginFromHomeDirectory(homeDirectory, eng);
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (SAXException | IOException | XPathExpressionException | DOMException | SchemaValidationException e) {
            throw new IllegalArgumentException("Invalid plugin in directory "
                + homeDirectory.getAbsolutePath(), e);
        }
    }

    private void loadPluginFromHomeDirectory(File pluginHomeDirectory, MarshallingEngine marshallingEngine)
            throws ParserConfigurationException, SAXException, IOException, XPathExpressionException,
            DOMException, SchemaValidationException {
        logger.debug("AutomationPlugin home directory: " + pluginHomeDirectory.getPath());

        File configFile = new File(pluginHomeDirectory, PLUGIN_XML_NAME);

        PluginCommandValidator validator = new PluginCommandValidator();
        // Validation and transformation run before unmarshalling, so the engine only sees the
        // document the validator returns; a SchemaValidationException here stops loading before
        // any field is set.
        Document doc = validator.validateAndTransform(configFile);

        MarshallingContext context = new MarshallingContext();
        // Pushing this plugin first gives the engine the object to populate; what context.get()
        // returns afterwards is cast to AutomationPlugin and receives the settings from the two
        // optional files below.
        context.push(this);

        try {
            marshallingEngine.unmarshall(doc.getDocumentElement(), context);
        }
        catch (Exception e) {
            // Any unmarshalling error, checked or not, is wrapped here, so it leaves the
            // constructor as a RuntimeException rather than IllegalArgumentException.
            throw new RuntimeException(e);
        }

        AutomationPlugin result = (AutomationPlugin) context.get();

        File extensionsFile = new File(pluginHomeDirectory, PLUGIN_EXTENSIONS_XML_NAME);
        // isFile is false both for a missing path and for a directory, and either way the
        // encryption flags keep their current values.
        if (extensionsFile.isFile()) {
            DocumentBuilder builder = newDocumentBuilder();
            Document extDoc = builder.parse(extensionsFile);
            Element rootElem = extDoc.getDocumentElement();
            // A file whose root has another name is parsed and then ignored. Non-element children
            // such as text and comments are skipped, and each matching element, even a repeated
            // one, just sets its flag to true.
            if (rootElem.getNodeName().equals(PLUGIN_EXTENSIONS_TAG)) {
                NodeList nodes = rootElem.getChildNodes();
                int length = nodes.getLength();
                for (int i = 0; i < length; i++) {
                    Node node = nodes.item(i);
                    if (Node.ELEMENT_NODE == node.getNodeType()) {
                        String nodeName = node.getNodeName();
                        if (nodeName.equals(REQUIRE_ENCRYPTION_TAG)) {
                            result.setRequiresPropertyFileEncryption(true);
                        } else if ( nodeName.equals(REQUIRE_AES256_TAG)){
                            result.setRequireAES256PropertyFileEncryption(true);
                        }
                    }
                }
            }
        }

        File infoFile = new File(pluginHomeDirectory, PLUGIN_INFO_XML_NAME);
        if (infoFile.isFile()) {
            DocumentBuilder builder = newDocumentBuilder();
            Document extDoc = builder.parse(infoFile);
            Element rootElem = extDoc.getDocumentElement();
            NodeList nodes = rootElem.getChildNodes();
            int length = nodes.getLength();
            for (int i = 0; i < length; i++) {
                Node node = nodes.item(i);
                if (Node.ELEMENT_NODE == node.getNodeType()) {
                    // Only the first release-version child counts because of the break. The root
                    // element's own name is not checked, and getTextContent also includes text
                    // from any nested elements.
                    if (node.getNodeName().equals(RELEASE_VERSION_TAG)) {
                        result.setRelease(node.getTextContent());
                        break;
                    }
                }
            }
        }
    }

    private DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException {
        // A new builder is created for each file from XMLParserFactoryHardener's factory, so the
        // two parses never share a DocumentBuilder.
        return new XMLParserFactoryHardener().newDocumentBuilderFactory().newDocumentBuilder();
    }

    /**
     * Delegates with requiredServerVersion set to null.
     */
    public AutomationPlugin(String id, String name, long version, String description, String tag) {
        this(id, name, version, description, tag, null);
    }

    /**
     * Unlike setDescription, this collapses each run of whitespace in description to one space and
     * trims it, so description must be non-null; the other values are stored as given.
     */
    public AutomationPlugin(String id, String name, long version, String description, String tag,
            String requiredServerVersion) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = Utils.removeDuplicateWhitespace(description).trim();
        this.tag = tag;
        this.requiredServerVersion = requiredServerVersion;
    }

    public Command getCommandByName(String name) {
        return commands.get(name);
    }

    public void addCommand(Command command) {
        commands.put(command.getName(), command);
    }

    /**
     * Returns the HashMap's live values view, which reflects later addCommand calls and has no
     * defined order.
     */
    public Collection<Command> getCommands() {
        return commands.values();
    }

    public String getDescription() {
        return description;
    }

    /**
     * commandName must name an added command: getCommandByName returns null for an unknown name,
     * and the next call then throws NullPointerException.
     */
    public String[] getExecuteCommand(String commandName) {
        Command command = getCommandByName(commandName);
        return command.getExecuteCommand();
    }

    /**
     * Same precondition as getExecuteCommand: an unknown commandName leads to
     * NullPointerException.
     */
    public String getPostProcessingScript(String commandName) {
        Command command = getCommandByName(commandName);
        return command.getPostProcessingScript();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the order of Command.getPluginProps, a copy in insertion order, and returns an empty
     * list when no property is required. An unknown commandName throws NullPointerException here
     * too.
     */
    public List<PluginCommandProperty> getRequiredProperties(String commandName) {
        List<PluginCommandProperty> result = new LinkedList<PluginCommandProperty>();
        Command command = getCommandByName(commandName);
        for (PluginCommandProperty prop : command.getPluginProps()) {
            if (prop.isRequired()) {
                result.add(prop);
            }
        }
        return result;
    }

    public String getTag() {
        return tag;
    }

    public long getVersion() {
        return version;
    }

    public String getRelease() {
        return release;
    }

    @Override
    public Extension getExtension() {
        return this.extension;
    }

    @Override
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public String getRequiredServerVersion() {
        return requiredServerVersion;
    }

    public boolean hasCommand(String actionName) {
        return commands.containsKey(actionName);
    }

    public boolean requiresPropertyFileEncryption() {
        return requirePropertyEncryption;
    }

    public void setRequiresPropertyFileEncryption(boolean require) {
        requirePropertyEncryption = require;
    }

    public boolean requiresAES256PropertyFileEncryption() {
        return requireAES256PropertyEncryption;
    }

    public void setRequireAES256PropertyFileEncryption(boolean require) {
        requireAES256PropertyEncryption = require;
    }

    /**
     * Each later step runs only while the earlier ones matched, so the first mismatch decides the
     * result and nothing after it is compared.
     */
    public boolean apiEquals(AutomationPlugin that) {
        boolean result = this.id.equals(that.id);
        // ids that differ only by ".air." versus ".anthill3." are treated as equal
        if (!result) {
            String oldThisId = this.id.replace(".air.", ".anthill3.");
            String oldThatId = that.id.replace(".air.", ".anthill3.");
            result = (oldThisId.equals(oldThatId));
        }

        // The comparison is delegated to this plugin's extension and runs only when that extension
        // is set.
        if (result && this.extension != null) {
            result = this.extension.apiEquals(that.extension);
        }

        if (result) {
            Set<String> thisCommandNames = this.commands.keySet();
            Set<String> thatCommandNames = that.commands.keySet();
            result = thatCommandNames.equals(thisCommandNames);
        }

        // The key sets are equal by this point, so thatCom is the other plugin's same-named
        // command; the check at the top of each pass stops the loop after the first differing
        // pair.
        for (Command thisCom : this.commands.values()) {
            if (!result) {
                break;
            }

            String name = thisCom.getName();
            Command thatCom = that.commands.get(name);
            result = thisCom.apiEquals(thatCom);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every instance field, including the commands map, extension, release
        // and both encryption flags, so two plugins with the same id can still be unequal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Built by reflection from the same fields, which keeps it consistent with equals;
        // mutating a plugin changes its hash, so it should not change while held in a hash-based
        // collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
