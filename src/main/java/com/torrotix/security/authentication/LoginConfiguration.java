/*
 * Supplies JAAS login module entries built from the authentication realms that have login enabled,
 * excluding realms that force OIDC. The admin user's realm is always added. Each realm becomes a
 * SUFFICIENT entry for its login module class, with the realm object passed as a module option.
 * The realms are read from the factory on every lookup, so nothing is cached and refresh has
 * nothing to do.
 */
package com.torrotix.security.authentication;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.persistence.AuthenticationRealmFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class LoginConfiguration extends Configuration {

    /**
     * This is the option key a login module uses to read its AuthenticationRealm from the options
     * map.
     */
    public static final String AUTH_REALM_OPTION = "AuthenticationRealm";
    public static final String SECONDARY_REALMS = "SecondStageRealms";

    /**
     * This factory is the only source of realms; it is package-private so it can be replaced in
     * tests.
     */
    AuthenticationRealmFactory authenticationRealmFactory;

    public LoginConfiguration() {
        this(FactoryLookup.getAuthenticationRealmFactory());
    }

    public LoginConfiguration(AuthenticationRealmFactory authenticationRealmFactory) {
        this.authenticationRealmFactory = authenticationRealmFactory;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
        try {
            Collection<AuthenticationRealm> realms = authenticationRealmFactory.getAuthenticationRealmsWithLoginEnabled();

            realms = realms.stream().filter(r -> !r.isForceOIDC()).collect(Collectors.toList());

            // The admin user's realm is added even when its login is disabled or it forces OIDC,
            // so the admin can always log in here; the contains check prevents adding it twice.
            if (!realms.contains(UserLookup.getAdminUser().getAuthenticationRealm())) {
                realms.add(UserLookup.getAdminUser().getAuthenticationRealm());
            }

            List<AppConfigurationEntry> entryList = new ArrayList<AppConfigurationEntry>();

            for (AuthenticationRealm realm : realms) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(AUTH_REALM_OPTION, realm);
                // SUFFICIENT means the first module that succeeds completes the login, so the
                // factory's realm order decides which realm is tried first.
                AppConfigurationEntry entry = new AppConfigurationEntry(realm.getLoginModuleClassName(),
                    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, map);

                entryList.add(entry);
            }
            return entryList.toArray(new AppConfigurationEntry[entryList.size()]);
        }
        catch (SecurityException e) {
            // SecurityException is passed through unchanged, and every other exception is wrapped
            // in one, so callers only have to handle this unchecked type.
            throw e;
        }
        catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    @Override
    public void refresh() {
        // do nothing
    }
}
