/*
 * Concrete provider for a ULandscaper connection, stored under its own discriminator value. Its
 * URL, user, password and admin-credentials flag live in the inherited property sheet under the
 * key constants below. Connection checks are delegated to a ULandscaperFactory built from this
 * provider, and failures can be turned into user hints.
 */
package com.torrotix.ds.domain.integration.pattern;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.domain.integration.IntegrationProvider;
import com.torrotix.ds.domain.integration.IntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("PatternIntegrationProvider")
public class PatternIntegrationProvider extends IntegrationProvider<PatternIntegrationProvider> {

    private static final long serialVersionUID = 3034423360233955484L;

    public static final String LANDSCAPER_URL = "landscaperUrl";
    public static final String LANDSCAPER_USER = "landscaperUser";
    public static final String LANDSCAPER_PASSWORD = "landscaperPassword";
    public static final String LANDSCAPER_USE_ADMIN_CREDENTIALS = "useAdminCredentials";

    public static PatternIntegrationProvider create() {
        // This is the only way to build a new instance from outside; the int goes to the base
        // constructor, which ignores it.
        return new PatternIntegrationProvider(42);
    }

    /**
     * Used by the persistence layer to load existing rows.
     */
    protected PatternIntegrationProvider() {}

    private PatternIntegrationProvider(int placeholder) {
        super(placeholder);
    }

    @Override
    public void checkConnection() throws Exception {
        new ULandscaperFactory(this).checkConnection();
    }

    @Override
    public List<String> getHelpOnConnectionException(Exception ex) {
        List<String> result = new ArrayList<String>();
        // Only the cause is inspected. A cause whose text contains Unauthorized, such as 401
        // Unauthorized, yields one translated hint; a missing cause or any other text yields an
        // empty list.
        if (ex.getCause() != null) {
            String msg = ex.getCause().toString();
            if (msg.contains("Unauthorized")) {
                result.add(TranslateUtil.getInstance().getValue("The username or password is not correct"));
            }
        }
        return result;
    }

    public String getUrl() {
        return getPropSheet().getPropValue(LANDSCAPER_URL);
    }

    public String getUsername() {
        return getPropSheet().getPropValue(LANDSCAPER_USER);
    }

    public String getPassword() {
        return getPropSheet().getPropValue(LANDSCAPER_PASSWORD);
    }

    public Boolean useAdminCredentials() {
        boolean adminCredentials = true;
        try {
            // Defaults to true when the property is absent or reading it throws. Otherwise
            // Boolean.valueOf applies, so TRUE gives true and yes gives false.
            adminCredentials = getPropSheet().getPropValue(LANDSCAPER_USE_ADMIN_CREDENTIALS) != null ?
                Boolean.valueOf(getPropSheet().getPropValue(LANDSCAPER_USE_ADMIN_CREDENTIALS)) : true;
        } catch (Exception ex) {
            // nop
        }
        return adminCredentials;
    }

    public void setRequiredProperties(String url, String user, String password, boolean useAdminCredentials) {
        PropSheet propSheet = getPropSheet();
        propSheet.setPropValue(LANDSCAPER_URL, url);
        propSheet.setPropValue(LANDSCAPER_USER, user);
        // The flag is stored as the text true or false, the form useAdminCredentials parses back;
        // only the password goes through the secure setter.
        propSheet.setPropValue(LANDSCAPER_USE_ADMIN_CREDENTIALS, Boolean.valueOf(useAdminCredentials).toString());
        propSheet.setSecurePropValue(LANDSCAPER_PASSWORD, password);
    }

    @Override
    public IntegrationProviderFactory<PatternIntegrationProvider> getProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
}
