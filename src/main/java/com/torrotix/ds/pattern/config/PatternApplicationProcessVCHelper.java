/*
 * Converts a PatternApplicationProcess to and from a "patternApplicationProcess" XML element for
 * versioned storage. Generic process fields are read and written by ApplicationProcessVCHelper.
 * The blueprint is an optional "blueprint" child element whose attribute names are shared by both
 * directions, so the blueprint fields written can be read back.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessVCHelper;

import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLVCHelper for UCD PatternApplicationProcess
 */
public class PatternApplicationProcessVCHelper extends XMLVCHelper<PatternApplicationProcess> {
	
	public static final String UCDP_APPLICATION_PROCESS_ELEMENT = "patternApplicationProcess";
	public static final String UCDP_APPLICATION_PROCESSES_ELEMENT = "patternApplicationProcesses";
	public static final String BLUEPRINT_ELEMENT = "blueprint";
	public static final String ID_ATTRIBUTE = "id";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String URL_ATTRIBUTE = "url";
	public static final String INTEGRATION_PROVIDER_ID_ATTRIBUTE = "integrationProviderId";
	public static final String LOCATION_ATTRIBUTE = "location";
	public static final String VERSION_ATTRIBUTE = "version";

    @Override
    public PatternApplicationProcess toObject(Element element) {
        String idString = element.getAttribute(ID_ATTRIBUTE);
        UUID id = UUIDUtil.fromString(idString);
        String name = element.getAttribute(NAME_ATTRIBUTE);

        // Starts with no blueprint; it is set below only when a blueprint child element exists.
        PatternApplicationProcess result = new PatternApplicationProcess(id, name);
        
        // set generic application process values
        new ApplicationProcessVCHelper().setApplicationProcessFromXML(element, result);

        Element blueprintElement = getVCDOMFactory().getFirstChild(element, BLUEPRINT_ELEMENT);
        // Without a blueprint element the process has a null blueprint, and getActivityGraph will
        // not generate a graph for it.
        if (blueprintElement != null) {
	        String blueprintId = blueprintElement.getAttribute(ID_ATTRIBUTE);
	        String blueprintName = blueprintElement.getAttribute(NAME_ATTRIBUTE);
	        String url = blueprintElement.getAttribute(URL_ATTRIBUTE);
	        String blueprintLocation = blueprintElement.getAttribute(LOCATION_ATTRIBUTE);
	        // The provider id is the only blueprint attribute parsed into a UUID; the rest stay
	        // plain strings.
	        UUID integrationProviderId = getUUIDAttribute(blueprintElement, INTEGRATION_PROVIDER_ID_ATTRIBUTE);
	        String blueprintVersion = blueprintElement.getAttribute(VERSION_ATTRIBUTE);
	        
	        // The third constructor argument has no XML attribute, so an empty string is passed,
	        // and the version goes fourth, before the url.
	        ULBlueprint ulBlueprint = new ULBlueprint(blueprintId, blueprintName, "", blueprintVersion, url, integrationProviderId, blueprintLocation);
	        result.setBlueprint(ulBlueprint);
        }

        // Cleared last because the setters above run on a just-loaded object, which should not
        // count as modified.
        result.getPersistenceData().setDirty(false);
        
        return result;
    }
    
    private VCDOMFactory getVCDOMFactory() {
        return FactoryLookup.getVCDOMFactory();
    }

    /**
     * @return the XML element name of a single process
     */
    @Override
    public String getObjectElementName() {
        return PatternApplicationProcessVCHelper.UCDP_APPLICATION_PROCESS_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PatternApplicationProcessVCHelper.UCDP_APPLICATION_PROCESSES_ELEMENT;
    }

    @Override
    public Class<PatternApplicationProcess> getPersistentClass() {
        return PatternApplicationProcess.class;
    }

    /**
     * Write the PatternApplicationProcess to XML
     */
    @Override
    public Element toXML(PatternApplicationProcess object, Document doc) {
        // The element is named by getObjectElementName, the same name this helper reports for
        // reading.
        Element element = doc.createElement(getObjectElementName());

        // set generic application process values
        new ApplicationProcessVCHelper().setXMLFromApplicationProcess(object, doc, element);
        
        // The blueprint child is written only when a blueprint is set, matching the optional read
        // in toObject.
        if (object.getBlueprint() != null) {
	        Element blueprintElement = doc.createElement(BLUEPRINT_ELEMENT);
	        blueprintElement.setAttribute(NAME_ATTRIBUTE, object.getBlueprint().getName());
	        blueprintElement.setAttribute(ID_ATTRIBUTE, object.getBlueprint().getId());
	        blueprintElement.setAttribute(URL_ATTRIBUTE, object.getBlueprint().getUrl());
	        blueprintElement.setAttribute(LOCATION_ATTRIBUTE, object.getBlueprint().getLocation());
	        blueprintElement.setAttribute(INTEGRATION_PROVIDER_ID_ATTRIBUTE, object.getBlueprint().getIntegrationProviderId().toString());
	        blueprintElement.setAttribute(VERSION_ATTRIBUTE, object.getBlueprint().getVersion());
	        element.appendChild(blueprintElement);
        }
        
        return element;
    }

}
