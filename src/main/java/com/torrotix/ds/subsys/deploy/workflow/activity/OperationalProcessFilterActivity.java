/*
 * Runs a single run-component-process child only when the target component's process is
 * operational. Inside a database transaction, run as the system user, it loads the component named
 * in the context and the process whose name the child activity carries. The process counts as
 * operational only when it exists, has neither a config nor an inventory action type, and takes no
 * version. In that case the child context is created and executed and the status stays EXECUTING;
 * otherwise a reason is recorded and the activity closes.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Executes the next activity specified iff the requested component has an operational component process configured.
 */
public class OperationalProcessFilterActivity extends SequenceActivity {
	static private final Logger log = Logger.getLogger(OperationalProcessFilterActivity.class);
	private static final long serialVersionUID = 0L;
	
	/**
	 * handleFault delegates every fault to this handler.
	 */
	private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

	/**
	 * Constructor for a persisted activity.
	 *
	 * @param activityId
	 *            the activity's id
	 */
	public OperationalProcessFilterActivity(UUID activityId) {
		super(activityId);
	}

	/**
	 * Constructor for an unpersisted activity.
	 *
	 * @param component
	 *            the component associated with this filter
	 */
	public OperationalProcessFilterActivity(Component component) {
		super(UUID.randomUUID().toString());
		// The component id is stored only when a component is given.
		if (component != null) {
			setProperty("activity.component.id", component.getId().toString());
		}
	}

	@Override
	public ExecutionStatus execute(ExecutionContext executionContext)
			throws Exception {
		ExecutionStatus result = ExecutionStatus.EXECUTING;
		// Read from the context's runtime property, not from the activity property set by the
		// constructor.
		UUID componentId = getComponentId(executionContext);

        // The cast requires the single child to be a RunComponentProcessActivity; any other child
        // type fails here with ClassCastException.
        RunComponentProcessActivity compProcActivity = (RunComponentProcessActivity) getSingletonChildActivity();

        // Carries the lambda's result out of the transaction.
        final boolean[] isOperational = new boolean[1];
		// Waits for the transaction to finish, so isOperational is set before it is tested.
		getDbOperator().runSync(null, context -> {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
				Component component = getComponentFactory().getComponentForId(componentId);
				ComponentProcess compProc = FactoryLookup.getComponentProcessFactory()
							.getComponentProcessForNameByMetadata(component, compProcActivity.getComponentProcessLatestVersionName());
				// A missing process gives false, as does one with a config or inventory action
				// type or one that takes a version.
				isOperational[0] = compProc != null
						&& compProc.getConfigActionType() == null
						&& compProc.getInventoryActionType() == null
						&& !compProc.isTakesVersion();
            } finally {
                UserLookup.setUser(null);
            }
        }).syncUninterruptibly();

		if (isOperational[0]) {
			ExecutionContext childContext = executionContext.createChild(
					compProcActivity);
			childContext.executeActivity();
		}
		else {
			// The reason is recorded on the context before the activity closes without running its
			// child.
			executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
			result = ExecutionStatus.CLOSED;
		}

		return result;
	}

	@Override
	public ExecutionStatus handleFault(ExecutionContext executionContext,
			Exception fault) {
		return faultHandler.handleFault(executionContext, fault);
	}
	
	private UUID getComponentId(ExecutionContextState executionContext) {
		return executionContext.getUUIDRuntimeProperty("activity.component.id");
	}

	private ComponentFactory getComponentFactory() {
		return FactoryLookup.getComponentFactory();
	}

	private DBOperator getDbOperator() {
		return DBOperatorLookup.getDBOperator();
	}
}
