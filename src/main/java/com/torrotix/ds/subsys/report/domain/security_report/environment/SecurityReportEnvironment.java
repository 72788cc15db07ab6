/*
 * Adapts the generic security report to environments: the rows come from every environment report
 * entity that the environment factory returns, and each is shown by its name. Unlike components,
 * environments report a parent. Its column is named application and its value is the entity's
 * application name. The table filter and the security resource type are both keyed on the
 * environment report entity class.
 */
package com.torrotix.ds.subsys.report.domain.security_report.environment;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.report.domain.security_report.AbstractSecurityReport;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResourceType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class SecurityReportEnvironment extends AbstractSecurityReport<SecReportEnvironment> {
    private static final long serialVersionUID = -8691328200237809168L;

    /**
     * Type key that identifies this kind of report.
     */
    public static final String SECURITY_REPORT_ENVIRONMENT_TYPE = "securityReportEnvironment";

    public SecurityReportEnvironment(String name, String description, String owner, boolean shared, Map<String, String> props,
            List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }
    
    /**
     * Rebuilds a stored report. Its id, creation date, system flag and restore flag go straight to
     * the base.
     */
    public SecurityReportEnvironment(UUID id, String name, String description, String owner, Date createdDate, boolean shared,
            boolean system, Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    protected Class<Environment> getSecuredClass() {
        return Environment.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "environment";
    }
    
    @Override
    protected String getParentObjectColumnName() {
        return "application";
    }

    @Override
    protected String getParentObjectName(SecReportEnvironment entity) {
        // Requires every entity to carry an application, because a null application throws
        // NullPointerException here.
        return entity.getApplication().getName();
    }

    @Override
    protected String getEntityDisplayName(SecReportEnvironment entity) {
        return entity.getName();
    }
    
    @Override
    protected Collection<SecReportEnvironment> getClassObjectsToGetSecurityFor() {
        // Fetched from the factory on each call, so no environment list is kept between calls.
        return getEnvironmentFactory().getSecReportEnvironments();
    }

    @Override
    protected DeployTableFilter<SecReportEnvironment> getTableFilter(HttpServletRequest request, UriInfo uriInfo) {
        // A new filter is built per call from the request and URI info, typed to the environment
        // report entity.
        return new DeployTableFilter<SecReportEnvironment>(uriInfo, request, SecReportEnvironment.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(SecReportEnvironment.class);
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        // Resolved through the lookup each time, so the serializable report holds no factory
        // reference.
        return FactoryLookup.getEnvironmentFactory();
    }
}
