/*
 * Supplies JAAS login module entries for the login-enabled realms that are OIDC realms. Each
 * becomes a SUFFICIENT entry for the realm's login module class, with the realm passed under
 * AUTH_REALM_OPTION. The realm factory is looked up fresh on each call, so no state is kept and
 * refresh is a no-op.
 */
package com.torrotix.security.authentication;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class OIDCLoginConfiguration extends Configuration {

    /**
     * This key has the same value as LoginConfiguration's, so login modules read their realm the
     * same way under either configuration.
     */
    public static final String AUTH_REALM_OPTION = "AuthenticationRealm";

    public OIDCLoginConfiguration() {
        super();
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
        try {
            List<AuthenticationRealm> realms = FactoryLookup.getAuthenticationRealmFactory()
                    .getAuthenticationRealmsWithLoginEnabled().stream()
                    .filter(AuthenticationRealm::isOIDC)
                    .collect(Collectors.toList());

            List<AppConfigurationEntry> entryList = new ArrayList<>();

            for (AuthenticationRealm realm : realms) {
                Map<String, Object> map = new HashMap<>();
                map.put(AUTH_REALM_OPTION, realm);
                // SUFFICIENT stops the login at the first module that succeeds, in the order the
                // factory returns the realms.
                AppConfigurationEntry entry = new AppConfigurationEntry(realm.getLoginModuleClassName(),
                        AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, map);

                entryList.add(entry);
            }
            // When no realm qualifies, the result is a zero-length array, not null.
            return entryList.toArray(new AppConfigurationEntry[0]);
        }
        catch (SecurityException e) {
            // Any other exception is wrapped in a SecurityException, so callers see only that
            // unchecked type.
            throw e;
        }
        catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }

    @Override
    public void refresh() {
        // no implementation
    }
}
