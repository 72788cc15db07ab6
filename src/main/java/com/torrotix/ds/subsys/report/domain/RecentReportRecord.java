/*
 * Hibernate entity recording that a user ran a report: the user's id, the report type (the
 * report's class name) and name, and when it last ran. The Reports page lists a user's most recent
 * ones. Identity rests on the generated id alone.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_recent_report")
public class RecentReportRecord extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Column(name="user_id")
    @Length(max=64)
    private String userId;

    @NotNull
    @Column(name="report_type")
    @Length(max=255)
    private String reportType;

    @NotNull
    @Column(name="report_name")
    @Length(max=255)
    private String reportName;

    @NotNull
    @Column(name="last_run")
    private long lastRun;

    /**
     * For Hibernate.
     */
    protected RecentReportRecord() {
    }

    /**
     * A new record with a fresh id; the caller fills in the rest before saving.
     */
    public static RecentReportRecord create() {
        RecentReportRecord result = new RecentReportRecord();
        result.id = IDGenerator.createID();
        return result;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUser(SecurityUser user) {
        this.userId = user.getId();
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public Date getLastRun() {
        return new Date(lastRun);
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun.getTime();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + reportType + ":" + reportName + "]";
    }
}
