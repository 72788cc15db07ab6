/*
 * Base of the read-only Hibernate views the security report reads (SecReportApplication,
 * SecReportComponent, SecReportEnvironment, SecReportResource): the id, name and ghosted date
 * columns every viewed table has, with the security resource of the row it stands for. Never
 * written.
 */
package com.torrotix.ds.subsys.report.domain.security_report;

import com.torrotix.ds.security.SecuredAbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class SecReportEntity extends SecuredAbstractEntity {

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
    protected SecReportEntity() {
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
