/*
 * Persists an authentication realm: a named record of which JAAS login module authenticates its
 * users, the authorization realms that then authorize them, the realm's place in the login order
 * (sortOrder), its lockout limit (allowedAttempts) and the login module's configuration as
 * name/value properties. The properties are AuthenticationRealmProperty entities owned by the
 * realm and saved with it through the cascading one-to-many mapping; "connection-password" and
 * "client-secret" are kept encrypted. A realm can be ghosted once, by giving it a non-zero date,
 * and never unghosted.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.authentication.UserUpdatingLoginModule;
import com.torrotix.security.authentication.internal.InternalLoginModule;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.ldap.OidcLdapProperties;
import com.torrotix.security.authentication.openid.OpenIDLoginModule;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.security.auth.spi.LoginModule;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Defines how users of one realm are authenticated.
 */
@Entity
@Table(name = "sec_authentication_realm")
public class AuthenticationRealm extends AbstractEntity<String> implements Named {
    private static final Logger log = Logger.getLogger(AuthenticationRealm.class);
    private static final long serialVersionUID = 1L;

    /** Realm property that turns logins through this realm off when "true". */
    public static final String LOGIN_DISABLED_PROPERTY = "login-disabled";

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 64)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;

    /**
     * Zero means not ghosted and any other value means ghosted.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    /**
     * The class name of the JAAS login module that authenticates users of this realm.
     */
    @Basic
    @NotNull
    @Length(min = 1, max = 1024)
    @Column(name = "login_module")
    private String loginModuleClassName;

    /**
     * Position in the login order; lower values are tried first.
     */
    @NotNull
    @Column(name = "sort_order")
    private int sortOrder;

    /**
     * Users of a read-only realm are maintained by an outside directory, not through this server.
     */
    @NotNull
    @Column(name = "read_only")
    @Type(type = "yes_no")
    private boolean readOnly;

    /**
     * Failed logins allowed before a user is locked out; zero or less turns lockout off.
     */
    @NotNull
    @Column(name = "allowed_attempts")
    private int allowedAttempts;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "sec_authn_realm_to_authz_realm",
            joinColumns = @JoinColumn(name = "sec_authentication_realm_id"),
            inverseJoinColumns = @JoinColumn(name = "sec_authorization_realm_id"))
    private Set<AuthorizationRealm> authorizationRealms;

    /**
     * Login module configuration properties.
     */
    @OneToMany(mappedBy = "id.realm", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    protected Set<AuthenticationRealmProperty> properties;

    /**
     * Required by hibernate.
     */
    protected AuthenticationRealm() {
    }

    /**
     * Starts with a new generated id, the given authorization realms and no properties; the
     * realm is not ghosted, not read-only, has sort order 0 and no lockout.
     */
    public AuthenticationRealm(String name, String loginModuleClassName,
            Collection<AuthorizationRealm> authorizationRealms) {
        this.id = IDGenerator.createID().toString();
        this.name = name;
        this.loginModuleClassName = loginModuleClassName;
        this.authorizationRealms = new HashSet<AuthorizationRealm>();
        if (authorizationRealms != null) {
            this.authorizationRealms.addAll(authorizationRealms);
        }
        this.properties = new HashSet<AuthenticationRealmProperty>();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGhosted() {
        return this.ghostedDate != 0L;
    }

    /**
     * One-way change from zero to non-zero only.
     */
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0L) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }

        if (ghostedDate == 0L) {
            throw new IllegalStateException("Cannot unghost an authentication realm.");
        }

        this.ghostedDate = ghostedDate;
    }

    public String getLoginModuleClassName() {
        return loginModuleClassName;
    }

    public void setLoginModuleClassName(String loginModuleClassName) {
        this.loginModuleClassName = loginModuleClassName;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getAllowedAttempts() {
        return allowedAttempts;
    }

    public void setAllowedAttempts(int allowedAttempts) {
        this.allowedAttempts = allowedAttempts;
    }

    /**
     * @return the live set of authorization realms of this realm
     */
    public Set<AuthorizationRealm> getAuthorizationRealms() {
        return authorizationRealms;
    }

    /**
     * Replaces the authorization realms with the given ones.
     */
    public void setAuthorizationRealms(Set<AuthorizationRealm> authorizationRealms) {
        if (this.authorizationRealms == null) {
            this.authorizationRealms = new HashSet<AuthorizationRealm>();
        }
        if (authorizationRealms != this.authorizationRealms) {
            this.authorizationRealms.clear();
        }
        if (authorizationRealms != null) {
            this.authorizationRealms.addAll(authorizationRealms);
        }
    }

    /**
     * True unless the login-disabled property is "true" (ignoring case).
     */
    public boolean isLoginEnabled() {
        return !Boolean.parseBoolean(getProperty(LOGIN_DISABLED_PROPERTY));
    }

    /**
     * True when users of this realm log in through an OpenID Connect provider: an OpenID realm,
     * or an LDAP realm whose login mechanism is one of the OIDC ones.
     */
    public boolean isOIDC() {
        boolean result = false;
        if (OpenIDLoginModule.class.getName().equals(loginModuleClassName)) {
            result = true;
        }
        else if (LdapLoginModule.class.getName().equals(loginModuleClassName)) {
            result = OidcLdapProperties.isOIDC(getProperty(OidcLdapProperties.LOGIN_MECHANISM));
        }
        return result;
    }

    /**
     * True when this realm accepts OpenID Connect logins only, so name-and-password logins skip
     * it: an OpenID realm, or an OIDC LDAP realm with force-openid set.
     */
    public boolean isForceOIDC() {
        boolean result = false;
        if (OpenIDLoginModule.class.getName().equals(loginModuleClassName)) {
            result = true;
        }
        else if (isOIDC()) {
            result = Boolean.parseBoolean(getProperty(OidcLdapProperties.FORCE_OPENID));
        }
        return result;
    }

    /**
     * True for realms whose users log in with a password stored by this server.
     */
    public boolean requiresPassword() {
        return InternalLoginModule.class.getName().equals(loginModuleClassName);
    }

    /**
     * True when this realm's login module can refresh stored users from its source.
     */
    public boolean allowsUpdateUsers() {
        boolean result = false;
        try {
            Class<?> c = Class.forName(loginModuleClassName);
            result = UserUpdatingLoginModule.class.isAssignableFrom(c);
        }
        catch (ClassNotFoundException | LinkageError e) {
            log.warn("Login module class not found: " + loginModuleClassName);
        }
        return result;
    }

    /**
     * Refreshes every live user of this realm through the realm's login module, committing after
     * each user. Does nothing for login modules that cannot update users.
     */
    public void updateUsers()
    throws Exception {
        LoginModule module = newLoginModule();
        if (module instanceof UserUpdatingLoginModule) {
            List<SecurityUser> users = new ArrayList<SecurityUser>();
            for (SecurityUser user : FactoryLookup.getUserFactory().getAllUsersInRealm(this)) {
                if (!user.isGhosted()) {
                    users.add(user);
                }
            }
            ((UserUpdatingLoginModule) module).updateUsers(this, users);
        }
        else {
            log.info(String.format("Login module %s of realm %s does not update users",
                    loginModuleClassName, name));
        }
    }

    /**
     * Loads the stored login module class and calls its no-argument constructor, returning a new
     * instance each time; reflective failures are rethrown as a RuntimeException naming the class.
     */
    public LoginModule newLoginModule() {
        String className = getLoginModuleClassName();

        try {
            Class<? extends LoginModule> c = Class.forName(className).asSubclass(LoginModule.class);

            return c.getDeclaredConstructor().newInstance();
        }
        catch (ClassCastException e) {
            throw new RuntimeException("Invalid login module class: " + className
                    + " - Not a LoginModule.");
        }
        catch (java.lang.InstantiationException e) {
            throw new RuntimeException("Invalid login module class: " + className
                    + " - Error creating new instance.");
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Invalid login module class: " + className +
                    " - No public no-argument constructor.");
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException("Invalid login module class: " + className +
                    " - Constructor threw exception.", e);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Invalid login module class: " + className +
                    " - Class does not exist.");
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException("Invalid login module class: " + className +
                    " - Class does not have no-argument constructor.");
        }
    }

    /**
     * Returns a new array snapshot of the properties.
     */
    public AuthenticationRealmProperty[] getProperties() {
        return this.properties.toArray(new AuthenticationRealmProperty[properties.size()]);
    }

    /**
     * Built afresh on each call, so edits to the returned map do not reach the realm.
     */
    public Map<String, String> getPropertyValueMap() {
        final Map<String, String> propertyMap = new HashMap<String, String>();
        for (AuthenticationRealmProperty property : getProperties()) {
            propertyMap.put(property.getName(), property.getValue());
        }

        return propertyMap;
    }

    /**
     * Sets the value of the property with the specified name. If it doesn't exist yet, a new
     * property is created.
     */
    public void setProperty(String name, String value) {
        boolean secure = isSecureProperty(name);

        AuthenticationRealmProperty property = getPropertyObject(name);

        if (property == null) {
            property = new AuthenticationRealmProperty(this, name, value);
            properties.add(property);
        }
        else {
            property.setValue(value);
        }

        try {
            property.setSecure(secure);
        }
        catch (GeneralSecurityException e) {
            log.error("Property encryption failed; property not set.", e);
            throw new TranslatableException("Property encryption failed; property not set.");
        }
    }

    /**
     * Passwords and client secrets are stored encrypted.
     */
    private boolean isSecureProperty(String name) {
        return "connection-password".equals(name) || "client-secret".equals(name);
    }

    /**
     * @return the value of the property, or null if there is none
     */
    public String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Gets the value of the specified property, or def if not set.
     */
    public String getProperty(String name, String def) {
        AuthenticationRealmProperty property = getPropertyObject(name);

        return property != null ? property.getValue() : def;
    }

    /**
     * Returns the property with the given name, or null when none matches.
     */
    protected AuthenticationRealmProperty getPropertyObject(String name) {
        AuthenticationRealmProperty result = null;

        if (properties != null) {
            for (AuthenticationRealmProperty property : properties) {
                if (property.getName().equals(name)) {
                    result = property;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "AuthenticationRealm: " + getName();
    }
}
