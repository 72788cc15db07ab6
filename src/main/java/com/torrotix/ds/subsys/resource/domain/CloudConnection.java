/*
 * Holds the address, login and description of a cloud connection, together with its own property
 * definitions and values, as a secured entity that can be ghosted. The password column holds
 * whatever setPassword stored, and the constructors always encrypt the caller's text first.
 * Changes to url or username are checked through the virtual resource factory so that no other
 * connection has the same url and username, matching the table's unique constraint. Deletion is
 * marked by a ghosted date that can be set only once; because that date is part of the unique key,
 * a ghosted row and a live row may share a url and username.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Stores connection details for a cloud.
 * 
 */
@Entity
@Table(name = "ds_cloud_connection",
       uniqueConstraints = @UniqueConstraint(columnNames = {"url", "username", "ghosted_date"}))
public class CloudConnection extends SecuredAbstractEntity implements Ghostable {
    /*
     * Class members
     */
	private static final long serialVersionUID = -88268645372158769L;

    /*
     * Instance members
     */
    /**
     * The identifier
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * The name
     */
    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * The address
     */
    @NotNull
    @Column(name = "url")
    @Length(max = 255)
    private String url;

    /**
     * The username
     */
    @NotNull
    @Column(name = "username")
    @Length(max = 255)
    private String username;

    /**
     * The user password
     */
    @NotNull
    @Column(name = "password")
    @Length(max = 255)
    private String password;

    /**
     * The description
     */
    @Column(name = "description")
    @Length(max = 1000)
    private String description;
    
    /**
	 * Was this object ghosted (deleted)?
	 * 
	 * <p>Non-zero = ghosted. Zero = NOT ghosted. </p>
	 */
	@NotNull
	@Column(name = "ghosted_date")
	private long ghostedDate;

    /**
     * The property definitions for this cloud connection
     */
    @NotNull
    @OneToOne
    @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name="prop_sheet_def_id", updatable=false)
    private PropSheetDef propSheetDef;

    /**
     * The property values for this cloud connection
     */
    @NotNull
    @OneToOne
    @Cascade({ CascadeType.SAVE_UPDATE, CascadeType.DELETE })
    @JoinColumn(name="prop_sheet_id", updatable=false)
    private PropSheet propSheet;

    /**
     * Constructor for Hibernate
     * 
     */
    protected CloudConnection() {
        // Nothing to do
    }
    
    /**
     * Constructor
     * 
     * @param url The url
     * @param username The username
     * @param password The password
     * @param resource The parent secured resource
     * @throws GeneralSecurityException 
     */
    protected CloudConnection(String url, String username, String password, SecurityResource resource)
    throws GeneralSecurityException {
        // Derives the name from the login: username "svc" and url "host1" give the name
        // "svc@host1".
        this(username + "@" + url, url, username, password, resource);
    }

    /**
     * Constructor
     * 
     * @param name The name
     * @param url The url
     * @param username The userName
     * @param password The password
     * @param resource The parent secured resource
     * @throws GeneralSecurityException 
     */
    public CloudConnection(String name, String url, String username, String password, SecurityResource resource)
    throws GeneralSecurityException {
        // The parent secured resource goes to the superclass before any field is set. The new
        // propSheetDef and propSheet belong to this connection, and the cascade settings save and
        // delete them along with it.
        super(resource);

        // Set the values
        this.id = IDGenerator.createID();
        this.propSheetDef = PropSheetDef.create();
        this.propSheet = PropSheet.create();

        // Rejects a name containing control characters before the name, url or password are
        // stored.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.url = url;
        this.username = username;
        // Passes true, so the caller's plain password is encrypted before storage.
        setPassword(password, true);
    }
    
    /**
     * Sets the password, encrypting it first iff specified.
     * 
     * @param password The password (as received from the user)
     * @param encrypt Was the password received from the user (true), or encrypted already (false)?
     * @throws GeneralSecurityException Encrypt/decrypt failed
     */
    public void setPassword(String password, boolean encrypt)
    throws GeneralSecurityException {
        // Hands the decrypted current password and the new value to assertFieldEdit before
        // anything changes; if either call throws, the stored password stays as it was.
        assertFieldEdit(CryptStringUtil.decrypt(this.password), password);
        // With encrypt true, the encrypted form of the given text is stored. With false, the text
        // is stored unchanged, for a value that is already encrypted.
        if (encrypt) {
            this.password = CryptStringUtil.encrypt(password);
        }
        else {
            this.password = password;
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return The name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.  Also changes the name of the security resource.
     * 
     * @param name The name
     */
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        assertFieldEdit(this.name, name);
        // Renames the security resource first and then this field, so both carry the same name
        // after a successful call.
        getSecurityResource().setName(name);
        this.name = name;
    }

    /**
     * @return The url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets a new address. Must be unique per [url, username, ghostedDate] combination.
     * @param url The url
     */
    public void setUrl(String url) {
        assertFieldEdit(this.url, url);
        // Looks up any connection with the new url and the current username. A hit that equals
        // this object is allowed, so setting the current url again passes.
        CloudConnection duplicateCheck 
            = getVirtualResourceFactory().getCloudConnectionForUrlAndUsername(url, this.username);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException(
                    "The name %s is already in use by another resource template.", this.name);
        }
        // Assigned only after the check passes, so a clash leaves url unchanged.
        this.url = url;
    }

    /**
     * @return The username
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * Sets a new username. Must be unique per [url, username, ghostedDate] combination.
     * @param username The username
     */
    public void setUsername(String username) {
        assertFieldEdit(this.username, username);
        // Same check as setUrl, but with the current url and the new username.
        CloudConnection duplicateCheck 
            = getVirtualResourceFactory().getCloudConnectionForUrlAndUsername(this.url, username);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException(
                    "The name %s is already in use by another resource template.", this.name);
        }
        this.username = username;
    }

    /**
     * @return The encrypted password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description
     */
    public void setDescription(String description) {
        assertFieldEdit(this.description, description);
        this.description = description;
    }

    /**
     * @see com.torrotix.ds.security.Ghostable#isDeleted()
     */
    @Override
    public boolean isDeleted() {
        // Zero is the only not-deleted value; any other number, even a negative one, counts as
        // deleted.
        return this.ghostedDate != 0;
    }

    /**
     * Sets ghostedDate to the passed value.  If the entity is currently ghosted, will instead
     * throw an UnsupportedOperationException
     * 
     * @param ghostedDate The date when this object was ghosted (deleted)
     */
    public void setGhostedDate(long ghostedDate) {
        // make sure ghostedDate hasn't been set before - can only be set once
        if (this.ghostedDate != 0) {
            // Once the date is non-zero it is fixed. A call that passes 0 to a live entity leaves
            // it live and still settable later.
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    /**
     * Gets the property definitions
     * 
     * @return the property definitions
     */
    public PropSheetDef getPropSheetDef() {
        return this.propSheetDef;
    }

    /**
     * Gets the property values
     * 
     * @return the property values
     */
    public PropSheet getPropSheet() {
        return this.propSheet;
    }

    /**
     * Return the virtual resource factory, for making changes to this object or any other.
     * @return The factory
     */
    private VirtualResourceFactory getVirtualResourceFactory() {
        // Looked up on each call instead of being kept in a field of the entity.
        return FactoryLookup.getVirtualResourceFactory();
    }
}
