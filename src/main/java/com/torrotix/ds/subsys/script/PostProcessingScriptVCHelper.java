/*
 * Converts post-processing scripts to and from XML for version control. Each script becomes a
 * post-processing-script element with name, description, id and resourceId attributes, plus a body
 * child holding the script text. On reading, an element with a resourceId is bound to that stored
 * security resource. An element without one gets a new resource of the script's secured type,
 * named after the script and granted to every non-system team. That script is then marked dirty,
 * unlike the other branch, where the stored-script constructor leaves it clean.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.TeamFactory;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML VC Helper for reading/writing the post Processing Script
 */
public class PostProcessingScriptVCHelper
    extends XMLVCHelper<PostProcessingScript> {
    
    public static final String POST_PROCESSING_SCRIPTS_ELEMENT = "post-processing-scripts";
    public static final String POST_PROCESSING_SCRIPT_ELEMENT = "post-processing-script";
    
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String BODY_ELEMENT = "body";
    public static final String RESOURCE_ID_ATTRIBUTE = "resourceId";
    
    @Override
    public String getObjectCollectionElementName() {
        return POST_PROCESSING_SCRIPTS_ELEMENT;
    }
    
    @Override
    public String getObjectElementName() {
        return POST_PROCESSING_SCRIPT_ELEMENT;
    }
    
    @Override
    public Class<PostProcessingScript> getPersistentClass() {
        return PostProcessingScript.class;
    }
    
    @Override
    public PostProcessingScript toObject(Element element) {
        PostProcessingScript result = null;
        
        // DOM getAttribute returns an empty string for a missing attribute, so an absent
        // description comes back as "" rather than null.
        String name = element.getAttribute(NAME_ATTRIBUTE);
        String description = element.getAttribute(DESCRIPTION_ATTRIBUTE);
        // Only the text of the first body child is read; any further body elements are ignored.
        String body = element.getElementsByTagName(BODY_ELEMENT).item(0).getTextContent();
        UUID id = getUUIDAttribute(element, ID_ATTRIBUTE);
        String resourceId = element.getAttribute(RESOURCE_ID_ATTRIBUTE);

        if (StringUtils.isEmpty(resourceId)) {
            // No security resource stored: create one and grant it to every non-system team
            SecurityResourceType type = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(
                    PostProcessingScript.class);
            SecurityResource resource = FactoryLookup.getSecurityResourceFactory().createResource(type, name);
            // Team grants are made as the system user, with null passed as the first argument for
            // each non-system team.
            UserLookup.doAsSystemUser(() -> {
                TeamFactory teamFactory = FactoryLookup.getTeamFactory();
                for (TeamSpace team : teamFactory.getAllTeams()) {
                    if (!TeamSpace.isSystem(team)) {
                        teamFactory.addResourceRoleForResourceToTeam(null, resource, team);
                    }
                }
            });
            
            // Flushing writes the new resource and its team grants to the database before the
            // script that refers to the resource is built.
            UDTxManagerLookup.get().getSession().flush();

            result = new PostProcessingScript(id, name, description, body, resource);
            // The stored-script constructor clears the dirty flag, so it is set again here to
            // record the newly attached resource.
            result.getPersistenceData().setDirty(true);
        }
        else {
            SecurityResource resource = FactoryLookup.getSecurityResourceFactory().getResourceById(resourceId);
            result = new PostProcessingScript(id, name, description, body, resource);
        }
        
        return result;
    }
    
    @Override
    public Element toXML(PostProcessingScript script,
                         Document doc) {
        Element element;
        
        element = doc.createElement(getObjectElementName());
        element.setAttribute(NAME_ATTRIBUTE, script.getName());
        element.setAttribute(DESCRIPTION_ATTRIBUTE, script.getDescription());
        element.setAttribute(ID_ATTRIBUTE, script.getId().toString());
        // toObject reads this id back in its else branch, so scripts written here are bound to
        // their stored resource on reading rather than getting a new one.
        element.setAttribute(RESOURCE_ID_ATTRIBUTE, script.getSecurityResourceId());
        
        Element bodyElement = doc.createElement(BODY_ELEMENT);
        bodyElement.setTextContent(script.getBody());
        
        element.appendChild(bodyElement);
        
        return element;
    }
    
}
