/*
 * Supplies the application-specific parts of a security report to the generic base report: the
 * application rows to report on, their display name, the column name, a table filter and the
 * security resource type. Applications have no parent object, so both parent hooks return null.
 */
package com.torrotix.ds.subsys.report.domain.security_report.application;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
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

public class SecurityReportApplication extends AbstractSecurityReport<SecReportApplication> {

    private static final long serialVersionUID = -8691328200237809168L;

    public static final String SECURITY_REPORT_APPLICATION_TYPE = "securityReportApplication";

    public SecurityReportApplication(String name, String description, String owner, boolean shared,
                                     Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    public SecurityReportApplication(UUID id, String name, String description, String owner, Date createdDate,
                                     boolean shared, boolean system, Map<String, String> props, List<String> hiddenColumns,
                                     boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    /**
     * Gives the domain class whose security the report describes.
     */
    protected Class<Application> getSecuredClass() {
        return Application.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "application";
    }

    @Override
    protected Collection<SecReportApplication> getClassObjectsToGetSecurityFor() {
        // The rows come from the factory's report-specific list of applications, not from full
        // Application objects.
        return getApplicationFactory().getSecReportApplications();
    }

    @Override
    protected String getParentObjectColumnName() {
        // There is no parent column for applications, and getParentObjectName also returns null to
        // match.
        return null;
    }


    @Override
    protected String getParentObjectName(SecReportApplication entity) {
        return null;
    }

    @Override
    protected String getEntityDisplayName(SecReportApplication entity) {
        return entity.getName();
    }

    @Override
    protected DeployTableFilter<SecReportApplication> getTableFilter(HttpServletRequest request, UriInfo uriInfo) {
        // The filter is built from the request and its query parameters and is typed to
        // SecReportApplication rows.
        return new DeployTableFilter<>(uriInfo, request, SecReportApplication.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        SecuritySchemaHelper schemaHelper = SecuritySchemaHelper.getInstance();
        // The resource type is resolved from the SecReportApplication class through the schema
        // helper each time this is called.
        return schemaHelper.getResourceTypeForSecuredClass(SecReportApplication.class);
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

}
