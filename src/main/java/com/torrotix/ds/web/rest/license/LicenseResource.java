/*
 * Serves license information as JSON: the agent license types that can be configured, a status
 * summary of connection, grace period and per-license usage, and a call that clears the system's
 * license error flag. The license policy is fetched through the supplier on every request rather
 * than stored, and one translator turns label keys into display text in both JSON converters.
 * Status and dismiss assert a named permission first, but the configurable-types listing checks
 * none.
 */
package com.torrotix.ds.web.rest.license;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.license.LicenseInfo;
import com.torrotix.ds.subsys.deploy.license.LicensePolicy;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.LicenseUtil;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/license")
public class LicenseResource {
    private final Supplier<LicensePolicy> licensePolicyLookup;
    private final TranslateUtil translateUtil;

    public LicenseResource() {
        this(TranslateUtil.getInstance(), LicenseServiceLookup::getLicensePolicy);
    }

    /**
     * Both arguments are required, so a null fails at construction rather than on the first
     * request.
     */
    LicenseResource(TranslateUtil translateUtil, Supplier<LicensePolicy> licensePolicyLookup) {
        this.licensePolicyLookup = Objects.requireNonNull(licensePolicyLookup);
        this.translateUtil = Objects.requireNonNull(translateUtil);
    }

    @GET
    @Path("configurableLicenseTypes")
    @Produces("application/json")
    public JSONArray getConfigurableAgentLicenseTypes() {
        JSONArray result = new JSONArray();
        // The array follows whatever iteration order the returned set has.
        Set<UCDAgentLicenseType> allowedTypes = licensePolicyLookup.get().getConfigurableLicenseTypes();
        for (UCDAgentLicenseType type : allowedTypes) {
            result.put(toJson(type));
        }
        return result;
    }

    @DELETE
    @Path("dismiss")
    @Produces("text/plain")
    public Response dismissAll() {
        // Requires the Settings Tab permission; a failed assertion ends the request before the
        // flag is touched.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        SystemConfiguration.getInstance().setLicenseError(false);

        return Response.ok().build();
    }

    @GET
    @Path("status")
    @Produces("application/json")
    public JSONObject getStatus() throws JSONException {
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");

        LicensePolicy licensePolicy = licensePolicyLookup.get();
        LicenseUtil licenseUtil = licensePolicy.getLicenseUtil();

        JSONArray licenseArray = new JSONArray();
        licensePolicy.getLicenseUsage().stream()
            .map(this::toJson)
            .forEach(licenseArray::put);
        // Connection is reported only when the policy says connected and at least one usage entry
        // came back; for example, connected with an empty usage list reports false.
        boolean connected = licensePolicy.isConnected()
            && licenseArray.length() != 0;
        JSONObject result = new JSONObject();
        result.put("connection", connected);
        boolean connectionGracePeriod = licenseUtil.isConnectionGracePeriodActive();
        result.put("connectionGracePeriod", connectionGracePeriod);
        // The hours-remaining key is present only while the grace period is active, so clients
        // must not expect it otherwise.
        if (connectionGracePeriod) {
            long remainingMillis = licenseUtil.getConnectionGracePeriodRemaining();
            // toHours truncates, so 5,399,999 ms (just under 1.5 hours) becomes 1, and anything
            // under an hour becomes 0.
            long remainingHrs = TimeUnit.MILLISECONDS.toHours(remainingMillis);
            result.put("connectionGracePeriodHoursRemaining", remainingHrs);
        }
        result.put("licenses", licenseArray);
        return result;
    }

    /**
     * Maps one usage entry to a translated label, its type, the capacity as "allowed" and the used
     * count; JSONException is wrapped unchecked so the method can sit inside the stream map in
     * getStatus.
     */
    JSONObject toJson(LicenseInfo info) {
        try {
            return new JSONObject()
                .put("label", translateUtil.getValue(info.getLabel()))
                .put("type", info.getType())
                .put("allowed", info.getCapacity())
                .put("used", info.getUsed());
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the enum constant's name next to its translated display name, wrapping JSONException
     * the same way.
     */
    JSONObject toJson(UCDAgentLicenseType type) {
        try {
            return new JSONObject()
                .put("name", type.name())
                .put("displayName", translateUtil.getValue(type.getDisplayName()));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
