/*
 * Persists a user account that belongs to an authentication realm, along with its login state,
 * hashed password and free-form name/value properties. Several values come in pairs of a persisted
 * column and a transient override. Getters prefer the override for failed attempts and IP address,
 * and cache the first persisted read for last login date. persistTransientFields copies the IP
 * override into its column before each insert or update. Passwords are hashed once in the
 * constructor and later only checked through the crypto wrapper, while equality and hashing use
 * the realm id and the trimmed name rather than the generated id.
 */
package com.torrotix.security;

import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A security user.
 */
@Entity
@Table(name = "sec_user")
public class SecurityUser extends AbstractEntity<String> implements Principal, Named {
    private static final long serialVersionUID = 5213848455014653270L;

    /**
     * A random id generated in the public constructor; it takes no part in equals or hashCode.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    /**
     * Holds the hash made in the constructor, never the clear text. updatable = false keeps it out
     * of UPDATE statements, so it is written only when the row is first inserted.
     */
    @Basic
    @Length(max = 255)
    @Column(name = "password", updatable = false)
    private String password;

    @Basic
    @Length(max = 255)
    @Column(name = "actual_name")
    private String actualName;
 
    @Basic
    @Length(max = 255)
    @Column(name = "email")
    private String email;

    @Basic
    @Length(max = 20)
    @Column(name = "phone_number")
    private String phone;

    @Basic
    @Length(max = 255)
    @Column(name = "im_id")
    private String imId;

    /**
     * Persisted count, used by getFailedAttempts and isLockedOut only while no transient override
     * is set.
     */
    @Basic
    @NotNull
    @Column(name = "failed_attempts")
    private int failedAttempts;

    /**
     * Zero means not ghosted; setGhostedDate makes that one-way.
     */
    @Basic
    @NotNull
    @Column(name = "ghosted_date", updatable = false)
    private long ghostedDate;

    /**
     * Owned by this user: with cascade ALL plus orphanRemoval, a property that setPropertyValue
     * takes out of this list is deleted from its table too.
     */
    @OneToMany(mappedBy = "user", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private List<SecurityUserProperty> userProperties;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sec_authentication_realm_id")
    private AuthenticationRealm authenticationRealm;

    @Column(name = "last_ip_address")
    private String ipAddress;

    @Column(name = "last_login_date")
    private Long lastLoginDate;

    /**
     * Stored as a Y or N character through Hibernate's yes_no type.
     */
    @Column(name = "is_system")
    @NotNull
    @Type(type = "yes_no")
    private boolean isSystem;

    @Basic
    @NotNull
    @Column(name = "security_version", updatable = false)
    private int securityVersion;

    /**
     * Cache and override for lastLoginDate; see getLastLoginDate.
     */
    @Transient
    private transient Long transientLastLoginDate;

    /**
     * Held only in memory and never written to the database.
     */
    @Transient
    private transient boolean isOverrideMaintenanceMode;

    @Transient
    private transient Integer transientFailedAttempts;

    @Transient
    private transient String transientIpAddress;

    /**
     * Being transient, it is null after deserialization or after the no-arg constructor, so it is
     * always read through getCrypto.
     */
    @Transient
    private transient CryptStringUtilWrapper crypto;

    protected SecurityUser() {
    }

    public SecurityUser(AuthenticationRealm authenticationRealm, String name, String password)
            throws AirSecurityException {
        this(authenticationRealm, name, password, CryptStringUtilWrapper.INSTANCE);
    }

    /**
     * Realm and name are validated before the id is made. The password is hashed only when
     * non-empty, so a user created with a null or empty password keeps a null hash and
     * checkPassword always returns false for it. Hashing failures are wrapped in
     * AirSecurityException.
     */
    protected SecurityUser(AuthenticationRealm authenticationRealm, String name, String password, CryptStringUtilWrapper crypto)
            throws AirSecurityException {
        this.crypto = Objects.requireNonNull(crypto);

        if (authenticationRealm == null) {
            throw new NullPointerException("AuthenticationRealm is required.");
        }

        setName(name);
        this.id = IDGenerator.createID().toString();
        this.userProperties = new ArrayList<SecurityUserProperty>();
        this.authenticationRealm = authenticationRealm;

        if (StringUtils.isNotEmpty(password)) {
            try {
                this.password = crypto.hash(password);
            }
            catch (Exception e) {
                throw new AirSecurityException("Unable to encrypt new user password.", e);
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Null throws NullPointerException and whitespace-only throws IllegalArgumentException.
     * Otherwise the trimmed form is kept, so "  ops1 " becomes "ops1" and equals a user named
     * "ops1" in the same realm.
     */
    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Blank name not allowed");
        }

        this.name = name.trim();
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    /**
     * The actual name is added only when it is set and differs from the login name: "ops1" with
     * actual name "Ops Team" gives "Ops Team (ops1)", and an empty actual name gives just "ops1".
     */
    public String getDisplayName() {
        String result = name;
        if (!StringUtils.isEmpty(actualName) && !name.equals(actualName)) {
            result = actualName + " (" + name + ")";
        }
        return result;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public AuthenticationRealm getAuthenticationRealm() {
        return authenticationRealm;
    }

    public int getFailedAttempts() {
        // An override set by setTransientFailedAttempts wins over the persisted count, even when
        // it is zero.
        return ObjectUtils.defaultIfNull(this.transientFailedAttempts, this.failedAttempts);
    }

    /**
     * A realm limit of zero or less turns lockout off. With a limit of 3, two failed attempts
     * leave the user unlocked and three lock it.
     */
    public boolean isLockedOut() {
        int allowedAttempts = this.authenticationRealm.getAllowedAttempts();
        return (allowedAttempts > 0) && (getFailedAttempts() >= allowedAttempts);
    }

    public boolean isGhosted() {
        return (this.getGhostedDate() != 0);
    }

    public boolean isSystem() {
        return isSystem;
    }

    public long getGhostedDate() {
        return this.ghostedDate;
    }

    /**
     * Once a non-zero date is stored, setting zero throws IllegalStateException; changing it to
     * another non-zero date is allowed.
     */
    public void setGhostedDate(long ghostedDate) {
        if ((ghostedDate == 0) && (this.ghostedDate != 0)) {
            throw new IllegalStateException("Cannot unghost a user");
        }

        this.ghostedDate = ghostedDate;
    }

    public String getIpAddress() {
        // Gives the transient address when set, else the persisted one, which may be null.
        return Objects.toString(transientIpAddress, ipAddress);
    }

    public void setPersistentIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getSecurityVersion() {
        return this.securityVersion;
    }

    /**
     * Only the field changes; the column is not updatable, so the new value is never written back.
     */
    public void updateTransientSecurityVersion(int newSecurityVersion) {
        this.securityVersion = newSecurityVersion;
    }

    /**
     * Caches the persisted value on the first read and keeps returning it. If the column holds
     * 1000, the first call returns 1000, and after setPersistentLastLoginDate(2000) this still
     * returns 1000 while getPersistentLastLoginDate returns 2000, unless setTransientLastLoginDate
     * replaces the cache.
     */
    public Long getLastLoginDate() {
        if (transientLastLoginDate == null) {
            transientLastLoginDate = lastLoginDate;
        }
        return transientLastLoginDate;
    }

    public Long getPersistentLastLoginDate() {
        return lastLoginDate;
    }

    public void setPersistentLastLoginDate(Long lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    /**
     * Return true if the unencrypted password matches the stored database password.
     */
    public boolean checkPassword(String decryptedPassword) {
        // A missing stored hash never matches, whatever text is given.
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        // The crypto wrapper compares the plain text with the stored hash.
        return getCrypto().validate(decryptedPassword, password);
    }

    /**
     * Returns true if the stored password should be re-encoded.
     */
    public boolean reencodePassword() {
        // With no stored hash there is nothing to rehash; otherwise the wrapper decides from the
        // hash itself.
        if (StringUtils.isEmpty(password)) {
            return false;
        }

        return getCrypto().shouldReencode(password);
    }

    /**
     * Returns the value of the property with the given name
     */
    public String getPropertyValue(String name) {
        // Builds the whole map on every call and returns null for an unknown name.
        return getProperties().get(name);
    }

    /**
     * Returns a map of the properties on this user.
     */
    public Map<String, String> getProperties() {
        // A fresh map each time, so changing it does not change the user; setPropertyValue does
        // that.
        Map<String, String> result = new HashMap<String, String>();
        for (SecurityUserProperty property : userProperties) {
            result.put(property.getName(), property.getValue());
        }
        return result;
    }

    /**
     * Sets the property on this user with the given value.
     */
    public void setPropertyValue(String name, String value) {
        // A null value removes the first property with that name; when there is none, nothing
        // changes.
        if (value == null) {
            Iterator<SecurityUserProperty> i = userProperties.iterator();
            while (i.hasNext()) {
                if (i.next().getName().equals(name)) {
                    i.remove();
                    return;
                }
            }
        }
        else {
            // A non-null value overwrites the property of that name or appends a new one owned by
            // this user, keeping names unique as the property table's constraint on name and user
            // requires.
            for (SecurityUserProperty property : userProperties) {
                if (property.getName().equals(name)) {
                    property.setValue(value);
                    return;
                }
            }

            userProperties.add(new SecurityUserProperty(this, name, value));
        }
    }

    public boolean getOverrideMaintenanceMode() {
        return this.isOverrideMaintenanceMode;
    }

    public void setOverrideMaintenanceMode(boolean isOverrideMaintenanceMode) {
        this.isOverrideMaintenanceMode = isOverrideMaintenanceMode;
    }

    /**
     * Get the transient (non-persisted) last login date.
     */
    public Long getTransientLastLoginDate() {
        return transientLastLoginDate;
    }

    /**
     * Set the transient last login date.
     */
    public void setTransientLastLoginDate(Long transientLastLoginDate) {
        this.transientLastLoginDate = transientLastLoginDate;
    }

    /**
     * Set the transient (non-persisted) failed attempts value.
     */
    public void setTransientFailedAttempts(Integer transientFailedAttempts) {
        this.transientFailedAttempts = transientFailedAttempts;
    }

    /**
     * Set the transient (non-persisted) ipAddress
     */
    public void setTransientIpAddress(String ipAddress) {
        this.transientIpAddress = ipAddress;
    }

    /**
     * Runs before insert and update so that an address from setTransientIpAddress reaches the
     * column. The override is then cleared, and getIpAddress keeps returning the same value from
     * the persisted field.
     */
    @PrePersist
    @PreUpdate
    public void persistTransientFields() {
        if (transientIpAddress != null) {
            this.ipAddress = transientIpAddress;
            this.transientIpAddress = null;
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "User: " + getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Users are equal when they share realm id and name, whatever their generated ids.
        if (obj instanceof SecurityUser) {
            SecurityUser rhs = (SecurityUser) obj;

            return getAuthenticationRealm().getId().equals(
                    rhs.getAuthenticationRealm().getId())
                    && getName().equals(rhs.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the realm id and name hashes with the usual 31 multiplier, the same values equals
        // compares, so hash-based collections agree with equals.
        int hash = 13;

        hash = 31 * hash + getAuthenticationRealm().getId().hashCode();
        hash = 31 * hash + getName().hashCode();

        return hash;
    }

    /**
     * Falls back to the shared INSTANCE when crypto is null and stores it, so later calls skip the
     * check.
     */
    protected CryptStringUtilWrapper getCrypto() {
        CryptStringUtilWrapper w = crypto;
        if (w == null) {
            crypto = w = CryptStringUtilWrapper.INSTANCE;
        }
        return w;
    }
}
