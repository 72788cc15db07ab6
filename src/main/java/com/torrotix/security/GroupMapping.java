/*
 * Persists one rule of a GroupMapper: a regular expression that a group name must fully match, and
 * the replacement that rewrites it in GroupMapper.map. Instances are created through
 * GroupMapper.addGroupMapping, which supplies the owner, and deleted by the mapper's removal
 * methods.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_group_mapping")
public class GroupMapping implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id;
    
    /**
     * The regular expression.
     */
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "regex")
    private String regex;
    
    /**
     * The replacement string.
     */
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "replacement")
    private String replacement;
    
    /**
     * Owning side of the mapper's groupMappings collection; this join column is what links the
     * rows.
     */
    @ManyToOne
    @JoinColumn(name = "sec_group_mapper_id")
    private GroupMapper groupMapper;
    
    /**
     * Constructor required by Hibernate.
     */
    protected GroupMapping() {
    }
    
    /**
     * Creates a new Group Mapping with the specified regular expression and replacement.
     * @param regex the specified regular expression
     */
    protected GroupMapping(GroupMapper groupMapper, String regex, String replacement) {
        // The id is generated here rather than by the database, and neither string is checked
        // until bean validation requires both to be 1 to 255 characters.
        this.id = IDGenerator.createID().toString();
        this.groupMapper = groupMapper;
        this.regex = regex;
        this.replacement = replacement;
    }
    
    public String getId() {
        return this.id;
    }
    
    public String getRegex() {
        return this.regex;
    }
    
    /**
     * A changed regex takes effect on the next map call, since patterns are compiled there each
     * time.
     */
    public void setRegex(String regex) {
        this.regex = regex;
    }
    
    public String getReplacement() {
        return this.replacement;
    }
    
    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }
    
    public GroupMapper getGroupMapper() {
        return groupMapper;
    }
}
