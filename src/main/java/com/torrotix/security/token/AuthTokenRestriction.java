/*
 * Defines a named, persisted set of verb-and-URL rules that limit what an auth token may reach.
 * Changing the name or description requires the "Manage Auth Token Restrictions" permission. Names
 * are checked for control characters and for clashes with other stored restrictions. Rules are
 * held in a list capped at MAX_RESTRICTIONS, and clearing them deletes each one through the
 * restriction factory.
 */
package com.torrotix.security.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.Named;
import com.torrotix.security.persistence.AuthTokenRestrictionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_auth_token_restriction",
       uniqueConstraints = {
           @UniqueConstraint(columnNames = {"name"})
       })
public class AuthTokenRestriction implements Named {
    // Upper bound on the rule list, checked in addRestriction; the error text there repeats this
    // number, so both must change together.
    public static final int MAX_RESTRICTIONS = 30; 
    
    @Id 
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max=255)
    private String name;
    
    @Column(name = "description")
    @Length(max=255)
    private String description;
    
    // Zero means not ghosted; setGhostedDate accepts a value only while the field is still zero.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;
    
    @OneToMany(mappedBy = "restriction")
    private List<VerbToUrl> restrictionList;

    // Builds an instance through the int constructor, which assigns fields directly and so skips
    // the permission, control-character and duplicate-name checks in setName.
    public static AuthTokenRestriction createTransientInstance() {
        return new AuthTokenRestriction(0);
    }
    
    @SuppressWarnings("unused")
    protected AuthTokenRestriction() {
        
    }
    
    @SuppressWarnings("unused")
    protected AuthTokenRestriction(int i) {
        this.id = IDGenerator.createID();
        this.restrictionList = new ArrayList<>();
        this.name = "tempName";
        this.description = "";
    }
    
    // Goes through setName, so creating a restriction requires the manage permission and a name
    // not used by another stored restriction; the description is stored without a permission
    // check.
    public AuthTokenRestriction(String name, String description) {
        id = IDGenerator.createID();
        setName(name);
        this.description = description;
        restrictionList = new ArrayList<>();
    }
    
    public UUID getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Auth Token Restrictions");

        Validate.checkStringForControlCharacters(name);
        duplicateNameCheck(name);
        
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Auth Token Restrictions");
        this.description = description;
    }
    
    public long getGhostedDate() {
        return ghostedDate;
    }

    public void setGhostedDate(long ghostedDate) {
        // Example: starting from 0, setting 500 succeeds; any later call, even with 500 again,
        // throws.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        
        this.ghostedDate = ghostedDate;
    }
    
    public List<VerbToUrl> getRestrictionList() {
        return restrictionList;
    }

    public void addRestriction(VerbToUrl restriction) {
        restrictionList.add(restriction);
        
        if (restrictionList.size() > MAX_RESTRICTIONS) {
            throw new TranslatableException("Cannot restrict auth token on more than 30 urls");
        }
    }
    
    // Each rule is deleted through the factory before the list is emptied, so the stored rows and
    // the in-memory list are both cleared.
    public void clearRestrictions() {
        for (VerbToUrl vtu : restrictionList) {
            getAuthTokenRestrictionFactory().deleteVerbToUrl(vtu);
        }
        restrictionList.clear();
    }
    
    private void duplicateNameCheck(String name) {
        AuthTokenRestriction duplicate = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForName(name);
        // A stored restriction that equals this one is not a clash, so setting the current name
        // again passes.
        if (duplicate != null && !duplicate.equals(this)) {
            throw new TranslatableException("An auth token restriction named %s already exists.", name);
        }
    }

    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }
}
