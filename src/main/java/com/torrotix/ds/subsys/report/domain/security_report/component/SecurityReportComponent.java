/*
 * Adapts the generic security report to components: the rows come from every component report
 * entity that the component factory returns, each is shown by its name, and the table filter is
 * typed to that entity. Components sit under no parent, so both parent hooks return null. The
 * security resource type is looked up in the schema helper by the report entity class.
 */
package com.torrotix.ds.subsys.report.domain.security_report.component;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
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

public class SecurityReportComponent extends AbstractSecurityReport<SecReportComponent> {
    private static final long serialVersionUID = -8691328200237809168L;

    /**
     * Type key that identifies this kind of report.
     */
    public static final String SECURITY_REPORT_COMPONENT_TYPE = "securityReportComponent";

    /**
     * Creates a new report. The values go to the base unchanged, and no id or creation date is
     * given.
     */
    public SecurityReportComponent(String name, String description, String owner, boolean shared, Map<String, String> props,
            List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }
    
    /**
     * Rebuilds a stored report, passing its existing id, creation date, system flag and restore
     * flag straight to the base.
     */
    public SecurityReportComponent(UUID id, String name, String description, String owner, Date createdDate, boolean shared,
            boolean system, Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    protected Class<Component> getSecuredClass() {
        return Component.class;
    }

    @Override
    protected String getObjectColumnName() {
        return "component";
    }

    @Override
    protected Collection<SecReportComponent> getClassObjectsToGetSecurityFor() {
        // The factory is fetched through the lookup on every call, so this report caches no
        // component list.
        return getComponentFactory().getSecReportComponents();
    }

    @Override
    protected String getParentObjectColumnName() {
        // no parent
        return null;
    }

    @Override
    protected String getParentObjectName(SecReportComponent entity) {
        // no parent
        return null;
    }

    @Override
    protected String getEntityDisplayName(SecReportComponent entity) {
        return entity.getName();
    }

    @Override
    protected DeployTableFilter<SecReportComponent> getTableFilter(HttpServletRequest request, UriInfo uriInfo) {
        // A new filter is built from the current request and URI info on each call, bound to the
        // component entity class.
        return new DeployTableFilter<SecReportComponent>(uriInfo, request, SecReportComponent.class);
    }

    @Override
    protected SecurityResourceType getSecurityResourceType() {
        return SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(SecReportComponent.class);
    }
    
    private ComponentFactory getComponentFactory() {
        // The factory is resolved each time rather than held in a field, so the serializable
        // report keeps no factory reference.
        return FactoryLookup.getComponentFactory();
    }
}
