/*
 * Converts SSH agent install settings to and from an XML element for versioned storage: one
 * "sshAgentInstallProperties" element whose attributes hold the id and every setting; empty or
 * missing attributes read back as null.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SshAgentInstallPropertiesVCHelper extends XMLVCHelper<SshAgentInstallProperties> {

    public static final String ELEMENT = "sshAgentInstallProperties";
    public static final String COLLECTION_ELEMENT = "sshAgentInstallPropertiesList";
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String AGENT_DIR_ATTRIBUTE = "agentDir";
    public static final String JAVA_HOME_ATTRIBUTE = "javaHomePath";
    public static final String TEMP_DIR_ATTRIBUTE = "tempDirPath";
    public static final String AGENT_CONFIG_TEMPLATE_ATTRIBUTE = "agentConfigTemplate";

    @Override
    public SshAgentInstallProperties toObject(Element element) {
        SshAgentInstallProperties result = new SshAgentInstallProperties(getUUIDAttribute(element, ID_ATTRIBUTE));
        result.setName(attribute(element, NAME_ATTRIBUTE));
        result.setDescription(attribute(element, DESCRIPTION_ATTRIBUTE));
        result.setAgentDir(attribute(element, AGENT_DIR_ATTRIBUTE));
        result.setJavaHomePath(attribute(element, JAVA_HOME_ATTRIBUTE));
        result.setTempDirPath(attribute(element, TEMP_DIR_ATTRIBUTE));
        result.setAgentConfigTemplate(getUUIDAttribute(element, AGENT_CONFIG_TEMPLATE_ATTRIBUTE));
        // Read from storage, so nothing is changed yet.
        result.getPersistenceData().setDirty(false);
        return result;
    }

    @Override
    public Element toXML(SshAgentInstallProperties object, Document doc) {
        Element element = doc.createElement(getObjectElementName());
        element.setAttribute(ID_ATTRIBUTE, object.getId().toString());
        setAttribute(element, NAME_ATTRIBUTE, object.getName());
        setAttribute(element, DESCRIPTION_ATTRIBUTE, object.getDescription());
        setAttribute(element, AGENT_DIR_ATTRIBUTE, object.getAgentDir());
        setAttribute(element, JAVA_HOME_ATTRIBUTE, object.getJavaHomePath());
        setAttribute(element, TEMP_DIR_ATTRIBUTE, object.getTempDirPath());
        UUID template = object.getAgentConfigTemplate();
        if (template != null) {
            element.setAttribute(AGENT_CONFIG_TEMPLATE_ATTRIBUTE, template.toString());
        }
        return element;
    }

    @Override
    public String getObjectElementName() {
        return ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return COLLECTION_ELEMENT;
    }

    @Override
    public Class<SshAgentInstallProperties> getPersistentClass() {
        return SshAgentInstallProperties.class;
    }

    private static String attribute(Element element, String name) {
        return StringUtils.defaultIfEmpty(element.getAttribute(name), null);
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }
}
