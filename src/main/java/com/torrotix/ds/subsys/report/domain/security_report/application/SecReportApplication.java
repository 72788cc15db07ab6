/*
 * Read-only Hibernate view of an application (ds_application) for the security report: only the
 * columns the report lists and filters on, with the security resource of the application it stands
 * for, so permission lookups resolve as for the full entity. Never written.
 */
package com.torrotix.ds.subsys.report.domain.security_report.application;

import com.torrotix.ds.subsys.report.domain.security_report.SecReportEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name="ds_application")
public class SecReportApplication extends SecReportEntity {

    private static final long serialVersionUID = 1L;

    /**
     * For Hibernate.
     */
    protected SecReportApplication() {
    }
}
