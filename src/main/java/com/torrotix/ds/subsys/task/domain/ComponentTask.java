/*
 * Task subtype tied to a deployment process request, which is stored by id in the task's property
 * sheet rather than as a mapped relation. The constructor writes either the application or the
 * component process request id, depending on the request's type. The lazy getters turn those ids
 * back into objects through the deploy runtime factory. Component, application, notification
 * context and the default eligible-user list come from the component process request only, so a
 * task created for an application process request, or with no request, yields null or empty values
 * for them.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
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

/**
 * Component processes can create pending tasks and be dependent on them
 * for continued execution. These tasks are executed by people with sufficient
 * permissions.
 *
 */
@Entity
@DiscriminatorValue("ComponentTask")
public class ComponentTask extends Task {
    private static final Logger log = Logger.getLogger(ComponentTask.class);

    public static final long serialVersionUID = -532423L;

    /**
     * This key is stored in the key value pair of the props sheet.
     */
    public static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";
    /**
     * Property-sheet key for the component request id; the constructors set at most one of this
     * and the application key.
     */
    public static final String COMPONENT_PROCESS_REQUEST_ID = "componentProcessRequestId";
    /**
     * Transient caches filled by the constructor or on first lookup; on an entity loaded from the
     * database they start out null.
     */
    @Transient
    private transient ApplicationProcessRequest applicationProcessRequest;
    @Transient 
    private transient ComponentProcessRequest componentProcessRequest;

    protected ComponentTask() {
        super();
    }

    public ComponentTask(String name, String notificationTemplateName, ProcessRequestBase processRequest) {
        super(name);

        PropSheet propSheet = getPropSheet();
        setNotificationTemplateName(notificationTemplateName);

        // Any request that is not an application process request is cast to
        // ComponentProcessRequest, so only these two kinds can be passed in.
        if (processRequest instanceof ApplicationProcessRequest) {
            propSheet.setPropValue(APPLICATION_PROCESS_REQUEST_ID,
                processRequest.getId().toString());
            this.applicationProcessRequest = (ApplicationProcessRequest) processRequest;
        }
        else {
            propSheet.setPropValue(COMPONENT_PROCESS_REQUEST_ID,
                processRequest.getId().toString());
            this.componentProcessRequest = (ComponentProcessRequest) processRequest;
        }
    }

    /**
     * Constructor that can be used for a component task without the
     * relationship to a process request.
     *
     * @param name
     * @param notificationTemplateName
     */
    public ComponentTask(String name, String notificationTemplateName) {
        // No request id is written, so both request getters return null and the component-derived
        // lookups come back null or empty.
        super(name);
        setNotificationTemplateName(notificationTemplateName);
    }

    @Override
    public boolean canUserModify(SecurityUser user) {
        // check for admin permission
        if (UserLookup.isAdmin(user)) {
            return true;
        }

        // loading the process requests fails with a security exception
        // when the user is not allowed to see them
        try {
            // Both loads are made only for their security check; a SecurityException from either
            // one means the user may not modify the task. The factory is consulted even when a
            // request is cached, so the check always runs for this user.
            PropSheet propSheet = getPropSheet();
            String componentRequestId = propSheet.getPropValue(COMPONENT_PROCESS_REQUEST_ID);
            if (componentRequestId != null) {
                getDeployRuntimeFactory().getComponentProcessRequest(UUIDUtil.fromString(componentRequestId));
            }
            String applicationRequestId = propSheet.getPropValue(APPLICATION_PROCESS_REQUEST_ID);
            if (applicationRequestId != null) {
                getDeployRuntimeFactory().getApplicationProcessRequest(UUIDUtil.fromString(applicationRequestId));
            }
        }
        catch (SecurityException e) {
            return false;
        }

        // otherwise, just use the normal role-based security
        return super.canUserModify(user);
    }

    public Component getComponent() {
        ComponentProcessRequest processRequest = getComponentProcessRequest();

        if (processRequest == null) {
            return null;
        }

        Component result = processRequest.getComponent();
        return result;
    }
    
    public Application getApplication() {
        ComponentProcessRequest processRequest = getComponentProcessRequest();
        
        if (processRequest == null) {
            return null;
        }
        
        return processRequest.getApplication();
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
        // Only a request that was found is cached; when the lookup returns null it is repeated on
        // the next call.
        if (applicationProcessRequest == null) {
            PropSheet propSheet = getPropSheet();
            String processRequestIdStr = propSheet.getPropValue(
                APPLICATION_PROCESS_REQUEST_ID);

            if (processRequestIdStr != null) {
                UUID processRequestId = UUIDUtil.fromString(processRequestIdStr);
                applicationProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(
                    processRequestId);

                if (log.isDebugEnabled() && applicationProcessRequest == null) {
                    log.debug(String.format("Cannot find application process request"
                        + " %s for component task %s.", processRequestIdStr, getId()));
                }
            }
        }

        return applicationProcessRequest;
    }

    public ComponentProcessRequest getComponentProcessRequest() {
        if (componentProcessRequest == null) {
            PropSheet propSheet = getPropSheet();

            String processRequestIdStr = propSheet.getPropValue(
                COMPONENT_PROCESS_REQUEST_ID);

            // allow component-less tasks
            if (processRequestIdStr != null) {
                UUID processRequestId = UUIDUtil.fromString(processRequestIdStr);
                componentProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(
                    processRequestId);
                
                if (log.isDebugEnabled() && componentProcessRequest == null) {
                    log.debug(String.format("Cannot find component process request"
                        + " %s for component task %s.", processRequestIdStr, getId()));
                }
            }
        }

        return componentProcessRequest;
    }

    @Override
    public List<SecurityUser> getEligibleUsers(boolean includeSystemTeam) {
        // Explicit role or member mappings on the task take precedence over the application-based
        // default below.
        boolean hasResourceRoleMappings = 
            getResourceRoleMappings() != null && !getResourceRoleMappings().isEmpty();
        boolean hasMemberMappings = 
            getMemberMappings() != null && !getMemberMappings().isEmpty();
        if (hasResourceRoleMappings || hasMemberMappings) {
            return super.getEligibleUsers(includeSystemTeam);
        }
        
        Application application = getApplication();
        List<SecurityUser> result;
        
        // With no component process request there is no application, so by default nobody is
        // eligible.
        if (application == null) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot find component for component task " + getId() + ".\n"
                        + "Unable to determine eligible users. Returning that no users are eligible.");
            }
            result = Collections.emptyList();
        }
        else {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            // Eligible users are those holding the read action for Application on this
            // application, with the system team included only when the caller asks for it.
            Action viewAction = helper.getReadActionForSecuredClass(Application.class);
            result = helper.getUsersWithActionOnObject(application, viewAction, includeSystemTeam);
        }
        
        return result;
    }

    @Override
    public void populateContext(Map<String, Object> c) {
        // The component may be null for tasks that have no component process request.
        c.put("component", getComponent());
        addProcessRequestBaseInfoToContext(c, getComponentProcessRequest());
    }

    @Override
    public Environment getRequestEnvironment() {
        ComponentProcessRequest processRequest = getComponentProcessRequest();
        return processRequest == null ? null : processRequest.getEnvironment();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ComponentTask) {
            ComponentTask other = (ComponentTask) obj;
            // Equality compares ids only, for any object that is a ComponentTask or a subclass of
            // it.
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes the ComponentTask class hash with the id hash: the result is (31 + classHash) * 31 +
        // idHash, with int overflow wrapping around as usual.
        hash = hash * 31 + ComponentTask.class.hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(64);
        // A task named Approve gives ComponentTask# followed by its id and then " (Approve)".
        result.append(getClass().getSimpleName()).append("#").append(getId());
        result.append(" (").append(getName()).append(")");
        return result.toString();
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
