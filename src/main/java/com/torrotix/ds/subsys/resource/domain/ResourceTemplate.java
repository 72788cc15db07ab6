/*
 * Persistent, soft-deletable definition of a resource structure: with no application it is a
 * resource template, with one it is a blueprint, and templates nest through a parent link.
 * Construction validates the name, rejects a name already used in the same application scope
 * (checked as the system user), makes the parent's property sheet the template of its own, and
 * refuses a parent from another application or a blueprint parent for a resource template.
 * Renaming carries the new name to the security resource and, when the base resource belongs to
 * this template, to that resource. Permission and read checks for blueprints are answered by the
 * owning application.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Definition of a resource structure. 
 *
 */
@Entity
@Table(name = "ds_resource_template", 
    uniqueConstraints = @UniqueConstraint(
        columnNames = {"name", "ghosted_date"}))
public class ResourceTemplate extends SecuredAbstractEntity implements Ghostable {
    private static final long serialVersionUID = -88268645372158769L;
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    @Column(name = "description")
    @Length(max = 1000)
    private String description;
    
    // Zero means live and any other value means deleted; with the unique constraint on name and
    // ghosted_date the database allows only one live row per name, while deleted rows are told
    // apart by their dates.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;
    
    // Not updatable, so the parent set at construction is never changed by a later update; the
    // same holds for the application below.
    @ManyToOne
    @JoinColumn(name = "parent_id", updatable = false)
    private ResourceTemplate parentResourceTemplate;
    
    // Inverse side of the parent link, walked recursively by getAllDescendantTemplatesAndSelf.
    @OneToMany(mappedBy = "parentResourceTemplate")
    private Set<ResourceTemplate> childResourceTemplates;
    
    @ManyToOne
    @JoinColumn(name = "application_id", updatable = false)
    private Application application;
    
    // Created in the constructor and saved or deleted together with the template through the
    // cascade; the property sheet below works the same way.
    @NotNull
    @OneToOne
    @Cascade(value = { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name = "prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef;
    
    @NotNull
    @OneToOne
    @Cascade(value = { CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    private PropSheet propSheet;
    
    // Not persisted, so every constructor, including the one used when loading from the database,
    // must set it.
    @Transient
    private final transient ResourceTemplateFactory resTempFact;
    

    protected ResourceTemplate() {
        this(FactoryLookup.getResourceTemplateFactory());
    }
    

    protected ResourceTemplate(String name, SecurityResource resource, ResourceTemplate parent,
            Application application) {
        this(name, resource, parent, application, FactoryLookup.getResourceTemplateFactory());
    }
    
    
    // The application is assigned before checkForDuplicates because the duplicate lookup is scoped
    // by it. Examples: a parent blueprint of application A with a child of application B fails the
    // first check; a parent blueprint with a child that has no application fails the second; a
    // parent resource template with a child blueprint is allowed.
    protected ResourceTemplate(String name, SecurityResource resource, ResourceTemplate parent,
            Application application, ResourceTemplateFactory resTempFact) {
        super(resource);
        
        this.resTempFact = resTempFact;
        
        this.id = IDGenerator.createID();
        this.childResourceTemplates = new HashSet<ResourceTemplate>();
        this.propSheetDef = PropSheetDef.create();
        this.propSheet = PropSheet.create();
        
        Validate.validateSafePathName(name);
        this.name = name;
        this.application = application;
        
        checkForDuplicates(name);
        
        if (parent != null) {
            this.parentResourceTemplate = parent;
            this.getPropSheet().setTemplate(parent.getPropSheet());
            
            if (parent.application != null && this.application != null
                    && !parent.application.equals(this.application)) {
                throw new RuntimeException(
                    "Resource Templates cannot have a parent from a different application.");
            }
            else if (parent.application != null && this.application == null) {
                throw new RuntimeException(
                    "Resource Templates cannot have a blueprint as a parent.");
            }
        }
    }
    
    
    private ResourceTemplate(ResourceTemplateFactory resTempFact) {
        this.resTempFact = resTempFact;
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    // The rename and its propagation happen only when assertFieldEdit returns true; this.name is
    // assigned last, so a failing validation or duplicate check leaves the stored name unchanged.
    public void setName(String name) {
        if (assertFieldEdit(this.name, name)) {
            Validate.validateSafePathName(name);
            checkForDuplicates(name);
            
            getSecurityResource().setName(name);
            
            Resource resource = getResource();
            // Only the base resource that points back to this template is renamed, as the system
            // user, and the caller's user is restored even if that rename throws.
            if (this.equals(resource.getResourceTemplate())) {
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    resource.setName(name);
                }
                finally {
                    UserLookup.setUser(user);
                }
            }
            
            this.name = name;
        }
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        assertFieldEdit(this.description, description);
        
        this.description = description;
    }
    
    // Asks the factory each time rather than keeping a reference.
    public Resource getResource() {
        return getResourceFactory().getBaseResourceForTemplate(this);
    }
    
    @Override
    public boolean isDeleted() {
        return ghostedDate != 0;
    }
    
    // Only one change is accepted: once a nonzero date is stored any further call throws, while
    // setting 0 on a live template leaves it live.
    public void setGhostedDate(long ghostedDate) {
        // Can only set deleted if it is currently not deleted
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        
        this.ghostedDate = ghostedDate;
    }
    
    public Application getApplication() {
        return this.application;
    }
    
    public ResourceTemplate getParentResourceTemplate() {
        return this.parentResourceTemplate;
    }
    
    // Follows parent links to the top, which is the same template as the last element of
    // getAllAncestorTemplatesAndSelf.
    public ResourceTemplate getRootResourceTemplate() {
        ResourceTemplate result = this;
        
        while (result.getParentResourceTemplate() != null) {
            result = result.getParentResourceTemplate();
        }
        
        return result;
    }
    
    // Ordered from this template up to the root.
    public List<ResourceTemplate> getAllAncestorTemplatesAndSelf() {
        List<ResourceTemplate> result = new ArrayList<ResourceTemplate>();
        
        ResourceTemplate current = this;
        while (current != null) {
            result.add(current);
            current = current.getParentResourceTemplate();
        }
        
        return result;
    }
    
    // Depth-first and pre-order: each template appears before all of its descendants.
    public List<ResourceTemplate> getAllDescendantTemplatesAndSelf() {
        List<ResourceTemplate> result = new ArrayList<ResourceTemplate>();
        result.add(this);
        
        for (ResourceTemplate child : childResourceTemplates) {
            result.addAll(child.getAllDescendantTemplatesAndSelf());
        }
        
        return result;
    }
    
    public PropSheetDef getPropSheetDef() {
        return this.propSheetDef;
    }
    
    public PropSheet getPropSheet() {
        return this.propSheet;
    }
    
    // Keyed by resource path; resources without a property sheet definition are left out, and a
    // repeated path keeps the later entry.
    public Map<String, PropSheetDef> getResourcePropSheetDefs() {
        Map<String, PropSheetDef> result = new HashMap<String, PropSheetDef>();
        for (Resource resource : getResourceFactory().
            getAllResourcesForResourceTemplate(this)) {
            
            PropSheetDef propSheetDef = resource.getPropSheetDef();
            if (propSheetDef != null) {
                result.put(resource.getPath(), propSheetDef);
            }
        }
        
        return result;
    }
    
    @Override
    public boolean hasAction(Action action) {
        boolean result = false;
        
        if (this.application != null) {
            result = this.application.hasAction("Manage Blueprints");
        }
        else {
            result = super.hasAction(action);
        }
        
        return result;
    }
    
    @Override
    public boolean hasAction(String actionName) {
        Action action = FactoryLookup.getActionFactory().
            getActionByNameAndResourceType(actionName, this.getResourceType());
        
        return hasAction(action);
    }
    
    @Override
    public boolean hasRead() {
        boolean result = false;
        
        if (this.application != null) {
            result = this.application.hasRead();
        }
        else {
            result = super.hasRead();
        }
        
        return result;
    }
    
    // Removes the first occurrence of "/" plus the root template's name, quoted so regex
    // characters in the name match literally. Example: with root template "web", "/web/db/x"
    // becomes "/db/x".
    public String getPathWithoutOldestAncestorTemplate(String resTempPath) {
        ResourceTemplate template = this;
        while (template.getParentResourceTemplate() != null) {
            template = template.getParentResourceTemplate();
        }
        String escapedResTemplateName = Pattern.quote(template.getName());
        resTempPath = resTempPath.replaceFirst("/" + escapedResTemplateName, "");
        return resTempPath;
    }
    
    // Scoped by application, so the same name is not rejected here when the other template is in a
    // different application or is a resource template while this is a blueprint; finding this
    // template itself is not a duplicate.
    private void checkForDuplicates(String name) {
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            ResourceTemplate duplicateCheck =
                resTempFact.getResourceTemplateForName(name, this.application);
            if (duplicateCheck != null && !duplicateCheck.equals(this)) {
                if (this.application == null) {
                    throw new TranslatableException("The name %s is already in " +
                        "use by another resource template.", name);
                }
                else {
                    throw new TranslatableException("The name %s is already in " +
                        "use by another blueprint.", name);
                }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    // Delegates to the factory query for every resource created from this template.
    public List<Resource> getAllResources() {
        return getResourceFactory().getAllResourcesForResourceTemplate(this);
    }
}
