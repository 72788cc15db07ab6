/*
 * Stores and queries the records of which user last ran which report through the Hibernate session
 * of DatabaseFactory. Records are keyed by user, report type and report name, with a lastRun
 * timestamp that sorts the most recent five. Callers must avoid duplicates themselves, since
 * creation never checks for an existing record, and lookups limit results so that duplicates do
 * not cause errors.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class RecentReportRecordFactory extends DatabaseFactory {

    public RecentReportRecordFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Note: does not check if an RecentReportRecord already exists.
     */
    public RecentReportRecord create(SecurityUser user, String reportType, String report) {
        // A new record gets the current time as lastRun, then is saved in the current session.
        RecentReportRecord result = RecentReportRecord.create();
        result.setUser(user);
        result.setLastRun(new Date());
        result.setReportName(report);
        result.setReportType(reportType);

        getSession().saveOrUpdate(result);

        return result;
    }

    public RecentReportRecord getEntityForId(UUID id) {
        // Uses getTypeName as the type label for the lookup.
        return getEntityForId(RecentReportRecord.class, id, getTypeName());
    }

    public RecentReportRecord getForUserAndReport(final SecurityUser user, final String reportType, final String reportName) {
        // Matches on user id, report name and report type together.
        Criteria crit = getSession().createCriteria(RecentReportRecord.class);
        crit.add(Restrictions.eq("userId", user.getId()));
        crit.add(Restrictions.eq("reportName", reportName));
        crit.add(Restrictions.eq("reportType", reportType));
        // The limit of one row keeps uniqueResult from failing when create has stored duplicates;
        // when no row matches the result is null.
        crit.setMaxResults(1);
        return (RecentReportRecord) crit.uniqueResult();
    }

    /**
     * Deletes all records for the given report type and report name.
     */
    public void deleteAllForReport(final String reportType, final String reportName) {
        // Bulk HQL delete that runs directly in the database and removes every user's record for
        // that report.
        Query<?> query = getSession().createQuery("delete from RecentReportRecord  where reportName = :reportName and reportType = :reportType");
        query.setParameter("reportType", reportType);
        query.setParameter("reportName", reportName);
        query.executeUpdate();
    }

    public List<RecentReportRecord> getLatestReportsForUser(SecurityUser user, String reportType) {
        Criteria crit = getSession().createCriteria(RecentReportRecord.class);
        crit.add(Restrictions.eq("userId", user.getId()));
        crit.add(Restrictions.eq("reportType", reportType));
        // Newest first, capped at five records for the given type.
        crit.addOrder(Order.desc("lastRun"));
        crit.setMaxResults(5);
        @SuppressWarnings("unchecked")
        List<RecentReportRecord> result = crit.list();

        return result;
    }

    public List<RecentReportRecord> getLatestReportsForUser(SecurityUser user) {
        // The "Reports Tab" action is asserted before querying; this overload returns the five
        // newest records across all report types.
        SecuritySchemaHelper.getInstance().assertAction("Reports Tab");
        
        Criteria crit = getSession().createCriteria(RecentReportRecord.class);
        crit.add(Restrictions.eq("userId", user.getId()));
        crit.addOrder(Order.desc("lastRun"));
        crit.setMaxResults(5);
        @SuppressWarnings("unchecked")
        List<RecentReportRecord> result = crit.list();
        return result;
    }
    
    protected String getTypeName() {
        // The simple class name, used as the type label in getEntityForId.
        return RecentReportRecord.class.getSimpleName();
    }
}
