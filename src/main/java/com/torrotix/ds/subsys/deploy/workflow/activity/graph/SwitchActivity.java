/*
 * Resolves one named property when a workflow step runs and records the result so later steps can
 * branch on it. execute reads the property context id from the execution context and opens a
 * synchronous database transaction. Inside it, the step runs as the system user, expands the
 * property, and writes the value into the context's property sheet. Only after commit does it
 * publish the value as the runtime property "value". Collaborators come from the package-private
 * constructor or, when absent, from lazy getters that fall back to global lookups.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelperFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.security.SecurityUser;

import java.util.Objects;
import java.util.UUID;

public class SwitchActivity extends Activity {

    private static final long serialVersionUID = 0L;

    public static final String PROPERTY_NAME = "propertyName";
    public static final String VALUE_PROPERTY_NAME = "value";

    /**
     * These fields are transient, so they are null after deserialization or when a public
     * constructor was used; the lazy getters below then fill them.
     */
    private transient DBOperator dbOperator;
    private transient UserLookupWrapper userLookupWrapper;
    private transient DeployRuntimeFactory deployRuntimeFactory;
    private transient ActivityPropertyHelperFactory activityPropertyHelperFactory;

    /**
     * Injects the collaborators. Each is stored and then checked, so a null argument ends
     * construction with a NullPointerException.
     */
    SwitchActivity(String name, String propertyName, DBOperator dbOperator,
            UserLookupWrapper userLookupWrapper,
            DeployRuntimeFactory deployRuntimeFactory,
            ActivityPropertyHelperFactory activityPropertyHelperFactory) {
        this(name, propertyName);
        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator);
        this.userLookupWrapper = userLookupWrapper;
        Objects.requireNonNull(userLookupWrapper);
        this.deployRuntimeFactory = deployRuntimeFactory;
        Objects.requireNonNull(deployRuntimeFactory);
        this.activityPropertyHelperFactory = activityPropertyHelperFactory;
        Objects.requireNonNull(activityPropertyHelperFactory);
    }

    /**
     * Sets no property name. execute calls startsWith on getPropertyName, so a name must be
     * present by the time the step runs.
     */
    public SwitchActivity(UUID id) {
        super(id);
    }

    public SwitchActivity(String name, String propertyName) {
        super(name);
        // The name lives in the activity's property map under "propertyName", which is what
        // getPropertyName reads back.
        setProperty(PROPERTY_NAME, propertyName);
    }

    public String getPropertyName() {
        return getProperty(PROPERTY_NAME);
    }

    /**
     * @see com.torrotix.air.workflow.Activity#execute
     */
    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext exContext) throws Exception {
        // Read before the transaction, so the lambda captures a plain UUID taken from the runtime
        // property "property.context.id".
        final UUID propContextId = getPropContextId(exContext);
        final UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
        final ActivityPropertyHelperFactory activityPropertyHelperFactory = getActivityPropertyHelperFactory();
        final DeployRuntimeFactory deployRuntimeFactory = getDeployRuntimeFactory();

        // runSync runs the work in a transaction and syncUninterruptibly blocks until it ends, so
        // execute returns only after the value is saved or an exception propagates.
        getDbOperator().runSync(null, txContext -> {
            SecurityUser user = userLookupWrapper.getUser();
            // The current user is remembered and replaced by the system user for the whole lookup;
            // the finally block restores it even when resolution throws.
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());

            try {
                PropertyContext propContext = deployRuntimeFactory.getPropertyContextForId(propContextId);

                // expand the value of the named property
                ActivityPropertyHelper activityPropertyHelper = activityPropertyHelperFactory
                        .create(propContext, exContext);
                String propName = getPropertyName();
                String resolvablePropName;
                // Bare names are wrapped so the helper receives an expression: "env" becomes
                // "${env}", while "${env}" passes through unchanged.
                if (propName.startsWith("${") && propName.endsWith("}")) {
                    resolvablePropName = propName;
                }
                else {
                    resolvablePropName = "${" + propName + "}";
                }
                String value;
                try {
                    value = activityPropertyHelper.getInsecureOnlyResolvedProperty(resolvablePropName);
                }
                catch (IllegalArgumentException e) {
                    throw new TranslatableException(
                            "Can not resolve secure properties for switch step.",
                            e);
                }

                // save the expanded value
                propContext.getPropSheet().setPropValue(getName() + "/" + VALUE_PROPERTY_NAME, value);
                // The value lands in the sheet under the activity name plus "/value", e.g.
                // "Pick/value". The runtime property is set only after commit, so a rolled-back
                // transaction leaves the execution context unchanged.
                txContext.queuePostCommitWork(() -> {
                    exContext.setRuntimeProperty(VALUE_PROPERTY_NAME, value);
                });
            }
            finally {
                userLookupWrapper.setUser(user);
            }
        }).syncUninterruptibly();

        // Reached only when the transaction finished without throwing.
        return ExecutionStatus.CLOSED;
    }

    private UUID getPropContextId(ExecutionContext exContext) {
        return exContext.getUUIDRuntimeProperty("property.context.id");
    }

    /**
     * Each lazy getter fills its field on first use while it is null, so a deserialized or
     * publicly constructed instance can still execute.
     */
    private ActivityPropertyHelperFactory getActivityPropertyHelperFactory() {
        if (this.activityPropertyHelperFactory == null) {
            this.activityPropertyHelperFactory = new ActivityPropertyHelperFactory();
        }

        return this.activityPropertyHelperFactory;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        if (this.deployRuntimeFactory == null) {
            this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        }

        return this.deployRuntimeFactory;
    }

    private DBOperator getDbOperator() {
        if (this.dbOperator == null) {
            this.dbOperator = DBOperatorLookup.getDBOperator();
        }

        return this.dbOperator;
    }

    private UserLookupWrapper getUserLookupWrapper() {
        if (this.userLookupWrapper == null) {
            this.userLookupWrapper = UserLookupWrapper.INSTANCE;
        }

        return this.userLookupWrapper;
    }
}
