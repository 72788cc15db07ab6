/*
 * Persists and looks up Tag entities through the Hibernate session inherited from DatabaseFactory,
 * keeping tag names unique within an object type. Every type name passed in as a String or Class
 * goes through resolve, so template types share the tags of their base type: a tag for
 * "ComponentTemplate" is stored and found under "Component". createTag and updateTag both call
 * getTagForName before saving, which is what keeps getTagForName's single-result query valid.
 */
package com.torrotix.ds.subsys.deploy.tag;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * CRUD for Tag entities.
 */
public class TagFactory extends DatabaseFactory {

    public TagFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Maps the two template type names to their base type and returns any other name, null
     * included, unchanged.
     */
    private String resolve(String objectType) {
        String result = objectType;

        if ("ComponentTemplate".equals(objectType)) {
            result = "Component";
        } else if ("ApplicationTemplate".equals(objectType)) {
            result = "Application";
        }

        return result;
    }

    public Tag createTag(Class<?> objectType, String name, String color,
                         String description) {
        // Uses the class's simple name, so a class named ComponentTemplate ends up stored under
        // "Component" by the String overload.
        return createTag(objectType.getSimpleName(), name, color, description);
    }

    public Tag createTag(String objectType, String name, String color,
            String description) {
        objectType = resolve(objectType);

        // Rejects a second tag with the same name for the resolved type, for both overloads.
        if (getTagForName(objectType, name) != null) {
            throw new TranslatableException("Tag with name %s for Class %s already exists.", name, objectType);
        }

        Tag result = new Tag(objectType, name);
        result.setColor(color);
        result.setDescription(description);
        getSession().save(result);

        return result;
    }

    public Tag updateTag(Tag tag, String name, String color, String description) {
        Tag existingTag = getTagForName(tag.getObjectTypeName(), name);

        // A match with the same id is the tag itself, so keeping the current name while changing
        // only color or description passes this check.
        if (existingTag != null && !existingTag.getId().equals(tag.getId())) {
            throw new TranslatableException("Tag with name %s for Class %s already exists.", name, tag.getObjectTypeName());
        }

        tag.setName(name);
        tag.setColor(color);
        tag.setDescription(description);

        getSession().save(tag);

        return tag;
    }

    public Tag getTagForIdIfExists(UUID id) {
        try {
            // Turns the IllegalArgumentException caught from getTagForId into null; any other
            // exception still propagates.
            return getTagForId(id);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Set<Tag> getTagsForIds(Collection<UUID> ids) {
        Set<Tag> result = new HashSet<Tag>();

        List<UUID> idList = new ArrayList<UUID>(ids);
        // Queries in batches of at most 500 ids per IN clause. For 1,200 ids the loop runs three
        // queries of 500, 500 and 200, and the results are collected in a set so each tag appears
        // once.
        while (!idList.isEmpty()) {
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), ServerConstants.MAX_LIST_QUERY)));
            // removeAll also drops later duplicates of this batch's ids, so each id is queried
            // once and the loop ends when the list is empty. An empty input makes no query and
            // returns an empty set.
            idList.removeAll(idSubList);

            Criteria criteria = getSession().createCriteria(Tag.class, "tag");
            criteria.add(Restrictions.in("tag.id", idSubList));

            result.addAll(criteria.list());
        }

        return result;
    }

    public Tag getTagForId(UUID id) {
        return getEntityForId(Tag.class, id, "tag");
    }

    public Tag getTagForName(Class<?> objectType, String name) {
        return getTagForName(objectType.getSimpleName(), name);
    }

    public Tag getTagForName(String objectType, String name) {
        objectType = resolve(objectType);

        Criteria criteria = getSession().createCriteria(Tag.class);
        criteria.add(Restrictions.eq("objectType", objectType));
        criteria.add(Restrictions.eq("name", name));

        // Returns null when no row matches and fails when several do, which the name checks in
        // createTag and updateTag guard against for tags saved through this class.
        return (Tag) criteria.uniqueResult();
    }

    public List<Tag> getTagsForType(Class<?> objectClass) {
        String objectType = objectClass.getSimpleName();
        objectType = resolve(objectType);

        Criteria criteria = generateCriteria(Tag.class);
        criteria.add(Restrictions.eq("objectType", objectType));

        return criteria.list();
    }

    /**
     * Unlike the methods taking a type argument, these fixed-type lookups skip resolve and match
     * the stored type name exactly.
     */
    public List<Tag> getAllAgentTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Agent"));

        return tagCriteria.list();
    }

    public List<Tag> getAllComponentTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Component"));

        return tagCriteria.list();
    }

    public List<Tag> getAllApplicationTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Application"));

        return tagCriteria.list();
    }

    public List<Tag> getAllResourceTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Resource"));

        return tagCriteria.list();
    }

    // Component templates are considered components
    public List<Tag> getAllComponentTemplateTags() {
        return getAllComponentTags();
    }

    public List<Tag> getTagsForTypeLikeName(String objectType, String name) {
        objectType = resolve(objectType);

        Criteria criteria = getSession().createCriteria(Tag.class);
        criteria.add(Restrictions.eq("objectType", objectType));
        // The name is used as a LIKE pattern matched case-insensitively, so callers supply any %
        // or _ wildcards themselves. Results come back sorted by name ascending.
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.addOrder(Order.asc("name"));

        return criteria.list();
    }
}
