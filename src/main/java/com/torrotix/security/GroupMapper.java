/*
 * Persists a named set of GroupMapping rules, each a regex and a replacement, and applies them to
 * turn an incoming group name into zero or more group names. New mappings join the eagerly loaded
 * set and are saved through the save-update cascade. Removals delete each mapping directly in the
 * current Hibernate session from UDTxManagerReference, so those methods must run where a session
 * is available.
 */
package com.torrotix.security;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_group_mapper")
public class GroupMapper extends AbstractEntity<String> {
    
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id;
    
    /**
     * The group mapper name.
     */
    @Basic
    @NotNull
    @Length(min = 1, max = 64)
    @Column(name = "name")
    private String name;
    
    /**
     * Loaded together with the mapper; when a mapper row is deleted, the database-level cascade
     * removes its mapping rows.
     */
    @OneToMany(mappedBy = "groupMapper", fetch = FetchType.EAGER)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Cascade(CascadeType.SAVE_UPDATE)
    private Set<GroupMapping> groupMappings;
    
    /**
     * Required by Hibernate.
     */
    protected GroupMapper() {
    }
    
    /**
     * Creates a new Group Mapper.
     * @param name the specified name
     * @throws AirSecurityException - if a group mapper with this name already exists
     */
    public GroupMapper(String name) throws AirSecurityException {
        // Names are unique across all group mappers, and the check runs before any field is
        // assigned.
        if (FactoryLookup.getGroupMapperFactory().groupMapperExists(name)) {
            throw new AirSecurityException("Group Mapper '%s' already exists.", name);
        }
        
        this.id = IDGenerator.createID().toString();
        this.groupMappings = new HashSet<GroupMapping>();
        this.name = name;
    }
    
    @Override
    public String getId() {
        return id;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Gets the group mapper's Group Mappings
     * @return the group mappings
     */
    public GroupMapping[] getGroupMappings() {
        return this.groupMappings.toArray(new GroupMapping[groupMappings.size()]);
    }
    
    /**
     * Adds a new Group Mapping to this Group Mapper.
     * @param regex the new Group Mapping regular expression
     * @param replacement the new Group Mapping replacement
     */
    public void addGroupMapping(String regex, String replacement) {
        // The mapping gets a back reference to this mapper and is stored through the save-update
        // cascade when the mapper is saved.
        final GroupMapping mapping = new GroupMapping(this, regex, replacement);
        this.groupMappings.add(mapping);
    }
    
    /**
     * Removes all GroupMappings from this GroupMapper.
     */
    public void removeAllGroupMappings() {
        // Each mapping is deleted in the session before the set is cleared, because the collection
        // cascades only save and update, so clearing it alone deletes no rows.
        final Session session = UDTxManagerReference.INSTANCE.getSession();
        
        for (GroupMapping mapping : this.groupMappings) {
            session.delete(mapping);
        }

        this.groupMappings.clear();
    }
    
    /**
     * Removes a GroupMapping from this GroupMapper.
     * @param mapping the GroupMapping to be removed.
     */
    public void removeGroupMapping(GroupMapping mapping) {
        this.groupMappings.remove(mapping);
        UDTxManagerReference.INSTANCE.getSession().delete(mapping);
    }
    
    /**
     * @param groupName The group name to map.
     * @return A String[] of zero or more mapped group names.
     */
    public String[] map(String groupName) {
        // Every mapping whose regex matches the whole name contributes its replacement, where
        // $1-style references pick up captured groups. For example, regex cn=(\w+),ou=groups with
        // replacement $1 maps cn=dev,ou=groups to dev. Results collect in a set, so equal outputs
        // count once and the array order is unspecified.
        final Set<String> mappedGroupNames = new HashSet<String>();
        
        // A name StringUtil.isEmpty reports as empty yields an empty array without consulting any
        // mapping.
        if (!StringUtil.isEmpty(groupName)) {
            for (GroupMapping mapping : groupMappings) {
                // Patterns are compiled anew on each call, and an invalid stored regex throws
                // PatternSyntaxException here.
                final Matcher matcher = Pattern.compile(mapping.getRegex()).matcher(groupName);
                
                if (matcher.matches()) {
                    final String mappedGroupName =
                            matcher.replaceAll(mapping.getReplacement());
                    
                    mappedGroupNames.add(mappedGroupName);
                }
            }
        }
        
        return mappedGroupNames.toArray(new String[mappedGroupNames.size()]);
    }
}
