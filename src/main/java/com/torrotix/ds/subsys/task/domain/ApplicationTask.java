/*
 * A task tied to one application process request. The request's ID is stored in the task's prop
 * sheet and resolved lazily into a transient cached reference. That request drives the access
 * check, the notification context and the environment. When the task has no explicit role or
 * member mappings, it also sets the eligible users: those allowed to read the request's
 * application. Equality and hashing use only the ID, with the class also mixed into the hash.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

@Entity
@DiscriminatorValue("ApplicationTask")
public class ApplicationTask extends Task {

    private static final Logger log = Logger.getLogger(ApplicationTask.class);

    public static final long serialVersionUID = -532423L;
    
    /**
     * Property setting for application process request ID.
     */
    public static final String APPLICATION_PROCESS_REQUEST_ID =
            "applicationProcessRequestId";
    
    /**
     * Property setting for template name.
     */
    public static final String TEMPLATE_NAME = "templateName";

    /**
     * Default constructor required by persistence library.
     */
    protected ApplicationTask() {
        // for persistence library
    }

    /**
     * Public constructor.
     * @param name The task name
     * @param templateName The notification template to use.
     * @param applicationProcessRequest The application process request.
     */
    public ApplicationTask(String name, String templateName,
            ApplicationProcessRequest applicationProcessRequest) {
        super(name);

        setNotificationTemplateName(templateName);

        PropSheet propSheet = getPropSheet();

        // The request ID is stored as a string in the prop sheet because the cached field below is
        // transient; after the entity is reloaded, only this property lets
        // getApplicationProcessRequest find the request again.
        propSheet.setPropValue(APPLICATION_PROCESS_REQUEST_ID,
                applicationProcessRequest.getId().toString());
        
        // Seeding the cache spares this instance a factory lookup on first access.
        this.applicationProcessRequest = applicationProcessRequest;
    }
    
    /**
     * Admins may always modify the task; other users may only modify it if
     * they are allowed to look up its application process request.
     */
    @Override
    public boolean canUserModify(SecurityUser user) {
        // Admins skip both the request lookup and the inherited check.
        if (UserLookup.isAdmin(user)) {
            return true;
        }
        
        try {
            // The lookup is made only for its side effect. A SecurityException from it denies
            // access, and any other outcome falls through to the inherited check. The factory is
            // consulted even when a request is cached, so the check always runs for this user.
            String processRequestIdString = getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID);
            if (processRequestIdString != null) {
                getDeployRuntimeFactory().getApplicationProcessRequest(
                        UUIDUtil.fromString(processRequestIdString));
            }
        } 
        catch (SecurityException e) {
            // No access to the request, so no access to the task.
            return false;
        }

        return super.canUserModify(user);
    }

    @Override
    public String getNotificationTemplateName() {
        PropSheet propSheet = getPropSheet();
        // Read from the prop sheet on each call rather than from a field.
        return propSheet.getPropValue(TEMPLATE_NAME);
    }
    
    /**
     * @return The Application, or null if it does not exist.
     */
    public Application getApplication() {
        ApplicationProcessRequest applicationProcessRequest = getApplicationProcessRequest();
        
        // Null arises when no ID is stored or the lookup returned nothing; the raw stored ID is
        // logged so the reference can be traced.
        if (applicationProcessRequest == null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Cannot find application process request %s for application task %s.",
                        getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID),
                        getId()));
            }
            
            return null;
        }
        
        return applicationProcessRequest.getApplication();
    }
    
    // Non-persistent cached value.
    @Transient
    private transient ApplicationProcessRequest applicationProcessRequest;
    
    /**
     * @return The application process request, or null if it is not found.
     */
    public ApplicationProcessRequest getApplicationProcessRequest() {
        // Lazy load: the stored ID is parsed and the request fetched only while the cache is
        // empty. A null result is not cached, so later calls retry the lookup.
        if (applicationProcessRequest == null) {
            PropSheet propSheet = this.getPropSheet();
            String processRequestIdString = propSheet.getPropValue(APPLICATION_PROCESS_REQUEST_ID);
            
            // With no stored ID the method returns null without calling the factory.
            if (processRequestIdString != null) {
                UUID processRequestId = UUIDUtil.fromString(processRequestIdString);
                applicationProcessRequest = getDeployRuntimeFactory().
                        getApplicationProcessRequest(processRequestId);
            }
        }
        
        return applicationProcessRequest;
    }

    @Override
    public List<SecurityUser> getEligibleUsers(boolean includeSystemTeam) {
        // Explicit resource-role or member mappings take priority; users are derived from the
        // application only when both are null or empty.
        boolean hasResourceRoleMappings = getResourceRoleMappings() != null
                && !getResourceRoleMappings().isEmpty();
        boolean hasMemberMappings = getMemberMappings() != null
                && !getMemberMappings().isEmpty();
        if (hasResourceRoleMappings || hasMemberMappings) {
            return super.getEligibleUsers(includeSystemTeam);
        }
        else {
            Application application = getApplication();
            if (application == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find application for application task "
                            + this.getId()
                            + ".\nUnable to determine eligible users. Returning that no users are eligible.");
                }
                
                // Without an application no one is eligible; there is no fallback to the inherited
                // rule.
                return Collections.emptyList();
            }
            else {
                SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
                // Eligible users are those holding the read action defined for the Application
                // class on this particular application, optionally including the system team.
                Action viewAction = helper.getReadActionForSecuredClass(
                        Application.class);
                return helper.getUsersWithActionOnObject(
                        application,
                        viewAction,
                        includeSystemTeam);
            }
        }
    }

    @Override
    public void populateContext(Map<String, Object> context) {
        // Delegates to the inherited helper, passing the lazily resolved request.
        addProcessRequestBaseInfoToContext(context,
                getApplicationProcessRequest());
    }

    @Override
    public Environment getRequestEnvironment() {
        ApplicationProcessRequest processRequest = getApplicationProcessRequest();
        return processRequest == null ? null : processRequest.getEnvironment();
    }

    /**
     * Equals based on id only.
     * 
     * @param obj The object to compare.
     * 
     * @return If they are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Equality rests only on the ID; name, template and request are ignored.
        if (obj instanceof ApplicationTask) {
            ApplicationTask that = (ApplicationTask) obj;
            result = that.getId().equals(this.getId());
        }

        return result;
    }

    /**
     * @return A hash code based on the id.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Standard 31-multiplier combination: with class hash 7 and ID hash 5, hash becomes 1*31+7
        // = 38, then 38*31+5 = 1183.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();

        return hash;
    }

    /**
     * Prints user friendly info.
     * 
     * @return A string describing this task.
     */
    @Override
    public String toString() {
        // Produces text such as "ApplicationTask#<id> (<name>)".
        return this.getClass().getSimpleName()
                + "#"
                + getId()
                + " ("
                + getName()
                + ")";
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // Resolved through the static lookup on each call, so the entity keeps no factory
        // reference that would need persisting.
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
