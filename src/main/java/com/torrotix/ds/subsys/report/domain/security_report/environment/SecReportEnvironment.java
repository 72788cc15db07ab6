/*
 * Read-only Hibernate view of an environment (ds_environment) for the security report: only the
 * columns the report lists and filters on, with the security resource of the environment it stands
 * for, so permission lookups resolve as for the full entity. Never written.
 */
package com.torrotix.ds.subsys.report.domain.security_report.environment;

import com.torrotix.ds.subsys.report.domain.security_report.SecReportEntity;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecReportApplication;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name="ds_environment")
public class SecReportEnvironment extends SecReportEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="application_id", insertable=false, updatable=false)
    private SecReportApplication application;

    /**
     * For Hibernate.
     */
    protected SecReportEnvironment() {
    }

    /**
     * The application the environment belongs to.
     */
    public SecReportApplication getApplication() {
        return application;
    }
}
