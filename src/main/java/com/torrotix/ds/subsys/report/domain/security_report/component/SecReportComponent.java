/*
 * Read-only Hibernate view of a component (ds_component) for the security report: only the columns
 * the report lists and filters on, with the security resource of the component it stands for, so
 * permission lookups resolve as for the full entity. Never written.
 */
package com.torrotix.ds.subsys.report.domain.security_report.component;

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
@Table(name="ds_component")
public class SecReportComponent extends SecuredAbstractEntity {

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
    protected SecReportComponent() {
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
