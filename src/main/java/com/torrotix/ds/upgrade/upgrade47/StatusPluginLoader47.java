/*
 * Loads one status-plugin XML file into the singleton StatusPluginFactory47. The root's name
 * attribute names a new registered plugin. That plugin is then filled with statuses read from the
 * status children of the inventory-statuses and version-statuses elements. Any failure is logged
 * with the file path instead of being thrown. Because the plugin is registered before its statuses
 * are read, a failure partway leaves a partly filled plugin in the factory.
 */
package com.torrotix.ds.upgrade.upgrade47;

import com.torrotix.commons.xml.XMLParserFactoryHardener;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusPluginLoader47 {

    private static final Logger log =  Logger.getLogger(StatusPluginLoader47.class);

    private File file;

    /**
     * Builds the location from the standard server root and the current system properties on every
     * call; nothing is cached.
     */
    public static File getPluginDir() {
        ServerLayoutService sls = new ServerLayoutService(
                ServerLayoutService.STANDARD_ROOT,
                System.getProperties());
        return sls.getStatusPluginRepoDir().toFile();
    }

    public StatusPluginLoader47(File file) {
        this.file = file;
    }

    public void loadPlugin() {

        try {
            DocumentBuilderFactory factory = new XMLParserFactoryHardener().newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);
            Element rootElement = doc.getDocumentElement();

            // parse root element
            Element inventoryStatusesElement = getPluginDOMFactory().getFirstChild(rootElement, "inventory-statuses");
            Element versionStatusesElement = getPluginDOMFactory().getFirstChild(rootElement, "version-statuses");
            String name = rootElement.getAttribute("name");

            // Registration happens here, before either status list is parsed, which is why a later
            // exception can leave the plugin partly populated.
            StatusPlugin47 plugin = StatusPluginFactory47.getInstance().createPlugin(name);

            List<Element> inventoryStatusElementList = getPluginDOMFactory().getChildElementList(inventoryStatusesElement, "status");

            for (Element statusElement : inventoryStatusElementList) {
                Status47 status = getStatusFromElement(statusElement);
                plugin.addInventoryStatus(status);
            }

            List<Element> versionStatusElementList = getPluginDOMFactory().getChildElementList(versionStatusesElement, "status");

            for (Element statusElement : versionStatusElementList) {
                Status47 status = getStatusFromElement(statusElement);
                plugin.addVersionStatus(status);
            }

        }
        catch (Exception e) {
            // Every exception, including a missing statuses section or a parse error, ends here;
            // the caller gets no signal that loading failed.
            log.error("Error loading a status plugin from file " + file, e);
        }
    }

    private Status47 getStatusFromElement(Element statusElement) {
        Status47 result = new Status47();
        result.setName(statusElement.getAttribute("name"));
        result.setDescription(statusElement.getAttribute("description"));
        result.setColor(statusElement.getAttribute("color"));

        // A DOM getAttribute call returns an empty string for an absent attribute, so the role
        // name is set only when the attribute has a non-empty value.
        String roleNameAttribute = statusElement.getAttribute("componentRoleName");
        if (!StringUtils.isEmpty(roleNameAttribute)) {
            result.setComponentRoleName(roleNameAttribute);
        }

        String uniqueAttribute = statusElement.getAttribute("unique");
        if (uniqueAttribute != null) {
            // Boolean.valueOf is true only for "true" in any case; a missing attribute (empty
            // string) or any other text gives false.
            result.setUnique(Boolean.TRUE.equals(Boolean.valueOf(uniqueAttribute))); // Defaults to false.
        }

        return result;
    }

    /**
     * Resolved through FactoryLookup on each call rather than held in a field.
     */
    private PluginDOMFactory getPluginDOMFactory() {
        return FactoryLookup.getPluginDOMFactory();
    }

}
