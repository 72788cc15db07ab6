/*
 * Activity that stores a warning text as the "ucdWarning" property and, when executed, hands that
 * text to the execution context and closes at once.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AddWarningActivity extends Activity  {
    private static final long serialVersionUID = 0L;

    /**
     * Constructor.
     *
     */
    public AddWarningActivity(UUID uuid){
        super(uuid);
    }

    public AddWarningActivity(String name, String warningMessage){
        super(name);
        setWarning(warningMessage);
    }

    public void setWarning(String warningMessage) {
        // Empty or over-2000-character messages are silently ignored, so the property keeps its
        // earlier value or stays unset.
        if (!StringUtils.isEmpty(warningMessage) && warningMessage.length() <= 2000) {
            this.setProperty("ucdWarning", warningMessage);
        }
    }

    public String getWarning() {
        return this.getProperty("ucdWarning");
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        executionContext.setWarningMessage(this.getWarning());
        return ExecutionStatus.CLOSED;
    }
}
