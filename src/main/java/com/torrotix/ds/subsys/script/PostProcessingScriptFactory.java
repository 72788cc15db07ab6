/*
 * Creates, finds, updates and deletes post-processing scripts. Reads go through a
 * PostProcessingScriptRetriever bound to the VCUtil instance. New scripts are saved through the
 * session under the path "scripts/postprocessing/<id>". Name uniqueness is checked by asking the
 * retriever for scripts with the same name before a create or a rename. createOrSaveScript picks
 * insert or update by whether an id is given. The "WithoutSecurity" methods run the id lookup as
 * the system user, and the security-grid methods delegate to version-control retrievers for the
 * "Post Processing Script" type.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.post_processing.PostProcessingScriptRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.ds.web.rest.security.VCMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.VCUnmappedSecurityResourceRetriever;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PostProcessingScriptFactory extends AbstractScriptFactory<PostProcessingScript> implements SecurableFactory {
    /**
     * Created once per factory, and all reads in this class go through it.
     */
    private final PostProcessingScriptRetriever postProcessingScriptRetriever = new PostProcessingScriptRetriever(VCUtil.getInstance());
    
    /**
     * Constructor.
     * @param securityResourceFactory
     * @param teamFactory
     */
    public PostProcessingScriptFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    
    /**
     * Creates a new script with the specified attributes.
     * @param name the postprocessing script name.
     * @param description the postprocessing script description.
     * @param body the postprocessing script's content.
     * @param resource the SecurityResource to associate 
     * with the new PostProcessingScript.
     * @return PostPocessingScript that has been created.
     */
    @Override
    public PostProcessingScript createScript(String name, String description, String body, SecurityResource resource) {
        // Checked before anything is built, so a duplicate name throws without saving or creating
        // a script.
        verifyUniqueName(name);
        
        PostProcessingScript result = new PostProcessingScript(name, description, body, resource);
        // The path must be set before saveOrUpdate; a script with id X is stored at
        // "scripts/postprocessing/X".
        result.getPersistenceData().setPath(getVCBasePath() + "/" + result.getId().toString());
        getSession().saveOrUpdate(result);
        return result;
    }
    
    @Override
    public List<PostProcessingScript> getAllScripts() {
        return postProcessingScriptRetriever.getAll();
    }


    @Override
    public PostProcessingScript getScript(UUID id) {
        return postProcessingScriptRetriever.getById(id);
    }
    
    
    public PostProcessingScript getScriptForName(String name) {
        final List<PostProcessingScript> scripts = postProcessingScriptRetriever.getByName(name);
        // Both zero matches and more than one match return null, so a caller cannot tell them
        // apart.
        if (scripts.size() != 1) {
            return null;
        }
        return scripts.get(0);
    }

    
    /**
     * Get post processing script by id without security.
     * @param id
     * @return PostProcessingScript.
     */
    public PostProcessingScript getScriptWithoutSecurity(final UUID id) 
    throws Exception {
        // The lambda only calls getScript, but the call is made as the system user instead of the
        // current user.
        return UserLookup.doAsSystemUser(() -> {
            return getScript(id);
        });
    }
    
    
    /**
     * Get a post processing script name by id without security.
     * @param postProcId
     * @return
     */
    public String getPostProcessingScriptNameWithoutSecurity(UUID postProcId) throws Exception {
        String postProcessName = null;
        // A null id and an id with no matching script both give a null name.
        if (postProcId != null) {
            PostProcessingScript script = getScriptWithoutSecurity(postProcId);
            if (script != null) {
                postProcessName = script.getName();
            }
        }
        return postProcessName;
    }


    /**
     * @see com.torrotix.ds.subsys.script.AbstractScriptFactory#getVCBasePath()
     */
    @Override
    protected String getVCBasePath() {
        return "scripts/postprocessing";
    }


    /**
     * Saves the specified script.  Will create a new script if the id is null.  
     * Otherwise, the id must correspond to an existing script.  If the given
     * name is different from the script's name, then the name must be unique.  
     * @param name
     * @param description
     * @param body
     * @param existingId
     * @return
     */
    public PostProcessingScript createOrSaveScript(String name, String description, String body, UUID existingId, SecurityResource resource) {
        PostProcessingScript script;
        
        // A null existingId means insert; any other value must name a stored script.
        if (existingId == null) {
            // INSERT
            script = createScript(name, description, body, resource);
        }
        else {
            // UPDATE
            script = getScript(existingId);
            
            // An unknown id throws, carrying the id in the message.
            if (script == null) {
                throw new TranslatableException("Could not find existing script with id %s.", existingId);
            }

            // The uniqueness check is skipped when the name is unchanged, because the script's own
            // entry would match and make it throw.
            if (!name.equals(script.getName())) {
                verifyUniqueName(name);
                script.setName(name);
            }
            // Body and description are always passed on, but each setter marks the script dirty
            // only when its edit check lets the value through.
            script.setBody(body);
            script.setDescription(description);
        }
        
        return script;
    }
    
    
    private void verifyUniqueName(String name) {
        final List<PostProcessingScript> scripts = postProcessingScriptRetriever.getByName(name);
        // Any existing script with this name, including the one being renamed, makes this throw.
        if (scripts.size() > 0) {
            throw new TranslatableException("Script with name %s already exists!", name);
        }
    }


    public void deleteScript(UUID id) {
        PostProcessingScript script = getScript(id);
        if (script == null) {
            throw new TranslatableException("Could not find existing script with id %s.", id);
        }
        // The action check runs first, so the deleted flag is set only if that call returns
        // normally.
        script.assertAction("Delete");
        script.delete();
    }
    
    
    /******************************************************
     * SecureFactory Methods
     *  
     ******************************************************/
    /**
     * @see com.torrotix.ds.web.rest.security.SecurableFactory#getMappedSecurityResources(com.torrotix.security.rest.team.TeamParam)
     */
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // The resource type name "Post Processing Script" is the same one the unmapped lookup
        // below uses.
        return new VCMappedSecurityResourceRetriever("Post Processing Script").retrieveMappedSecurityResources(teamParam);
    }
    
    
    /**
     * 
     * @see com.torrotix.ds.web.rest.security.SecurableFactory#getUnmappedSecurityResources(com.torrotix.security.rest.team.TeamParam, com.torrotix.security.rest.resourcerole.ResourceRoleParam, java.lang.String)
     */
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return new VCUnmappedSecurityResourceRetriever("Post Processing Script").retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
