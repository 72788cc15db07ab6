/*
 * Database factory that creates, finds and lists ExternalEnvironment records through the Hibernate
 * session. createExternalEnvironment saves the new entity, then copies non-empty JSON parameters
 * into its property sheet, storing the ucd_password value only when ucd_user marks it as an auth
 * token. getAuthenticationTokenUsed reverses this: it takes the newest environment for an external
 * id, parses the stored password as JSON and looks up its token through the auth token factory.
 */
package com.torrotix.ds.subsys.deploy.config.ext_environment;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.AuthToken;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ExternalEnvironmentFactory
        extends DatabaseFactory {

    /**
     * Used only to resolve token strings in getAuthenticationTokenUsed.
     */
    private final AuthTokenFactory authTokenFactory;

    public ExternalEnvironmentFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory, AuthTokenFactory authTokenFactory) {
        super(securityResourceFactory, teamFactory);
        this.authTokenFactory = authTokenFactory;
        // A null token factory is rejected with NullPointerException during construction.
        Objects.requireNonNull(authTokenFactory);
    }

    public ExternalEnvironment createExternalEnvironment(String id, String name, PatternIntegrationProvider integrationProvider,
                                                         Environment environment, String extBlueprintId, String extBlueprintVersion,
                                                         String extBlueprintName, String extBlueprintUrl, String extConfigId,
                                                         String extConfigVersion, String extConfigName, JSONObject parameters) {

        // The id argument becomes the entity's externalId; the entity's own UUID is created by the
        // constructor.
        ExternalEnvironment result = new ExternalEnvironment(id, name, integrationProvider, environment, extBlueprintId,
                extBlueprintVersion, extBlueprintName, extBlueprintUrl, extConfigId, extConfigVersion, extConfigName);
        // The entity is saved before its properties are set, so the property values are added to
        // an already persistent sheet within the same session.
        getSession().save(result);
        if (parameters != null) {
            Iterator<String> iterator = parameters.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = JSONUtilities.getStringFromJsonObject(parameters, key);
                // Empty values are skipped, so a blank parameter creates no property.
                if (!StringUtil.isEmpty(value)) {
                    if ("ucd_password".equals(key)) {
                        // the password is only stored when it holds an auth token
                        String ucdUser = JSONUtilities.getStringFromJsonObject(parameters, "ucd_user");
                        if ("PasswordIsAuthToken".equals(ucdUser)) {
                            result.getPropSheet().setPropValue(key, value);
                        }
                    } else {
                        result.getPropSheet().setPropValue(key, value);
                    }
                }
            }
        }
        return result;
    }


    public ExternalEnvironment getExternalEnvironmentForId(UUID id) {
        return getEntityForId(ExternalEnvironment.class, id, "externalEnvironment");
    }

    public List<ExternalEnvironment> getExternalEnvironmentsForExternalId(String externalId) {
        Criteria criteria = getSession().createCriteria(ExternalEnvironment.class);
        criteria.add(Restrictions.eq("externalId", externalId));
        // Newest first, so index 0 is the most recently created environment for the external id.
        criteria.addOrder(Order.desc("dateCreated"));
        return criteria.list();
    }

    /**
     * Returns null when no environment, no token-type credentials or no matching token is found.
     */
    public AuthToken getAuthenticationTokenUsed(String externalId) {
        AuthToken token = null;
        List<ExternalEnvironment> externalEnvironments = getExternalEnvironmentsForExternalId(externalId);
        if (externalEnvironments != null && !externalEnvironments.isEmpty()) {
            // Only the newest environment is checked, even if older ones with the same external id
            // hold a token.
            ExternalEnvironment externalEnvironment = externalEnvironments.get(0);
            PropSheet propSheet = externalEnvironment.getPropSheet();
            if (propSheet != null) {
                PropValue ucdUserPropValue = propSheet.getPropValueObject("ucd_user");
                if (ucdUserPropValue != null && "PasswordIsAuthToken".equals(ucdUserPropValue.getValue())) {
                    PropValue ucdTokenPropValue = propSheet.getPropValueObject("ucd_password");
                    if (ucdTokenPropValue != null) {
                        String jsonString = ucdTokenPropValue.getValue();
                        try {
                            // The password value is expected to be a JSON object; for example
                            // {"token":"abc"} leads to a lookup of "abc", while a missing token
                            // key gives an empty string and no lookup.
                            JSONObject jsonObject = new JSONObject(jsonString);
                            String tokenString = jsonObject.optString("token");
                            if (!StringUtil.isEmpty(tokenString)) {
                                token = authTokenFactory.getAuthTokenByToken(tokenString);
                            }
                        } catch(Exception ignored) {
                            token = null;
                        }
                    }
                }
            }
        }
        return token;
    }

    public ExternalEnvironment getExternalEnvironmentForName(String name) {
        return (ExternalEnvironment) getEntityForName(ExternalEnvironment.class, name);
    }

    @SuppressWarnings("unchecked")
    public List<ExternalEnvironment> getAllExternalEnvironments() {
        // No restriction is applied, so ghosted records are included as well.
        Criteria criteria = getSession().createCriteria(ExternalEnvironment.class);
        List<ExternalEnvironment> result = criteria.list();
        return result;
    }
}
