/*
 * Hibernate-backed store for agent usage samples and daily high-water marks. The collector adds
 * samples through createAgentUsage. The daily job reads the largest sample of a type within a
 * window, saves it as an AgentWaterMark, then deletes samples older than the window. Every lookup
 * is capped at one row and returned through HBCompatUtil.uniqueResult, and it gives null when
 * nothing matches.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import javax.persistence.TypedQuery;

import org.hibernate.query.Query;

public class AgentUsageFactory extends DatabaseFactory {

    public AgentUsageFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public AgentUsage createAgentUsage(WaterMarkType type, int count) {
        AgentUsage usage = new AgentUsageRecord(type, count);
        getSession().save(usage);
        return usage;
    }

    /**
     * Newest sample of any type, chosen by sorting on timestamp descending.
     */
    public AgentUsage getMostRecentAgentUsageRecord() {
        String hql = "from AgentUsageRecord order by timestamp desc";
        TypedQuery<AgentUsage> q = getSession().createQuery(hql, AgentUsage.class);
        q.setMaxResults(1);
        return HBCompatUtil.uniqueResult(q);
    }

    /**
     * Largest count ever stored for the type, with no time window applied.
     */
    public AgentUsage getMaxAgentUsageForType(WaterMarkType type) {
        String hql = "from AgentUsageRecord rec where rec.type = :t order by rec.count desc";
        TypedQuery<AgentUsage> q = getSession().createQuery(hql, AgentUsage.class);
        q.setParameter("t", type);
        q.setMaxResults(1);
        return HBCompatUtil.uniqueResult(q);
    }

    public AgentUsage getMaxAgentUsageForTypeInTimeWindow(WaterMarkType type, long start, long end) {
        // Both bounds are exclusive: with start 1000 and end 2000, a sample at 1500 matches but
        // samples at exactly 1000 or 2000 are skipped. Ties on count return an arbitrary one of
        // the tied rows.
        String hql = "from   AgentUsageRecord rec "
                + "where   rec.type = :t "
                + "  and rec.timestamp < :end "
                + "  and rec.timestamp > :start "
                + "order by   rec.count desc";
        TypedQuery<AgentUsage> q = getSession().createQuery(hql, AgentUsage.class);
        q.setParameter("t", type);
        q.setParameter("end", end);
        q.setParameter("start", start);
        q.setMaxResults(1);
        return HBCompatUtil.uniqueResult(q);
    }

    /**
     * A bulk HQL delete that removes samples of every type stamped strictly before timestamp,
     * without loading them as entities.
     */
    public void deleteAgentUsageBeforeTime(long timestamp) {
        Query<?> query = getSession().createQuery("delete from AgentUsageRecord record where timestamp < :timestamp ");
        query.setParameter("timestamp", timestamp);
        query.executeUpdate();
    }

    public AgentWaterMark createAgentWaterMark(WaterMarkType type, long start, long end, int waterMark) {
        AgentWaterMark mark = new AgentWaterMark(type, start, end, waterMark);
        getSession().save(mark);
        return mark;
    }

    /**
     * Picks the mark whose window ends latest for the type, regardless of its water-mark value.
     */
    public AgentWaterMark getLatestHighWaterMarkForType(WaterMarkType type) {
        String hql = "from AgentWaterMark where type = :t order by endTimeStamp desc";
        TypedQuery<AgentWaterMark> q = getSession().createQuery(hql, AgentWaterMark.class);
        q.setParameter("t", type);
        q.setMaxResults(1);
        return HBCompatUtil.uniqueResult(q);
    }
}
