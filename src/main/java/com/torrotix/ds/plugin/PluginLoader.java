/*
 * Loads an uploaded plugin archive (a zip) into the server's plugin store and keeps the resource
 * roles it defines in step with it. loadPlugin drives the whole load. It hashes the staged file,
 * validates and parses the descriptor inside the zip, checks dependencies, plugin type and
 * required server version, and picks a LoadType by comparing the upload with stored versions. It
 * then copies the archive and its hash into the plugin directory and hands off to loadByType,
 * which creates, upgrades or refreshes the plugin record and audits it. Subclasses supply plugin
 * lookup, creation and command creation. importConfigurationFiles is a separate pass that imports
 * the JSON entities bundled under the imports folder and then deletes the staged file.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginDependency;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.AllowedParentRole;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroupSpecialType;
import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.Extension;
import com.torrotix.air.plugin_command.Utils;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;
import com.torrotix.air.plugin_command.validation.PluginCommandValidator;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.archives.ArchiveLimits;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Common plugin loading logic. It is first configured with a plugin file
 * and then loadPlugin() is called to initiate the loading process.
 *
 */
public abstract class PluginLoader<T extends Plugin> {

    /**
     * Outcome of comparing an upload with what is stored, as decided by getLoadType: NEW when no
     * version of the id exists, NO_CHANGE when the same id, version and hash are already in place,
     * API_CHANGE for a higher version, and IMPL_CHANGE when the same version arrives with a
     * different hash or with its files missing.
     */
    public static enum LoadType {
        NEW,
        NO_CHANGE,
        API_CHANGE,
        IMPL_CHANGE
    }

    private static final Logger log = Logger.getLogger(PluginLoader.class);

    /**
     * Namespace constant for the server side plugin XML schema; nothing in this class reads it.
     */
    public static final String PLUGIN_SERVER_NS = "http://schemas.example/PluginServerXMLSchema_v1";
    /**
     * Entry names below are looked up at the zip root with ZipFile.getEntry, so a descriptor
     * nested in a subfolder is not found.
     */
    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";
    public static final String PLUGIN_INFO_XML = "info.xml";
    public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";
    /**
     * Digest algorithm for getPluginHash; the hex result decides NO_CHANGE and is written beside
     * the installed archive.
     */
    public static final String DIGEST_ALG = "SHA-256";


    /**
     * Import prefixes are matched with startsWith against entry names, so each one needs its
     * trailing slash to avoid matching sibling names that merely share the prefix.
     */
    public static final String IMPORTS_ROOT = "imports/";
    public static final String IMPORTS_COMPONENTS = IMPORTS_ROOT + "components/";
    public static final String IMPORTS_COMPONENTTEMPLATES = IMPORTS_ROOT + "componenttemplates/";
    public static final String IMPORTS_APPLICATIONS = IMPORTS_ROOT + "applications/";
    public static final String IMPORTS_PROCESSES = IMPORTS_ROOT + "processes/";

    private final ApplicationFactory applicationFactory;
    private final ResourceFactory resourceFactory;
    private final ComponentFactory componentFactory;
    private final ProcessFactory processFactory;
    private final HALockManager haLockManager;
    /**
     * Builder, not a built limits object: every read builds a fresh ArchiveLimits, so each
     * descriptor read is counted on its own, while importConfigurationFiles builds one for its
     * whole pass over the import entries.
     */
    private final ArchiveLimits.Builder limits;
    /**
     * Does the recursive copy of the staged archive into the plugin directory; constructors can
     * inject it, and the main constructor rejects null.
     */
    private final FileCopier fileCopier; // never null

    /**
     * Fixed id of the HA counter that incrementPluginListVersion bumps whenever a load changes the
     * stored plugins.
     */
    public static final UUID PLUGIN_VERSION_LIST_COUNTER_ID
            = UUID.fromString("86c176a6-e2ed-4073-a21a-80814b43db30");

    /**
     * Path to the plugin file to load.
     */
    protected File pluginFile;

    /**
     * Creates a new PluginLoader
     */
    protected PluginLoader() {
        // Takes every collaborator from the global lookups and uses a default FileCopier.
        this(FactoryLookup.getApplicationFactory(),
                FactoryLookup.getResourceFactory(),
                FactoryLookup.getComponentFactory(),
                FactoryLookup.getProcessFactory(),
                UDHALockManagerLookup.get(),
                Utils.getPluginDocLimits(),
                new FileCopier());
    }

    /**
     * Same global collaborators as the no-argument constructor, but with a caller-supplied copier.
     */
    protected PluginLoader(FileCopier fileCopier) {
        this(FactoryLookup.getApplicationFactory(),
                FactoryLookup.getResourceFactory(),
                FactoryLookup.getComponentFactory(),
                FactoryLookup.getProcessFactory(),
                UDHALockManagerLookup.get(),
                Utils.getPluginDocLimits(),
                fileCopier);
    }

    /**
     * Main constructor, package-private so collaborators can be injected directly; every argument
     * is checked with requireNonNull, so a null fails construction with NullPointerException
     * instead of failing later in the middle of a load.
     */
    PluginLoader(ApplicationFactory applicationFactory,
            ResourceFactory resourceFactory,
            ComponentFactory componentFactory,
            ProcessFactory processFactory,
            HALockManager haLockManager,
            ArchiveLimits.Builder limits,
            FileCopier fileCopier) {
        this.applicationFactory = applicationFactory;
        Objects.requireNonNull(applicationFactory);

        this.resourceFactory = resourceFactory;
        Objects.requireNonNull(resourceFactory);

        this.componentFactory = componentFactory;
        Objects.requireNonNull(componentFactory);

        this.processFactory = processFactory;
        Objects.requireNonNull(processFactory);

        this.haLockManager = haLockManager;
        Objects.requireNonNull(haLockManager);

        this.limits = limits;
        Objects.requireNonNull(limits);

        this.fileCopier = fileCopier;
        Objects.requireNonNull(fileCopier);
    }

    /**
     * Subclasses must provide a way to fetch an existing Plugin by id and
     * version.
     *
     * @return Plugin object corresponding to the given id and version, or
     * else null if it doesn't exist.
     */
    protected abstract T getPlugin(String pluginId, Long pluginVersion);

    /**
     * Subclasses must provide a way to fetch the latest version of an
     * existing plugin.
     *
     * @param pluginId the PluginId whose latest version should be fetched
     *
     * @return Latest version of Plugin corresponding to the given PluginId,
     * or else null if no versions of this plugin exist.
     */
    protected abstract T getLatestPluginVersion(String pluginId);

    /**
     * Get the hash of the staged plugin file.
     *
     * @return The hash of the staged plugin file.
     */
    protected String getPluginHash()
            throws IOException {
        // The digest covers the whole staged file, not just the descriptor, so any change to any
        // entry gives a new hash and at least an IMPL_CHANGE for the same version.
        String result = null;

        try {
            result = getDigestFactory().getHexDigest(pluginFile, DIGEST_ALG);
        }
        catch (NoSuchAlgorithmException e) {
            // Converts the checked exception from a missing algorithm provider into the localized
            // runtime exception used everywhere else here.
            throw new TranslatableException("Algorithm %s not found", e, DIGEST_ALG);
        }

        return result;
    }

    /**
     * Method used to assert that the plugin is not being loaded directly
     * within the AutomationPlugin directory.
     *
     * @throws IOException
     */
    protected void assertValidFileLocation() throws IOException {
        // Compares only the direct parent directory. A staged file sitting in the plugin directory
        // itself is refused because the load copies the staged file into that directory and may
        // delete the staged file afterwards.
        if (Plugin.getPluginDir().equals(pluginFile.getParentFile())) {
            throw new TranslatableException("AutomationPlugin can not be loaded from directly within " +
                    "the AutomationPlugin directory");
        }
    }

    /**
     * Get the stream for the PLUGIN_DESCRIPTOR_FILE.  It must be
     * closed by the client.
     *
     * @param zip The zip file containing the plugin descriptor file.
     * @return The stream for the PLUGIN_DESCRIPTOR_FILE.
     * @throws IOException
     */
    protected InputStream getPluginStream(ZipFile zip)
            throws IOException {
        // The descriptor must sit at the zip root; its absence is reported as a localized error
        // instead of a null stream.
        ZipEntry entry = zip.getEntry(PLUGIN_DESCRIPTOR_FILE);
        if (entry == null) {
            throw new TranslatableException("The file %s was not found within the root directory of the zip file.",
                    PLUGIN_DESCRIPTOR_FILE);
        }
        // The returned stream is counted against a fresh set of archive limits. loadPlugin calls
        // this twice because a stream can be consumed only once: one read for validation, one for
        // parsing.
        return getDocInputStream(zip, entry);
    }

    /**
     * Get the document for the PLUGIN_INFO_XML.
     *
     * @param zip The zip file containing the plugin info file.
     * @return The Document object for the plugin info.
     * @throws IOException
     */
    protected Document getPluginInfoDocument(ZipFile zip)
            throws ParserConfigurationException, SAXException, IOException {
        // Unlike upgrade.xml, the info file is mandatory, so every load path that sets a release
        // version fails when the file is missing.
        ZipEntry entry = zip.getEntry(PLUGIN_INFO_XML);
        if (entry == null) {
            throw new TranslatableException("The file %s was not found within the root directory of the zip file.",
                    PLUGIN_INFO_XML);
        }
        // try-with-resources closes the size-limited stream once the DOM is built, so the returned
        // Document holds no open zip stream.
        try (InputStream stream = getDocInputStream(zip, entry)) {
            return getPluginDOMFactory().loadDocument(stream);
        }
    }

    /**
     * Get the release version information in the plugin info file, if it
     * exists
     *
     * @param pluginInfoDoc The document object containing the plugin info.
     * @return the release version
     */
    protected String getReleaseVersion(Document pluginInfoDoc) {
        // Returns null when there is no document, no root element, or whatever the DOM helper
        // yields for a missing child; a null release version is stored as is.
        String releaseVersion = null;

        if (pluginInfoDoc != null) {
            Element pluginElement = pluginInfoDoc.getDocumentElement();
            if (pluginElement != null) {
                releaseVersion = getPluginDOMFactory().getFirstChildText(pluginElement, PLUGIN_INFO_RELEASE_VERSION);
            }
        }

        return releaseVersion;
    }

    /**
     * Get all entries that start with "imports/*" and insert them into the server database
     *
     * @throws IOException
     */
    public void importConfigurationFiles() throws IOException {
        // The archive is always closed and the staged file always deleted in the finally block,
        // whether or not anything was imported or an import failed.
        ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
        try {
            // Looks for an explicit directory entry for the imports folder; only when it exists
            // are the entries scanned.
            if (pluginZip.getEntry(IMPORTS_ROOT) != null) {
                // One limits object is built for the whole scan, and startEntry is called for each
                // JSON entry before its stream is counted.
                ArchiveLimits limits = this.limits.build();
                log.debug("Found imports folder");
                Enumeration<? extends ZipEntry> entries = pluginZip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Skips directory entries and anything outside the imports folder. Entries
                    // come in the order the zip lists them, so bundled entities are imported in
                    // that order.
                    if (!entry.isDirectory() && entry.getName().startsWith(IMPORTS_ROOT)) {
                        try {
                            // Only .json files are read; any other file under the imports folder
                            // is logged and skipped.
                            if (entry.getName().endsWith(".json")) {
                                limits.startEntry(entry);
                                String jsonString = IO.readText(
                                        limits.countStream(pluginZip.getInputStream(entry))
                                );
                                JSONObject json = new JSONObject(jsonString);
                                // Every import JSON must carry a name, because the name decides
                                // upgrade or create. A JSON without it throws inside the try and
                                // is reported for that entry.
                                String name = json.getString("name");

                                if (log.isTraceEnabled()) {
                                    log.trace("Resulting JSON:\n" + jsonString);
                                }
                                // The first matching subfolder wins. Each branch looks the entity
                                // up by name and passes isUpgrade=true when it already exists, so
                                // re-importing the same plugin updates entities instead of
                                // creating duplicates.
                                if (entry.getName().startsWith(IMPORTS_APPLICATIONS)) {
                                    Application application = applicationFactory.getApplicationForName(name);
                                    Boolean isUpgrade = (application != null);
                                    // Nested components, templates, processes and resource
                                    // templates are all upgraded if they exist, matching the
                                    // top-level upgrade decision.
                                    ApplicationResource.getInstance().importApplicationFromJSON(
                                            json,
                                            isUpgrade,
                                            false,
                                            ApplicationResource.ComponentUpgradeType.UPGRADE_IF_EXISTS,
                                            ApplicationResource.ApplicationTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                            ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS,
                                            ResourceTemplateResource.ResourceTemplateUpgradeType.UPGRADE_IF_EXISTS);
                                }
                                else if (entry.getName().startsWith(IMPORTS_COMPONENTS)) {
                                    Component component = componentFactory.getComponentForName(name);
                                    Boolean isUpgrade = (component != null);
                                    ComponentResource.getInstance().importComponentFromJSON(
                                            json,
                                            isUpgrade,
                                            ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                                }
                                else if (entry.getName().startsWith(IMPORTS_COMPONENTTEMPLATES)) {
                                    // Component templates come from a factory fetched through
                                    // FactoryLookup on each use rather than from an injected
                                    // field.
                                    ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForName(name);
                                    Boolean isUpgrade = (componentTemplate != null);
                                    ComponentTemplateResource.getInstance().importTemplateFromJSON(
                                            json,
                                            isUpgrade,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                                }
                                else if (entry.getName().startsWith(IMPORTS_PROCESSES)) {
                                    SecuredPersistentProcess process = processFactory.getProcess(name);
                                    Boolean isUpgrade = (process != null);
                                    ProcessResource.getInstance().importProcessFromJSON(json, isUpgrade);
                                }
                                else {
                                    // Files in unrecognized subfolders are logged and skipped
                                    // rather than failing the import.
                                    log.debug("Directory not recognized, did not import: " + entry.getName());
                                }
                            }
                            else {
                                log.debug("File in imports ignored: " + entry.getName());
                            }
                        }
                        catch (Exception e) {
                            // Any failure is rethrown with the entry name and stops the loop, so
                            // entries that come later are not imported while earlier ones stay
                            // imported; the finally block still deletes the staged file.
                            throw new TranslatableException(
                                    "An error occurred while importing entity from \"%s\".",
                                    e,
                                    entry.getName());
                        }
                    }
                }
            }
        }
        finally {
            IO.close(pluginZip);
            deletePluginFile();
        }
    }

    /**
     * Parses a plugin XML input stream into an AutomationPlugin object.
     *
     * @param xmlStream the plugin input stream
     * @return The raw plugin.
     */
    protected AutomationPlugin readPlugin(InputStream xmlStream)
            throws IOException, ParserConfigurationException, SAXException {
        // Takes a parser from the factory for each call, so parsing holds no state between calls.
        UDServerPluginXmlParser parser = getPluginXmlFactory().getParser();
        return parser.parse(xmlStream);
    }

    /**
     * @return PluginCommandValidator to use in validating the plugin
     */
    public PluginCommandValidator getPluginCommandValidator() {
        // A new validator is created for every call; subclasses may override this to change
        // command validation.
        return new PluginCommandValidator();
    }

    /**
     * @return PluginUpgradeValidator to use in validating the plugin upgrade
     */
    public PluginUpgradeValidator getPluginUpgradeValidator() {
        // Called from getUpgradeDocument; overriding it changes how upgrade.xml is validated and
        // transformed.
        return new PluginUpgradeValidator();
    }

    /**
     * Fills in the plugin metadata.
     *
     * @param plugin the plugin metadata to set
     * @param rawPlugin the data to use in populating the plugin
     * @param hash this Plugin's hash
     */
    protected void setPluginMetadata(T plugin, AutomationPlugin rawPlugin, String hash) {
        // Copies only identity fields and the hash; version and release version are set elsewhere,
        // by createPlugin and setReleaseVersion.
        plugin.setPluginId(rawPlugin.getId());
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setPluginHash(hash);
    }

    /**
     *  Return the upgrade.xml document as a Document object if it exists.
     *  Returns null if upgrade.xml does not exist.
     *  Validates the upgrade.xml against schema and transforms it to the
     *  current XML namespace.  Will throw a SchemaValidationException if
     *  the XML does not validate.
     */
    public Document getUpgradeDocument(ZipFile zip)
            throws XPathExpressionException, DOMException, IOException,
                   SchemaValidationException {
        // Stays null when the archive has no upgrade.xml, which callers read as having no
        // migration data.
        Document result = null;
        ZipEntry entry = zip.getEntry(PLUGIN_UPGRADE_FILE);
        if (entry != null) {
            PluginUpgradeValidator validator = getPluginUpgradeValidator();

            try (InputStream stream = getDocInputStream(zip, entry)) {
                // The validator checks the schema and converts the document to the current
                // namespace in one step; a schema failure surfaces as SchemaValidationException.
                result = validator.validateAndTransform(stream);
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug("The file " + PLUGIN_UPGRADE_FILE + " was not found within the root directory of the zip file");
        }

        return result;
    }

    /**
     * Turns a validated upgrade document into a PluginUpgrade. The document must not be null,
     * since its root element is read straight away.
     */
    public PluginUpgrade readUpgradeData(Document document) {
        PluginUpgrade result = null;

        MarshallingContext context = new MarshallingContext();
        Element rootElement = document.getDocumentElement();
        // The marshall engine leaves its result in the context, which is why the object is read
        // back with context.get() and cast.
        PluginUpgradeMarshallEngine.getInstance()
            .unmarshall(rootElement, context);
        result = (PluginUpgrade) context.get();

        return result;
    }

    /**
     * Plugin upgrade must not rename existing step names, throws an exception if this occurs
     */
    protected void verifyValidUpgrade(AutomationPlugin rawPlugin, Plugin latestPlugin, PluginUpgrade upgradeData) {
        // Collects the step names the new plugin defines, so a rename whose old name still exists
        // in the new descriptor can be caught.
        Collection<Command> commands = rawPlugin.getCommands();
        Set<String> commandNames = new HashSet<>();
        for (Command command : commands) {
            commandNames.add(command.getName());
        }

        long oldVersion = latestPlugin.getPluginVersion();
        long newVersion = rawPlugin.getVersion();
        // Only migrations between the stored latest version and the uploaded version are checked.
        // For example, stored 3 and uploaded 5 covers the steps for 4 and 5.
        List<PluginVersionMigration> migrations
            = upgradeData.getMigrationsForVersions(oldVersion, newVersion);

        for (PluginVersionMigration migration : migrations) {
            for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                String oldName = commandUpgrade.getOldName();
                String newName = commandUpgrade.getName();
                // A rename is refused only when the old name is set, differs from the new name and
                // is still a step of the new plugin. Example: new steps {Deploy, Run} and an
                // upgrade renaming Run to Execute throws, because Run would be both renamed and
                // still present.
                if (oldName != null && !newName.equals(oldName) && commandNames.contains(oldName)) {
                    throw new TranslatableException("Plugin upgrade is attempting an invalid step name change" +
                            " on step name %s. Please correct your plugin.xml or upgrade.xml and try again.",
                            oldName);
                }
            }
        }
    }

    /**
     * Reverse convert a string to the more strongly typed value
     * used internally by the product.
     */
    protected PropDef.PropDefType convertPropType(String typeString) {
        // Matching ignores case; an unrecognized type string gives null, which is passed on to
        // createPropDef unchanged.
        PropDef.PropDefType result = null;
        if (typeString.equalsIgnoreCase("textBox")) {
            result = PropDef.PropDefType.TEXT;
        }
        else if (typeString.equalsIgnoreCase("textAreaBox")) {
            result = PropDef.PropDefType.TEXTAREA;
        }
        else if (typeString.equalsIgnoreCase("selectBox")) {
            result = PropDef.PropDefType.SELECT;
        }
        else if (typeString.equalsIgnoreCase("checkBox")) {
            result = PropDef.PropDefType.CHECKBOX;
        }
        else if (typeString.equalsIgnoreCase("secureBox")) {
            result = PropDef.PropDefType.SECURE;
        }

        return result;
    }

    /** Subclasses must return an instance of PluginFactory<T> */
    protected abstract PluginFactory<T> getPluginFactory();

    /**
     * Subclasses must create a new instance of T with low level plugin metadata, such
     * as pluginId, name, description, version and hash. Subclasses should not call
     * createPlugin() directly; subclasses should only call createNewPlugin(), which calls
     * createPlugin() and performs more thorough plugin setup.
     *
     * @return Subclass instance of T
     */
    protected abstract T createPlugin(AutomationPlugin rawPlugin);

    /**
     * Subclasses must create a command on the plugin and set all relevant
     * plugin command data from the raw command.
     */
    protected abstract void createNewCommand(T plugin, Command rawCommand);

    /**
     * Subclasses must verify that the plugin is working with the proper
     * type of plugin being loaded.
     */
    protected abstract void checkPluginType(AutomationPlugin rawPlugin);

    /**
     * Determine how this plugin load should be handled: NEW, NO_CHANGE, API_CHANGE, or IMPL_CHANGE.
     * This abstracts the generic plugin concepts from the details of looking up plugins in the database.
     * This method assumes that the job type being loaded is of the correct type.
     *
     * @param rawPlugin The plugin to be loaded into the database
     * @param hash The hex string representation of the plugin's digest
     * @return One of the enum values LoadType.NEW, LoadType.NO_CHANGE, LoadType.API_CHANGE, or LoadType.IMPL_CHANGE.
     */
    private LoadType getLoadType(AutomationPlugin rawPlugin, String hash)
            throws IOException, SAXException, ParserConfigurationException {
        // pluginVersion is boxed here; it is compared with stored versions through auto-unboxing
        // below.
        String pluginId = rawPlugin.getId();
        Long pluginVersion = rawPlugin.getVersion();

        // An exact id and version match decides between the first-upload or upgrade branch and the
        // same-version branches.
        Plugin existingVersionMatch = getPlugin(pluginId, pluginVersion);

        LoadType result;
        if (existingVersionMatch == null) {
            // No exact match: the latest stored version decides. Nothing stored means NEW; a lower
            // stored version means API_CHANGE.
            Plugin oldVersion = getLatestPluginVersion(pluginId);
            if (oldVersion == null) {
                result = LoadType.NEW;
            }
            else {
                Long loadedVersion = oldVersion.getPluginVersion();
                // Plugins are never downgraded on upload.
                if (loadedVersion >= pluginVersion) {
                    throw new PluginDowngradeException(pluginId, pluginVersion, loadedVersion);
                }
                result = LoadType.API_CHANGE;
            }
        }
        // The plugin entry may exist before its files have been copied into
        // place, so a matching hash alone does not mean nothing has changed.
        else if (!existingVersionMatch.getPluginHash().equals(hash) || !existingVersionMatch.pluginFilesExist()) {
            String pluginFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
            // Rebuilds the path the installed archive for this id and version would have, in order
            // to compare its descriptor with the upload.
            File pluginFile = new File(Plugin.getPluginDir(), pluginFileName);
            
            // fall back to the legacy plugin file name:
            if (!pluginFile.exists() && pluginId.contains(".air.")) {
                // Installed archives for ids containing .air. may still use the older .anthill3.
                // file name, so that name is tried when the current one is absent.
                String oldPluginFileName = pluginFileName.replace(".air.", ".anthill3.");
                pluginFile = new File(com.torrotix.ds.plugin.automation.AutomationPlugin.getPluginDir(),
                        oldPluginFileName);
            }

            if (!pluginFile.exists()) {
                // With no installed archive to compare against, the API check is skipped and the
                // upload is taken as a plain implementation change.
                result = LoadType.IMPL_CHANGE;
            }
            else {
                // This zip is opened only to read the installed descriptor, and is closed once
                // the descriptor has been read.
                AutomationPlugin oldRawPlugin;
                try (ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
                        InputStream xmlStream = getPluginStream(pluginZip)) {
                    oldRawPlugin = readPlugin(xmlStream);
                }

                // The same version may only change its implementation. A descriptor whose API
                // differs from the installed one must come with a version bump, so it is refused.
                if (!oldRawPlugin.apiEquals(rawPlugin)) {
                    throw new TranslatableException("An API change was detected without a corresponding version change while loading a plugin.");
                }
                result = LoadType.IMPL_CHANGE;
            }
        }
        else {
            // Same version, same hash and files present: the upload is a no-op.
            result = LoadType.NO_CHANGE;
        }

        return result;
    }

    private T upgradePlugin(ZipFile pluginZip, AutomationPlugin rawPlugin, String hash)
            throws XPathExpressionException, IOException, SchemaValidationException {
        String pluginId = rawPlugin.getId();
        // Starts from an empty upgrade so that plugins without upgrade.xml go through the same
        // verify and migrate path with no migrations.
        PluginUpgrade upgradeData = new PluginUpgrade();
        Document upgradeDocument = getUpgradeDocument(pluginZip);
        if (upgradeDocument != null) {
            upgradeData = readUpgradeData(upgradeDocument);
        }
        // The latest version is read before the new plugin is created. At this point it is still
        // the older version, which the migrations run from.
        Plugin latestPlugin = getLatestPluginVersion(pluginId);
        // Checked before anything is created, so an invalid step rename stops the load before new
        // records or migrations exist.
        verifyValidUpgrade(rawPlugin, latestPlugin, upgradeData);
        T newPlugin = createNewPlugin(rawPlugin, hash);
        // Runs after the new plugin and its commands exist, so migrations can move data from the
        // old commands to the new ones.
        runPluginUpgrade(latestPlugin, newPlugin, upgradeData);

        return newPlugin;
    }

    /**
     * Does nothing here; subclasses override it to migrate data from the previous version to the
     * new one.
     */
    public void runPluginUpgrade(Plugin existingPlugin, Plugin newPlugin, PluginUpgrade upgradeData) {
    }

    private T createNewPlugin(AutomationPlugin rawPlugin, String hash) {
        // createPlugin only builds the bare object; this method adds the metadata, resource roles
        // and commands, which is why subclasses are told to use this path.
        T result = createPlugin(rawPlugin);
        setPluginMetadata(result, rawPlugin, hash);

        // Roles are set up before commands are created, so the resource roles exist by the time
        // the commands are built.
        addOrUpdateResourceRoles(result, rawPlugin);

        for (Command rawCommand : rawPlugin.getCommands()) {
            createNewCommand(result, rawCommand);
        }

        return result;
    }

    private ResourceRole addOrUpdateResourceRole(UDPluginPropertyGroup resRoleGroup) {
        // Roles are found and created by name, so two plugins that declare the same role name
        // share one role and the later load overwrites its settings.
        String roleName = resRoleGroup.getName();
        if (log.isTraceEnabled()) {
            log.trace("Creating role: " + roleName);
        }
        ResourceRole role = resourceFactory.getResourceRoleForName(roleName);

        if (role == null) {
            role = resourceFactory.createResourceRole(roleName);
        }

        if (log.isTraceEnabled()) {
            log.trace("Role object: " + role);
        }

        UDPluginPropertyGroupSpecialType pluginSpecialType = resRoleGroup.getSpecialType();
        ResourceRole.ResourceRoleSpecialType specialType = null;
        if (pluginSpecialType != null) {
            // Maps the plugin's special type onto the role's enum by name, so the two enums must
            // share constant names or valueOf throws. With no special type in the plugin, any
            // earlier special type is cleared.
            specialType = ResourceRole.ResourceRoleSpecialType.valueOf(pluginSpecialType.toString());
        }
        role.setSpecialType(specialType);

        role.setDefaultNameProperty(resRoleGroup.getDefaultNameProperty());
        // Make sure role is not ghosted
        role.setGhostedDate(0L);
        if (log.isTraceEnabled()) {
            log.trace("Set role default name property: " + resRoleGroup.getDefaultNameProperty());
        }

        PropSheetDef propSheet = role.getPropSheetDef();
        // Starts as the sheet's current definitions. Each definition the plugin still declares is
        // removed from this list inside the loop, and whatever is left afterwards is removed from
        // the sheet.
        List<PropDef> propDefsToDelete = propSheet.getPropDefList();

        // Copy property definitions
        for (PropertyGroupProperty prop : resRoleGroup.getProperties()) {
            PropDef property = propSheet.getPropDef(prop.getName());
            // The type is used only when a definition is first created; an existing property keeps
            // its type even if the plugin now declares another one.
            if (property == null) {
                PropDef.PropDefType propType = convertPropType(prop.getPropertyUI().getType().toString());
                property = propSheet.createPropDef(propType, prop.getName());
            }
            // Allowed values are cleared first, so values the plugin no longer lists do not
            // survive a reload.
            property.removeAllAllowedValues();

            // Handle allowed values if any, primarily for SELECT types
            if (prop.getAllowedValues() != null) {
                for (SelectValue value : prop.getAllowedValues()) {
                    property.addAllowedValue(value.getValue(), value.getLabel());
                }
            }

            property.setDescription(prop.getPropertyUI().getDescription());
            property.setDefaultValue(prop.getPropertyUI().getDefaultValue());
            property.setLabel(prop.getPropertyUI().getLabel());
            property.setHidden(prop.getPropertyUI().isHidden());
            property.setRequired(prop.isRequired());
            // Marks this definition as kept. A property the plugin no longer declares stays in the
            // list and is deleted below.
            propDefsToDelete.remove(property);
        }

        for (PropDef propDef : propDefsToDelete) {
            propSheet.removePropDef(propDef);
        }

        return role;
    }

    /**
     * Creates or updates the resource roles defined by the plugin and assigns
     * their allowed parent roles, then flushes the session.
     */
    protected void addOrUpdateResourceRoles(Plugin plugin, AutomationPlugin rawPlugin) {
        // Maps every role this plugin declares by name. It lets the second pass resolve parent
        // roles from this same plugin whatever order the groups are declared in.
        Map<String, ResourceRole> roleNameToRole = new HashMap<>();

        PluginExtension ext = (PluginExtension) rawPlugin.getExtension();
        TxManager txman = UDTxManagerLookup.get();

        Session sess = txman.getSession();
        // The previous flush mode is saved so the finally block can restore it for the rest of the
        // transaction even if role setup fails.
        FlushMode mode = sess.getHibernateFlushMode();
        try {
            // With COMMIT mode Hibernate does not auto-flush before queries, so the role lookups
            // made during these passes do not push half-updated roles to the database.
            sess.setHibernateFlushMode(FlushMode.COMMIT);

            // Create or update each role
            for (PluginPropertyGroup group : ext.getPropertyGroups()) {
                UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
                if (group.getType().equals(PropertyGroupType.ResourceRole)) {
                    ResourceRole role = addOrUpdateResourceRole(udGroup);
                    roleNameToRole.put(role.getName(), role);
                }
            }

            // Only the automation plugin type keeps a list of its roles; other plugin types just
            // get the roles created.
            if (plugin instanceof com.torrotix.ds.plugin.automation.AutomationPlugin) {
                List<ResourceRole> resourceRoles = new ArrayList<>(roleNameToRole.values());
                ((com.torrotix.ds.plugin.automation.AutomationPlugin) plugin).setResourceRoles(resourceRoles);
            }

            // Assign allowed parents
            for (PluginPropertyGroup group : ext.getPropertyGroups()) {
                UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
                if (group.getType().equals(PropertyGroupType.ResourceRole)) {
                    List<AllowedParentRoleMapping> allowedParentResourceRoles =
                        new ArrayList<>();
                    ResourceRole role = roleNameToRole.get(udGroup.getName());

                    // Delete old allowed parents
                    role.clearAllowedParentRoles();

                    Collection<AllowedParentRole> aprs = udGroup.getAllowedParentRoles();
                    for (AllowedParentRole apr : aprs) {
                        String allowedParentRoleName = apr.getName();
                        Set<String> folders = apr.getParentFolders();
                        Set<String> allowedNames = apr.getAllowedNames();
                        // Roles from this plugin come first; otherwise an existing role is looked
                        // up by name, and a parent found in neither place stops the load with an
                        // error.
                        ResourceRole parentRole = roleNameToRole.get(allowedParentRoleName);
                        if (parentRole == null) {
                            parentRole = resourceFactory.getResourceRoleForName(allowedParentRoleName, true);
                        }
                        if (parentRole == null) {
                            throw new TranslatableException("This plugin includes a reference to a nonexistent " +
                                    "resource role: %s", allowedParentRoleName);
                        }

                        // Builds the cross product of parent folders and allowed names, using null
                        // for a missing side. Example: folders {a, b} with names {x} gives (a,x)
                        // and (b,x); neither set gives one (null, null) mapping that allows the
                        // parent in general.
                        if (folders != null && !folders.isEmpty()) {
                            for (String folder : folders) {
                                if (allowedNames != null && !allowedNames.isEmpty()) {
                                    for (String name : allowedNames) {
                                        allowedParentResourceRoles.add(new AllowedParentRoleMapping(role, parentRole, folder, name));
                                    }
                                }
                                else {
                                    allowedParentResourceRoles.add(new AllowedParentRoleMapping(role, parentRole, folder, null));
                                }
                            }
                        }
                        else {
                            if (allowedNames != null && !allowedNames.isEmpty()) {
                                for (String name : allowedNames) {
                                    allowedParentResourceRoles.add(new AllowedParentRoleMapping(role, parentRole, null, name));
                                }
                            }
                            else {
                                allowedParentResourceRoles.add(new AllowedParentRoleMapping(role, parentRole, null, null));
                            }
                        }
                    }

                    role.setAllowedParentResourceRoles(allowedParentResourceRoles);
                    // Default child folders are replaced with the plugin's current list on every
                    // load.
                    role.setDefaultChildFolders(udGroup.getDefaultChildFolders());
                    if (log.isTraceEnabled()) {
                        log.trace("Role " + role.getName() + " has allowed parents: " + allowedParentResourceRoles);
                    }
                }
            }

            // One explicit flush writes all role changes together while COMMIT mode is still in
            // effect.
            sess.flush();
        }
        finally {
            sess.setHibernateFlushMode(mode);
        }
    }

    /**
     * Validates and parses the staged plugin, checks its dependencies and
     * required server version, copies it to its final location and loads it
     * according to its load type.
     *
     */
    public T loadPlugin() throws Exception {
        LoadType loadType = null;

        // The hash is taken before the zip is opened; it covers the staged file byte for byte.
        String hash = getPluginHash();
        ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
        T result;

        try {
            // Runs inside the try so the archive opened above is closed even when the location is
            // refused.
            assertValidFileLocation();

            PluginCommandValidator validator = getPluginCommandValidator();
            // The first stream is used only for validation and is consumed; the descriptor is
            // parsed again from a second stream below.
            try (InputStream xmlStreamForAgent = getPluginStream(pluginZip)) {
                validator.validateAndTransform(xmlStreamForAgent);
            }

            AutomationPlugin rawPlugin;
            try (InputStream xmlStreamForServer = getPluginStream(pluginZip)) {
                rawPlugin = readPlugin(xmlStreamForServer);
            }
            try {
                // Reads upgrade.xml up front only to check that it can be read, and discards the
                // result; any failure is reported with the plugin name.
                loadUpgradeData(pluginFile);
            }
            catch (Exception e) {
                throw new TranslatableException("Failed to load upgrade.xml for %s", e, rawPlugin.getName());
            }
            Extension ext = rawPlugin.getExtension();
            // Dependency checking applies only when the extension is the server plugin type; other
            // extension types skip it.
            if (ext instanceof PluginExtension) {
                    PluginExtension plugExt = (PluginExtension) ext;
                    Set<PluginDependency> deps = plugExt.getPluginDependencies();
                    Set<PluginDependency> missingDeps = new HashSet<>();
                    for (PluginDependency dep : deps) {
                        String id = dep.getPluginId();
                        Integer minVers = dep.getMinVersion();
                        // A dependency is missing when no version of it is installed, or when its
                        // latest version is below the minimum. Example: minimum 5 with installed 4
                        // is missing; with no minimum, any installed version passes.
                        T curPlug = getPluginFactory().getLatestPluginVersion(id);
                        if (curPlug == null) {
                            missingDeps.add(dep);
                        }
                        else if (minVers != null) {
                            if (curPlug.getPluginVersion() < minVers) {
                                missingDeps.add(dep);
                            }
                        }
                    }
                    if (!missingDeps.isEmpty()) {
                        // Builds one message listing every missing dependency, comma separated, so
                        // the user sees them all at once instead of one per attempt.
                        StringBuilder exception = new StringBuilder();
                        boolean first = true;
                        for (PluginDependency dep : missingDeps) {
                            if (first) {
                                first = false;
                                exception.append(TranslateUtil.i18n("Missing plugin dependencies: "));
                            }
                            else {
                                exception.append(", ");
                            }
                            if (dep.getMinVersion() != null) {
                                exception.append(TranslateUtil.i18n("%1 minimum version %2", dep.getPluginId(),
                                        dep.getMinVersion()));
                            }
                            else {
                                exception.append(TranslateUtil.i18n("%1", dep.getPluginId()));
                            }
                        }
                        // Thrown before the load type is decided or anything is copied, so an
                        // unmet dependency leaves the stored plugins untouched.
                        throw new RuntimeException(exception.toString());
                    }
            }

            checkPluginType(rawPlugin);

            // The load type is fixed before the version check, so a downgrade or a same-version
            // API change is refused before the server version is looked at.
            loadType = getLoadType(rawPlugin, hash);

            enforceRequiredServerVersion(rawPlugin);

            String pluginId = rawPlugin.getId();
            long pluginVersion = rawPlugin.getVersion();
            // The exact-version record is fetched here for NO_CHANGE and IMPL_CHANGE; for NEW and
            // API_CHANGE it is null and loadByType does not use it.
            T existingPlugin = getPlugin(pluginId, pluginVersion);

            // If we're not a no-op, move the file to its final location
            if (!loadType.equals(LoadType.NO_CHANGE)) {
                String targetFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
                File targetFile = new File(Plugin.getPluginDir(), targetFileName);
                try {
                    fileCopier.copyFile(pluginFile, targetFile);

                    String loadedHashName = Plugin.getPluginHashName(pluginId, pluginVersion);
                    File finalStepTypeHash = new File(Plugin.getPluginDir(), loadedHashName);
                    // The hash file lets the installed archive be matched with its digest later.
                    getFileFactory().writeTextFile(finalStepTypeHash, hash);
                }
                catch (IOException e) {
                    // A failed copy or hash write becomes a localized error naming both paths;
                    // loadByType is then never reached.
                    throw new TranslatableException("Failed to copy staged plugin file (%s) to its final " +
                            "location (%s)", e, pluginFile, targetFile);
                }
            }

            result = loadByType(loadType, existingPlugin, rawPlugin, pluginZip, hash, pluginId);
        }
        finally {
            // The zip is closed before the staged file may be deleted below; on failure the
            // exception propagates and the staged file is left in place.
            IO.close(pluginZip);
        }

        // Only a no-op load deletes the staged file here. After other load types it stays in
        // place, and importConfigurationFiles deletes it when it runs.
        if (LoadType.NO_CHANGE.equals(loadType)) {
            deletePluginFile();
        }

        return result;
    }

    /**
     * Plain recursive byte copy. It can be replaced through the constructors, and nothing in this
     * class depends on state kept between calls.
     */
    public static class FileCopier {

        public void copyFile(File source, File dest) throws IOException {
            // A directory is copied by ensuring the target directory exists and recursing into
            // each child; listFiles returning null is treated as having no children.
            if (source.isDirectory()) {
                FileUtils.assertDirectory(dest);
                File[] files = source.listFiles();
                if (files != null) {
                    for (File child : files) {
                        copyFile(child, new File(dest, child.getName()));
                    }
                }
            }
            else {
                File targetDir = dest.getParentFile();
                // The parent directory of the target is created if needed; an existing target file
                // is overwritten.
                FileUtils.assertDirectory(targetDir);
                try (FileInputStream in = new FileInputStream(source);
                        FileOutputStream out = new FileOutputStream(dest)) {
                    int bytesRead = 0;
                    byte[] bytes = new byte[1024];
                    // read returns -1 at the end of the stream, so the loop stops there; both
                    // streams are closed by try-with-resources even on failure.
                    while ((bytesRead = in.read(bytes)) > 0) {
                        out.write(bytes, 0, bytesRead);
                    }
                }
            }
        }

    }

    /**
     * Read only access to upgrade.xml for a given plugin file for determining what the most current commands or self healing steps 
     * would be.
     * 
     * Uses a scoped zip file for the upgrade file.
     * 
     */
    public PluginUpgrade loadUpgradeData(File pluginFile) throws IOException, XPathExpressionException, DOMException, SchemaValidationException {
        // Opens and closes its own zip, so it can be called at any time without touching a zip the
        // caller has open.
        try (ZipFile pluginZip = getFileFactory().createZipFile(pluginFile)) {

            Document upgradeDocument = getUpgradeDocument(pluginZip);

            // getUpgradeDocument gives null when there is no upgrade.xml, and an empty upgrade is
            // returned in that case.
            if (upgradeDocument == null) {
                return new PluginUpgrade();
            }
            return readUpgradeData(upgradeDocument);
        }
    }
    
    /**
     * Handle loading the plugin depending on the given load type.
     */
    protected T loadByType(LoadType loadType, T existingPlugin, AutomationPlugin rawPlugin, ZipFile pluginZip, String hash, String pluginId) throws Exception {
        T result;

        // NEW, API_CHANGE and IMPL_CHANGE all bump the plugin list counter and write an audit
        // entry; NO_CHANGE does neither and returns the existing record.
        switch(loadType) {
            case NO_CHANGE:
                log.debug("Newly loaded plugin " + pluginId + " was identical to the existing plugin. No action needed.");
                result = existingPlugin;
                break;
            case NEW:
                log.debug("Loading new plugin " + pluginId);
                // The counter is bumped before the plugin is built, while the HA lock manager
                // guards the increment.
                incrementPluginListVersion();
                result = createNewPlugin(rawPlugin, hash);
                // Release version comes from info.xml, so a NEW load fails when that file is
                // missing.
                setReleaseVersion(result, pluginZip);
                auditPluginSuccess(result, "Create Plugin", "CREATE");
                break;
            case API_CHANGE:
                log.debug("Performing upgrade and automated migration of plugin " + pluginId);
                incrementPluginListVersion();
                // Builds a new record for the higher version and runs migrations from the latest
                // stored version.
                result = upgradePlugin(pluginZip, rawPlugin, hash);
                setReleaseVersion(result, pluginZip);
                auditPluginSuccess(result, "Update Plugin", "WRITE");
                break;
            case IMPL_CHANGE:
                log.debug("Updating plugin contents and metadata for an " +
                        "implementation change to " + pluginId + ".");
                incrementPluginListVersion();
                // Reuses the stored record for this version and refreshes only its metadata and
                // release version; its commands are not rebuilt, which fits because getLoadType
                // has already confirmed the API is unchanged.
                result = existingPlugin;
                setPluginMetadata(result, rawPlugin, hash);
                setReleaseVersion(result, pluginZip);
                auditPluginSuccess(result, "Update Plugin", "WRITE");
                break;
            default:
                // Reached only if a new LoadType is added without a case here.
                throw new RuntimeException("Invalid load type: " + loadType);
        }
        return result;
    }

    protected void deletePluginFile() {
        // A failed delete is logged only when the file still exists, so a file that is already
        // gone is not reported.
        if (!FileUtils.deleteFile(pluginFile) && pluginFile.exists()) {
            log.error("Failed to delete staged plugin file " + pluginFile);
        }
    }

    /**
     * Convenience method to increment the plugin list version counter
     * under the HA lock.
     */
    protected void incrementPluginListVersion() {
        // Every change to the set of plugins goes through this HA-locked counter, so any server
        // comparing counter values can see that the plugin list changed.
        haLockManager.lockAndIncrementCounter(PLUGIN_VERSION_LIST_COUNTER_ID);
    }

    protected void enforceRequiredServerVersion(AutomationPlugin rawPlugin) {
        // A null or empty requirement means no check at all.
        String reqVersion = rawPlugin.getRequiredServerVersion();
        if (!StringUtil.isEmpty(reqVersion)) {
            String version = InstalledVersion.getInstance().getVersion();

            // A server reporting dev skips enforcement and only logs a warning.
            if (!"dev".equals(version)) {
                String [] reqVersionArr = reqVersion.split("\\.");
                String [] versionArr = version.split("\\.");

                // Compares numeric parts from left to right over the shorter length. The first
                // higher server part allows the load and the first lower one refuses it; equal
                // parts go on to the next. Example: server 7.1.2 and required 7.2 fails at the
                // second part with 1 < 2; server 7.3 and required 7.2.5 passes at 3 > 2.
                for (int i = 0 ; i < Math.min(versionArr.length, reqVersionArr.length) ; i++) {
                    Integer currentServerVersion, requiredServerVersion;

                    try {
                        currentServerVersion = Integer.valueOf(versionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        // An unparseable server version stops checking and allows the load, with a
                        // warning.
                        log.warn("Loading Plugin " + rawPlugin.getName() +
                                " - Unable to parse current server version, so unable to enforce plugin's required server version", e);
                        break;
                    }

                    try {
                        requiredServerVersion = Integer.valueOf(reqVersionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        // An unparseable required version is the plugin's fault, so it stops the
                        // load.
                        throw new TranslatableException("Loading Plugin %s - Unable to parse the required server version: %s", e, rawPlugin.getName(), reqVersion);
                    }
                    catch (IndexOutOfBoundsException e) {
                        break;
                    }

                    // When every compared part is equal, the loop ends and the load is allowed;
                    // extra parts on either side are never compared, so 7.2 against a requirement
                    // of 7.2.1 passes.
                    if (currentServerVersion > requiredServerVersion) {
                        break; // Allow the plugin to load
                    }
                    else if (currentServerVersion < requiredServerVersion) {
                        throw new TranslatableException("Failed to load plugin \"%s\". It requires %s server version %s (current version: %s).",
                                rawPlugin.getName(), SystemConfiguration.getInstance().getProductDisplayName(), reqVersion, version);
                    }
                }
            }
            else {
                log.warn("Loading Plugin " + rawPlugin.getName() + " - Plugin requires server version "
                        + reqVersion + "; however, since server is \"dev\", ignoring version enforcement.");
            }
        }
    }

    /**
     * Fetch the AuditFactory object.
     * Mostly for testing.
     *
     * @return AuditFactory object
     */
    protected AuditFactory getAuditFactory() {
        // Kept overridable so the audit factory can be replaced.
        return FactoryLookup.getAuditFactory();
    }

    private void setReleaseVersion(T result, ZipFile pluginZip) throws ParserConfigurationException, SAXException, IOException {
        // Needs info.xml in the zip; getPluginInfoDocument throws if it is missing.
        Document pluginInfoDoc = getPluginInfoDocument(pluginZip);
        String releaseVersion = getReleaseVersion(pluginInfoDoc);
        result.setReleaseVersion(releaseVersion);
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private DigestFactory getDigestFactory() {
        return FactoryLookup.getDigestFactory();
    }

    private PluginXmlParserFactory getPluginXmlFactory() {
        return FactoryLookup.getPluginXmlParserFactory();
    }

    private PluginDOMFactory getPluginDOMFactory() {
        return FactoryLookup.getPluginDOMFactory();
    }

    private void auditPluginSuccess(Plugin plugin, String description, String event) {
        // The audit entry records the current user, the plugin class's simple name, a label made
        // of name and release version, for example "Foo (v. 1.2)", and the plugin's id as the
        // target.
        getAuditFactory().createAuditEntry(
                UserLookup.getUser(),
                event,
                description,
                plugin.getClass().getSimpleName(),
                String.format("%s (v. %s)", plugin.getName(), plugin.getReleaseVersion()),
                plugin.getId().toString(),
                "Success");
    }

    /**
     * Returns a size-limited InputStream for an XML document entry within a zip file.
     */
    protected InputStream getDocInputStream(ZipFile zip, ZipEntry entry)
            throws IOException {
        // A fresh limits object per document, so the size count for one XML entry starts from zero
        // and is not shared with other reads.
        ArchiveLimits limits = this.limits.build();
        limits.startEntry(entry);
        return limits.countStream(zip.getInputStream(entry));
    }

}
