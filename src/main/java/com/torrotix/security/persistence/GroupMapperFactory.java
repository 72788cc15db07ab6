/*
 * Creates and finds GroupMapper entities through the Hibernate session supplied by BaseFactory. It
 * refuses to create a mapper whose name is already stored. Lookups go by primary key or by exact
 * name, or return every mapper.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.GroupMapper;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;

public class GroupMapperFactory extends BaseFactory {

    public GroupMapper createGroupMapper(String name) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        // The null check runs first, so a missing name is an unchecked NullPointerException, while
        // a duplicate name is reported as a checked AirSecurityException and nothing is saved.
        if (groupMapperExists(name)) {
            throw new AirSecurityException("Group Mapper '%s' already exists", name);
        }

        GroupMapper mapper = new GroupMapper(name);
        getSession().save(mapper);
        return mapper;
    }

    @SuppressWarnings("unchecked")
    public List<GroupMapper> getAllGroupMappers() {
        Criteria criteria = getSession().createCriteria(
            GroupMapper.class);
        // DISTINCT_ROOT_ENTITY removes repeated instances of the same mapper that joined rows
        // could otherwise put into the list.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<GroupMapper> result = criteria.list();
        return result;
    }

    public GroupMapper getGroupMapperById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        
        // Session.get returns null when no mapper has this id, so callers must handle a missing
        // result.
        return getSession().get(GroupMapper.class, id);
    }

    public GroupMapper getGroupMapperByName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.add(Restrictions.eq("name", name));
        // Capping the query at one row lets uniqueResult return the first match instead of failing
        // when names repeat, and null when nothing matches.
        criteria.setMaxResults(1);
        
        return (GroupMapper)criteria.uniqueResult();
    }

    public boolean groupMapperExists(String name) {
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        
        // Only existence matters here, so fetching a single row is enough to decide.
        return (criteria.uniqueResult() != null);
    }
}
