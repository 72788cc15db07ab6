/*
 * Sends completion notifications when a deployment workflow finishes, with two paths chosen by the
 * stored process type. Generic process requests only post a GenericProcessCompletedEvent.
 * Application and component requests run one synchronous database operation as the system user. In
 * that operation the listener reloads the request, queues an application event when it applies,
 * writes the final status into the request's property sheet and queues the HTTP notifications from
 * the base class. Collaborators are transient and looked up lazily, so a listener built with the
 * no-arg constructor or restored by deserialization still works.
 */
package com.torrotix.ds.subsys.deploy.workflow.listeners;

import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.notification.ApplicationProcessCompletedEvent;
import com.torrotix.ds.subsys.notification.GenericProcessCompletedEvent;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.security.SecurityUser;

import java.util.EventObject;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class NotificationWorkflowCompletedEventListener extends PostDeployHttpAwareEventListener {
    final static Logger log = Logger.getLogger(NotificationWorkflowCompletedEventListener.class);

    private static final long serialVersionUID = 0L;

    /**
     * Generic requests never reach getRequest, which would throw "unexpected process type" for
     * this value; onCompleted sends them down their own path instead.
     */
    static final String TYPE_GENERIC = "genericProcess";


    /**
     * Transient, so these are null after deserialization; the lazy getters below fill them in on
     * first use.
     */
    private transient NotificationService notificationService;
    private transient UserLookupWrapper userLookupWrapper;
    private transient DBOperator dbOperator;


    /**
     * Package-private constructor that injects every collaborator up front; requireNonNull makes a
     * null argument fail here rather than on first use.
     */
    NotificationWorkflowCompletedEventListener(String requestId, String processType, NotificationService notificationService,
                                               UDHttpClientFactory httpClientFactory, DeployRuntimeFactory deployRuntimeFactory,
                                               UserLookupWrapper userLookupWrapper, DBOperator dbOperator) {
        this(requestId, processType);
        this.notificationService = Objects.requireNonNull(notificationService);
        this.httpClientFactory = Objects.requireNonNull(httpClientFactory);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.dbOperator = Objects.requireNonNull(dbOperator);

    }


    private NotificationWorkflowCompletedEventListener(String requestId, String processType) {
        super(requestId, processType);
    }


    public NotificationWorkflowCompletedEventListener() {
        // no-arg constructor is required
    }


    /**
     * The request id is stored as a string property together with the type, which getRequest uses
     * later to reload the right kind of request.
     */
    public NotificationWorkflowCompletedEventListener(ApplicationProcessRequest request) {
        this(request.getId().toString(), TYPE_APPLICATION);
    }


    public NotificationWorkflowCompletedEventListener(ComponentProcessRequest request) {
        this(request.getId().toString(), TYPE_COMPONENT);
    }


    public NotificationWorkflowCompletedEventListener(ProcessRequest request) {
        this(request.getId().toString(), TYPE_GENERIC);
    }


    @Override
    public void onCompleted(EventObject event) {
        // The parsed id is used only on the generic path; the application and component path
        // parses the stored id again inside getRequest.
        UUID requestId = UUIDUtil.fromString(getProperty("requestId")); // make sure we have a valid uuid
        // Generic requests get no transaction, final status or HTTP notification, only the
        // notification event.
        if (getProperty(PROCESS_TYPE).equals(TYPE_GENERIC)) {
            genericProcessCompleted(requestId);
        }
        else {
            appOrCompProcessCompleted(event);
        }
    }


    private void genericProcessCompleted(UUID requestId) {
        Event notificationEvent = new GenericProcessCompletedEvent(requestId);
        getNotificationService().sendEvent(notificationEvent);
    }


    private void appOrCompProcessCompleted(EventObject event) {
        // All of the work below shares one transaction context, so the queued notifications run
        // only after it commits.
        getDbOperator().runSync(null, context -> {
            // Ensure we get new values - we are in a different process than where we created workflow and the listener
            // and no cache flush has occurred.
            clearTransactionState();

            // run all of this as user SystemUser
            UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
            // The user is restored in the finally block, so a failure while loading the request or
            // writing the status still leaves the original user in place.
            SecurityUser user = userLookupWrapper.getUser(); // stash the current user
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());

            try {
                // ensuring request base is used because we need to be tolerant of both app and comp types
                ProcessRequestBase request = getRequest();
                // Component requests skip only this event; they still get the final status and
                // both HTTP notifications.
                if (request instanceof ApplicationProcessRequest) {
                    queueApplicationProcessNotificationEvent(context);
                }

                // Set final status
                setFinalStatus(event);
                // The final status is written before the generic message is resolved, so a message
                // that refers to the finalStatus property can resolve to the new value.
                queueGenericHttpNotification(context);
                queueInsightsHttpNotification(context);
            }
            finally {
                userLookupWrapper.setUser(user);
            }

            // Runs after the user is restored and flushes the property sheet change within this
            // transaction.
            context.flush();

        }).addListener(x -> {
            // Clear tx-specific values
            clearTransactionState();
        }).syncUninterruptibly();
    }


    /**
     * The key written here is the same text as the FINAL_STATUS constant in the base class.
     */
    private void setFinalStatus(EventObject event) {
        PropSheet propSheet = getPropSheet();
        propSheet.setPropValue("finalStatus", getStatus(event));
    }


    /**
     * Triggers the ApplicationProcessCompletedEvent notification for the workflow. Event will be
     * posted when the context commits.
     *
     * @param context tx context managed by the async-inner-tx-wrapper
     */
    private void queueApplicationProcessNotificationEvent(DBOperation.TxContext context) {
        // The id and service are read now and captured by the post-commit task, so that task never
        // touches the request field, which is cleared after the operation.
        UUID requestId = getRequest().getId();
        ApplicationProcessCompletedEvent notificationEvent = new ApplicationProcessCompletedEvent(requestId);
        NotificationService notificationService = getNotificationService();
        context.queuePostCommitWork(() -> {
            notificationService.sendEvent(notificationEvent);
        });
    }


    /**
     * Defaults to FAULTED, so a null event or a source that is not a Workflow yields the FAILURE
     * text; a Workflow that SUCCEEDED maps to SUCCESS.
     */
    public String getStatus(EventObject event) {
        // Get final status
        ExecutionResult result = ExecutionResult.FAULTED;
        Object source = event != null ? event.getSource() : null;
        if (source instanceof Workflow) {
            Workflow workflow = (Workflow) source;
            result = workflow.getExecutionResult();
        }
        ApplicationProcessRequestStatus processResult = getProcessRequestStatusForExecutionResult(result);
        return processResult.getText();
    }


    /**
     * Both FAULTED and COMPENSATED map to FAILURE, and UNINITIALIZED maps to SCHEDULED; any enum
     * value not listed here throws.
     */
    private ApplicationProcessRequestStatus getProcessRequestStatusForExecutionResult(ExecutionResult result) {
        switch (result) {
            case FAULTED:
                return ApplicationProcessRequestStatus.FAILURE;
            case SUCCEEDED:
                return ApplicationProcessRequestStatus.SUCCESS;
            case CANCELED:
                return ApplicationProcessRequestStatus.CANCELLED;
            case COMPENSATED:
                return ApplicationProcessRequestStatus.FAILURE;
            case NONE:
                return ApplicationProcessRequestStatus.UNKNOWN;
            case UNINITIALIZED:
                return ApplicationProcessRequestStatus.SCHEDULED;
            default:
                throw new IllegalStateException("Recieved unknown enum value for case statement: " + result);
        }
    }


    /**
     * Nulls the fields that are transaction specific. Prevents stale state on subsequent transactions.
     */
    private void clearTransactionState() {
        this.request = null; // could be a stale instance from the last transaction
    }


    /**
     * Lazy lookup covers instances built without the injecting constructor, whose transient fields
     * start as null.
     */
    private NotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = NotificationService.getInstance();
        }
        return notificationService;
    }


    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            dbOperator = DBOperatorLookup.getDBOperator();
        }
        return dbOperator;
    }


    private UserLookupWrapper getUserLookupWrapper() {
        if (userLookupWrapper == null) {
            userLookupWrapper = UserLookupWrapper.INSTANCE;
        }
        return userLookupWrapper;
    }
}
