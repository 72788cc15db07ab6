/*
 * Adapts the generic security report to resources: the rows come from every resource report entity
 * that the resource factory returns, and each is shown by its path. Resources report no parent, so
 * the parent column name and the parent value are both null. The table filter and the security
 * resource type are keyed on the resource report entity class.
 */
package com.torrotix.ds.subsys.report.domain.security_report.resource;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.report.domain.security_report.AbstractSecurityReport;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResourceType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class SecurityReportResource extends AbstractSecurityReport<SecReportResource> {
    private static final long serialVersionUID = -8691328200237809168L;

    /**
     * Type key that identifies this kind of report.
     */
    public static final String SECURITY_REPORT_RESOURCE_TYPE = "securityReportResource";

    public SecurityReportResource(String name, String description, String owner, boolean shared, Map<String, String> props,
            List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }
    
    /**
     * Rebuilds a stored report. Its id, creation date, system flag and restore flag pass unchanged
     * to the base.
     */
    public SecurityReportResource(UUID id, String name, String description, String owner, Date createdDate, boolean shared,
            boolean system, Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    protected Class<Resource> getSecuredClass() {
        return Resource.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "resource";
    }
    
    @Override
    protected String getParentObjectColumnName() {
        // No parent column is named for resources, matching the null parent name below.
        return null;
    }

    @Override
    protected String getParentObjectName(SecReportResource entity) {
        return null;
    }

    @Override
    protected String getEntityDisplayName(SecReportResource entity) {
        // The display value is the resource path rather than a plain name.
        return entity.getPath();
    }
    
    @Override
    protected Collection<SecReportResource> getClassObjectsToGetSecurityFor() {
        // Fetched from the factory on each call, so no resource list is cached here.
        return getResourceFactory().getSecReportResources();
    }

    @Override
    protected DeployTableFilter<SecReportResource> getTableFilter(HttpServletRequest request, UriInfo uriInfo) {
        // A new filter is built per call from the request and URI info, typed to the resource
        // report entity.
        return new DeployTableFilter<SecReportResource>(uriInfo, request, SecReportResource.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(SecReportResource.class);
    }
    
    private ResourceFactory getResourceFactory() {
        // Resolved through the lookup each time, so no factory reference is stored in the report.
        return FactoryLookup.getResourceFactory();
    }
}
