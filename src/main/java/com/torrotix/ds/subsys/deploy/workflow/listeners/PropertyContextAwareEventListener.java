/*
 * Base for workflow listeners that need the process request behind a finished workflow. The
 * request id and process type are kept as listener properties, while the request and factory are
 * transient fields rebuilt on demand. getRequest loads the application or component request by
 * type and caches it, and the property context and property sheet are both reached through that
 * cached request.
 */
package com.torrotix.ds.subsys.deploy.workflow.listeners;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.Objects;
import java.util.UUID;

public abstract class PropertyContextAwareEventListener extends WorkflowEventListener {
    private static final long serialVersionUID = 1L;


    /**
     * Update the 'Final Status' property within the process property sheet
     * to indicate whether the process was cancelled, succeeded, or failed.
     */
    public static final String FINAL_STATUS = "finalStatus";

    protected static final String REQUEST_ID = "requestId";
    protected static final String PROCESS_TYPE = "processType";
    protected static final String TYPE_COMPONENT = "componentProcess";
    protected static final String TYPE_APPLICATION = "applicationProcess";


    /**
     * Transient fields are not serialized; request is reloaded by getRequest and the factory by
     * getDeployRuntimeFactory.
     */
    protected transient DeployRuntimeFactory deployRuntimeFactory;
    protected transient ProcessRequestBase request;


    public PropertyContextAwareEventListener() {
        // no-arg constructor is required
    }


    /**
     * Both values are checked before being stored, so a listener built this way always has both
     * properties.
     */
    public PropertyContextAwareEventListener(String procId, String procType) {
        // Validate not-null
        Objects.requireNonNull(procId);
        Objects.requireNonNull(procType);

        setProperty(REQUEST_ID, procId);
        setProperty(PROCESS_TYPE, procType);
    }


    /**
     * Ensuring request base is used because we need to be tolerant of both app and comp types.
     * Request instance is transient and will be lost between transactions.
     *
     * @return Request instance for this transaction.
     */
    protected ProcessRequestBase getRequest() {
        // The cached instance is reused until a subclass sets request back to null, as the
        // notification listener does around each transaction.
        if (request == null) {
            UUID requestId = UUIDUtil.fromString(getProperty(REQUEST_ID));
            String type = getProperty(PROCESS_TYPE);

            if (type.equals(TYPE_APPLICATION)) {
                request = getApplicationProcessRequestWithoutSecurity(requestId);
            }
            else if (type.equals(TYPE_COMPONENT)) {
                request = getDeployRuntimeFactory().getComponentProcessRequestWithoutSecurity(requestId);
            }
            else {
                // Any other type, including the generic process type used by the notification
                // listener, is rejected here.
                throw new RuntimeException("unexpected process type: " + type);
            }
        }
        return request;
    }


    /**
     * Returns the property context from the request instance.
     *
     * @return PropertyContext of the request.
     */
    protected PropertyContext getPropertyContext() {
        // Each call goes through getRequest, so this may trigger the request load when nothing is
        // cached.
        return getRequest().getContext();
    }


    protected PropSheet getPropSheet() {
        return getPropertyContext().getPropSheet();
    }


    /**
     * Protected so subclasses can change how application requests are loaded; getRequest calls it
     * for the application type.
     */
    protected ApplicationProcessRequest getApplicationProcessRequestWithoutSecurity(UUID id) {
        return getDeployRuntimeFactory().getApplicationProcessRequestWithoutSecurity(id);
    }


    private DeployRuntimeFactory getDeployRuntimeFactory() {
        if (deployRuntimeFactory == null) {
            deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }
        return deployRuntimeFactory;
    }
}
