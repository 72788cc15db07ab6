/*
 * Read-only Hibernate view of a resource (ds_resource) for the security report: only the columns
 * the report lists and filters on, with the security resource of the resource it stands for, so
 * permission lookups resolve as for the full entity. Never written.
 */
package com.torrotix.ds.subsys.report.domain.security_report.resource;

import com.torrotix.ds.subsys.report.domain.security_report.SecReportEntity;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name="ds_resource")
public class SecReportResource extends SecReportEntity {

    private static final long serialVersionUID = 1L;

    @Column(name="path", insertable=false, updatable=false)
    private String path;

    /**
     * Set for resources that belong to a resource template, which the report leaves out.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="resource_template_id", insertable=false, updatable=false)
    private ResourceTemplate resourceTemplate;

    /**
     * For Hibernate.
     */
    protected SecReportResource() {
    }

    /**
     * The resource's path in the resource tree, such as /group/agent.
     */
    public String getPath() {
        return path;
    }
}
