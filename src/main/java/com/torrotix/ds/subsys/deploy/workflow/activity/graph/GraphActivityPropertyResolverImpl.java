/*
 * Resolves property references in an edge value against the property context named by the
 * execution context's "property.context.id" runtime property. The lookup runs synchronously inside
 * a database operation as the system user. The result then has its "${", "{" and "}" markers
 * stripped. When no context id is set, the input comes back unchanged apart from that stripping.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GraphActivityPropertyResolverImpl
        implements GraphActivityPropertyResolver {

    @Override
    public String resolve(final ExecutionContext executionContext, String value) {
        // Make result final to allow modification of the array contents in runSync
        final String[] result = {value};

        // syncUninterruptibly blocks until the database task finishes, so result[0] is final when
        // it is read below.
        getDbOperator().runSync(null, txContext -> {
            // Resolve properties as the system user
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String contextIdString = executionContext.getRuntimeProperty("property.context.id");
                if (!StringUtils.isEmpty(contextIdString)) {
                    UUID contextId = UUIDUtil.fromString(contextIdString);
                    PropertyContext context = getDeployRuntimeFactory().getPropertyContextForId(contextId);
                    ActivityPropertyHelper activityPropertyHelper = new ActivityPropertyHelper(context, executionContext);
                    result[0] = activityPropertyHelper.getResolvedProperty(value, false);
                }
            } finally {
                // Restoring the user in finally keeps the system identity from outliving this call,
                // even when resolution throws.
                UserLookup.setUser(user);
            }
        }).syncUninterruptibly();

        // Removing leftover brace markers turns an unresolved reference such as "${x}" into plain
        // "x", so callers always get text without markers.
        result[0] = result[0].replace("${", "").replace("{", "").replace("}", "");

        return result[0];
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
