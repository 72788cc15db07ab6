/*
 * Serves a JSON list of the agent license types that the license policy reports as configurable,
 * each with its enum name and a translated display name. The public constructor gets both
 * collaborators from static lookups, and the package-private one lets callers supply them
 * directly.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.license.LicensePolicy;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/license")
public class LicenseCLIResource {
    private final LicensePolicy policy;
    private final TranslateUtil translateUtil;

    public LicenseCLIResource() {
        this(LicenseServiceLookup.getLicensePolicy(), TranslateUtil.getInstance());
    }

    LicenseCLIResource(LicensePolicy policy, TranslateUtil translateUtil) {
        this.policy = Objects.requireNonNull(policy);
        this.translateUtil = Objects.requireNonNull(translateUtil);
    }

    @GET
    @Path("configurableLicenseTypes")
    @Produces("application/json")
    public JSONObject getConfigurableAgentLicenseTypes() throws JSONException {
        // The response has the form {"licenseTypes": [{"name": ..., "displayName": ...}, ...]},
        // and an empty set of configurable types yields an empty array.
        return new JSONObject()
            .put("licenseTypes", (Object) policy.getConfigurableLicenseTypes().stream()
                    .map(this::toJson)
                    .collect(JSONUtilities.arrayCollector()));
    }

    private JSONObject toJson(UCDAgentLicenseType type) {
        try {
            return new JSONObject()
                    .put("name", type.toString())
                    .put("displayName", translateUtil.getValue(type.getDisplayName()));
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped unchecked here so that toJson can be used
            // inside the stream's map step.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
