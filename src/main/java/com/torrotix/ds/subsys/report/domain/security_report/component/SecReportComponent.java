/*
 * Read-only Hibernate view of a component (ds_component) for the security report: only the columns
 * the report lists and filters on, with the security resource of the component it stands for, so
 * permission lookups resolve as for the full entity. Never written.
 */
package com.torrotix.ds.subsys.report.domain.security_report.component;

import com.torrotix.ds.subsys.report.domain.security_report.SecReportEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name="ds_component")
public class SecReportComponent extends SecReportEntity {

    private static final long serialVersionUID = 1L;

    /**
     * For Hibernate.
     */
    protected SecReportComponent() {
    }
}
