/*
 * Read-only Hibernate view of an application (ds_application) for the security report: only the
 * columns the report lists and filters on, with the security resource of the application it stands
 * for, so permission lookups resolve as for the full entity. Never written.
 */
package com.torrotix.ds.subsys.report.domain.security_report.application;

import com.torrotix.ds.security.SecuredAbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

@Entity
@Immutable
@Table(name="ds_application")
public class SecReportApplication extends SecuredAbstractEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id", insertable=false, updatable=false)
    @Type(type="uuid-char")
    private UUID id;

    @Column(name="name", insertable=false, updatable=false)
    private String name;

    @Column(name="ghosted_date", insertable=false, updatable=false)
    private long ghostedDate;

    /**
     * For Hibernate.
     */
    protected SecReportApplication() {
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isDeleted() {
        return ghostedDate != 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + name + "]";
    }
}
