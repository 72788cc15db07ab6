/*
 * Represents an approval step as a persisted task whose settings live in its property sheet rather
 * than in dedicated fields: the constructor writes the approval id, target type, target id,
 * template name and an optional excluded user, and every getter reads them back by key. The stored
 * task type decides which target lookup is allowed, how output properties are renamed, and whether
 * a component is placed into the context map. Closing first copies the task's "p:"-prefixed
 * properties into the linked process request's property context as the system user, then hands
 * over to the base close.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.notification.PrintableVersionMap;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction.RoleRestrictionContextType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Mapped for task rows whose discriminator value is "ApprovalTask".
 */
@Entity
@DiscriminatorValue("ApprovalTask")
public class ApprovalTask extends Task {

    public static final long serialVersionUID = -532423L;

    /**
     * Keys in the task's own property sheet; the constructor writes them and the getters read the
     * same keys, so both sides must change together.
     */
    public static final String APPROVAL_ID = "approvalId";
    public static final String TASK_TYPE = "taskType"; 
    public static final String TARGET_ID = "targetId";
    public static final String NO_SELF_APPROVAL_USER_ID = "noSelfApprovalUserId";

    /**
     * No-argument constructor for JPA instantiation; it sets none of the properties that the other
     * constructor writes.
     */
    protected ApprovalTask() {
    }

    /**
     * The approval and its id must be non-null because the id is read at once; taskType is stored
     * by enum name so getTaskType can restore it with valueOf.
     */
    public ApprovalTask(Approval approval, String name, 
                        RoleRestrictionContextType taskType, String targetId, 
                        String templateName, boolean noSelfApproval) {
        super(name);

        getPropSheet().setPropValue(APPROVAL_ID, approval.getId().toString());
        getPropSheet().setPropValue(TASK_TYPE, taskType.toString());
        getPropSheet().setPropValue(TARGET_ID, targetId);
        getPropSheet().setPropValue("templateName", templateName);
        // When self-approval is allowed the key is still written, with null, which
        // getEligibleUsers treats as no exclusion.
        String noSelfApprovalUserId = null;
        if (noSelfApproval) {
            noSelfApprovalUserId = approval.getStartedByUser().getId();
        }
        getPropSheet().setPropValue(NO_SELF_APPROVAL_USER_ID, noSelfApprovalUserId);
    }
    
    /**
     * Excludes the user who started the approval when self-approval is not allowed.
     */
    @Override
    public List<SecurityUser> getEligibleUsers(boolean includeSystemTeam) {
        // A null or empty stored id, or a null list from the base class, returns the base result
        // unchanged; otherwise a new list is built without the starter, e.g. base users [u1, u2]
        // with starter u2 give [u1].
        List<SecurityUser> resultList = super.getEligibleUsers(includeSystemTeam);
        String noSelfApprovalUserId = getNoSelfApprovalUserId();
        if (noSelfApprovalUserId != null && noSelfApprovalUserId.length() > 0
                && resultList != null) {
            resultList = resultList.stream()
                    .filter(it -> !it.getId().equals(noSelfApprovalUserId))
                    .collect(Collectors.toList());
        }
        return resultList;
    }
    
    /**
     * Before approving the task, this updates the output props to the app/comp variables.
     * 
     */
    @Override
    public void close(SecurityUser user, String comment) throws AuthorizationException {
        // Only the property copy runs as the system user, and the finally block restores the
        // previous user even if it throws; in that case super.close is not reached.
        SecurityUser storedUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            applyOutputPropsToRequest();
        }
        finally {
            UserLookup.setUser(storedUser);
        }

        super.close(user, comment);
    }

    private void applyOutputPropsToRequest() {
        // The application request is tried first, so when both request ids resolve, only the
        // application request's context receives the properties.
        PropertyContext context = getApplicationProcessRequestPropertyContext();

        if (context == null) {
            context = getComponentProcessRequestPropertyContext();
        }
        if (context == null) {
            // With neither request found, closing fails here before any property is written.
            throw new TranslatableException("Could not find associated process request for approval");
        }

        // get all "p:" props and set them on the request
        for (PropValue propValue : getPropSheet().getPropValueList()) {
            // Only names with the "p:" prefix are outputs; the prefix is stripped before the
            // definition lookup and renaming, e.g. "p:ticket" on an environment task is written as
            // "approval/environment/ticket".
            if (propValue.getName().startsWith("p:")) {
                String name = propValue.getName().substring(2);
                String resolvableName = getResolvablePropName(name);
                String value = propValue.getValue();

                PropDef def = getPropSheetDef().getPropDef(name);
                if (def != null && def.isSecure()) {
                    // A value equal to the mask "****" is replaced by the definition's default
                    // value before being stored as a secure property.
                    if ("****".equals(value)) {
                        value = def.getDefaultValue();
                    }

                    context.getPropSheet().setSecurePropValue(resolvableName, value);
                }
                else {
                    // Properties with no definition, or a non-secure one, are stored as plain
                    // values.
                    context.getPropSheet().setPropValue(resolvableName, value);
                }
            }
        }
    }

    private String getResolvablePropName(String name) {
        // Component outputs include the component's name, e.g. "ticket" on component "web" becomes
        // "approval/component/web/ticket"; application and environment outputs carry no target
        // name, and any other task type leaves the name empty.
        String resolvableName = "";

        if (RoleRestrictionContextType.COMPONENT.equals(getTaskType())) {
            resolvableName = "approval/component/" + getComponent().getName() + "/" + name;
        }
        else if (RoleRestrictionContextType.ENVIRONMENT.equals(getTaskType())) {
            resolvableName = "approval/environment/" + name;
        }
        else if (RoleRestrictionContextType.APPLICATION.equals(getTaskType())) {
            resolvableName = "approval/application/" + name;
        }

        return resolvableName;
    }

    private PropertyContext getApplicationProcessRequestPropertyContext() {
        PropertyContext context = null;
        
        // Returns null when the key is absent or no request has that id, which lets the caller
        // fall back to the component request.
        String appRequestId = getPropSheet().getPropValue("appRequestId");
        if (appRequestId != null) {
            ApplicationProcessRequest request = 
                FactoryLookup.getDeployRuntimeFactory().getApplicationProcessRequest(UUIDUtil.fromString(appRequestId));
            if (request != null) {
                context = request.getContext();
            }
        }
        return context;
    }
    
    private PropertyContext getComponentProcessRequestPropertyContext() {
        PropertyContext context = null;
        
        // Same lookup for the component request id; a null here means neither request was found.
        String compRequestId = getPropSheet().getPropValue("compRequestId");
        if (compRequestId != null) {
            ComponentProcessRequest request = 
                FactoryLookup.getDeployRuntimeFactory().getComponentProcessRequest(UUIDUtil.fromString(compRequestId));
            if (request != null) {
                context = request.getContext();
            }
        }
        return context;
    }

    @Override
    public boolean canUserModify(SecurityUser user) {
        // getTaskType also runs inside the try, so an unknown stored type name ends as false
        // through IllegalArgumentException; any other exception propagates, and permissions are
        // left to the base class.
        try {
            // Ensure that the component/app/env exists
            // If it doesn't, an exception will be thrown
            if (RoleRestrictionContextType.COMPONENT == getTaskType()) {
                getComponent();
            }
            if (RoleRestrictionContextType.ENVIRONMENT == getTaskType()) {
                getEnvironment();
            }
            if (RoleRestrictionContextType.APPLICATION == getTaskType()) {
                getApplication();
            }
        }
        catch (SecurityException | IllegalArgumentException e) {
            return false;
        }

        return super.canUserModify(user);
    }

    public Approval getApproval() {
        Approval result = null;
        
        // Parses the stored id and returns whatever the task factory finds for it.
        String approvalIdString = getPropSheet().getPropValue(APPROVAL_ID);
        UUID approvalId = UUIDUtil.fromString(approvalIdString);
        result = getTaskFactory().getApprovalForId(approvalId);
        
        return result;
    }

    public RoleRestrictionContextType getTaskType() {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the key is missing.
        String taskTypeString = getPropSheet().getPropValue(TASK_TYPE);
        return RoleRestrictionContextType.valueOf(taskTypeString);
    }

    public Application getApplication() {
        // Each target getter throws for any other task type, so callers check getTaskType first,
        // as canUserModify and populateContext do.
        if (RoleRestrictionContextType.APPLICATION != getTaskType()) {
            throw new IllegalStateException("approval not for application"); 
        }

        String applicationIdString = getPropSheet().getPropValue(TARGET_ID);
        UUID applicationId = UUIDUtil.fromString(applicationIdString);
        return getApplicationFactory().getApplicationForId(applicationId);
    }

    public Environment getEnvironment() {
        if (RoleRestrictionContextType.ENVIRONMENT != getTaskType()) {
            throw new IllegalStateException("approval not for environment"); 
        }

        String environmentIdString = getPropSheet().getPropValue(TARGET_ID);
        UUID environmentId = UUIDUtil.fromString(environmentIdString);
        return getEnvironmentFactory().getEnvironmentForId(environmentId);
    }

    public Component getComponent() {
        if (RoleRestrictionContextType.COMPONENT != getTaskType()) {
            throw new IllegalStateException("approval not for component"); 
        }

        String componentIdString = getPropSheet().getPropValue(TARGET_ID);
        UUID componentId = UUIDUtil.fromString(componentIdString);
        return getComponentFactory().getComponentForId(componentId);
    }

    public String getNoSelfApprovalUserId() {
        return getPropSheet().getPropValue(NO_SELF_APPROVAL_USER_ID);
    }

    @Override
    public void populateContext(Map<String, Object> context) {
        Approval approval = getApproval();
        // The request is found through the approval, not through the appRequestId or compRequestId
        // keys that closing uses.
        ProcessRequestBase request = FactoryLookup.getDeployRuntimeFactory().getProcessRequestForApproval(approval);
        
        // The "component" key is set for every task type, holding null unless this is a component
        // task.
        if (RoleRestrictionContextType.COMPONENT == getTaskType()) {
            context.put("component", getComponent());
        }
        else {
            context.put("component", null);
        }
        context.put("approval", approval);        
        context.put("taskType", getTaskType());

        // Version data is added only for application requests; for other requests "versionMap"
        // stays absent.
        if (request instanceof ApplicationProcessRequest) {
            ApplicationProcessRequest appProcReq = (ApplicationProcessRequest) request;
            PrintableVersionMap versionMap = new PrintableVersionMap();
            versionMap.addVersionMapping(appProcReq.getVersionMappingList());
            versionMap.addVersionSelectors(appProcReq.getVersionSelectorList());
            context.put("versionMap", versionMap);
        }
        
        addProcessRequestBaseInfoToContext(context, request);
    }

    @Override
    public Environment getRequestEnvironment() {
        return getApproval().getEnvironment(FactoryLookup.getDeployRuntimeFactory());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ApprovalTask) {
            ApprovalTask other = (ApprovalTask) obj;
            // Identity is the task id alone, regardless of name or properties.
            result = other.getId().equals(getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // Combines the runtime class with the id; like equals it needs a non-null id.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    /**
     * Factories are fetched from FactoryLookup on every call rather than held in fields.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
