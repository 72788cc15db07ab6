/*
 * Supplies a JSON list of banner messages describing server state. getGlobalMessages checks a
 * fixed series of conditions in order: maintenance mode, agent connectivity, message of the day,
 * calendar service, licensing, license log errors, default import agent and process metadata
 * indexing. It appends one object for each active condition. Each object carries a priority and
 * either a translated title and message or a messageId plus data, with canDismiss and dismissId
 * where the entry may be hidden. getApplicationState always answers an empty object.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.entity.MaintenanceBlackout;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotificationService;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ConnectivityState;
import com.torrotix.ds.subsys.deploy.license.LicensePolicy;
import com.torrotix.ds.subsys.deploy.license.LicenseService;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDServerLicenseMode;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/state")
public class ApplicationStateResource {
    /**
     * Returns a fresh instance on every call; the class holds no fields, so any instance behaves
     * the same.
     */
    public static ApplicationStateResource getInstance() {
        return new ApplicationStateResource();
    }

    @GET
    @Produces("application/json")
    public JSONObject getApplicationState() {
        return new JSONObject();
    }

    @GET
    @Path("globalMessages")
    @Produces("application/json")
    public JSONArray getGlobalMessages() throws Exception {
        JSONArray result = new JSONArray();

        SystemConfiguration systemConfig = SystemConfiguration.getInstance();

        // The default text is a translated warning. If a blackout started maintenance mode, its
        // banner text replaces that warning and is used as returned, without going through
        // TranslateUtil.
        if (systemConfig.isMaintenanceModeEnabled()) {
            String message = TranslateUtil.getInstance().getValue("New processes cannot be requested but running processes " +
                "will be allowed to complete. Do not restart the server " +
                "until all processes have completed.");
            MaintenanceBlackout mb = systemConfig.getMaintenanceModeInitiator();
            if (mb!=null) {
                message = mb.getMaintenanceModeBannerMessage();
            }
            result.put(
                    new JSONObject()
                            .put("priority", "high")
                            .put("title", TranslateUtil.getInstance().getValue("Maintenance Mode Enabled"))
                            .put("message", message)
            );
        }

        // Added while agent communication is partitioned, and always marked as not dismissable.
        if (ServiceRegistry.getInstance().getInstance(ConnectivityState.class).isPartitioned()) {
            StringBuilder message = new StringBuilder()
                    .append(TranslateUtil.getInstance().getValue("Disruption detected in agent communication."));

            SecuritySchemaHelper ssh = SecuritySchemaHelper.getInstance();
            // The link to the network page is offered only to users who hold both actions; the two
            // anchor tags fill the %s slots around "Network" in the translated string. Everyone
            // else is told to contact administrators instead.
            if (ssh.hasAction("View Network Settings") && ssh.hasAction("Settings Tab")) {
                message.append(TranslateUtil.getInstance().getValue(" Check %sNetwork%s for more information.",
                        "<a href=\"#system/network\">", "</a>"));
            }
            else {
                message.append(TranslateUtil.getInstance().getValue(" Please contact system administrators."));
            }

            result.put(
                    new JSONObject()
                        .put("priority", "high")
                        .put("title", TranslateUtil.getInstance().getValue("Agent Connectivity Issue"))
                        .put("message", message.toString())
                        .put("canDismiss", false)
            );
        }

        // The message of the day is HTML4-escaped before it is sent, whereas the connectivity
        // entry carries its anchor markup unescaped. The dismissId includes the message timestamp
        // (timestamp 123 gives "motd123"), so a new timestamp yields a new id.
        String motd = systemConfig.getMessageOfTheDay();
        if (motd.length() > 0) {
            String msg = StringEscapeUtils.ESCAPE_HTML4.translate(motd);
            result.put(
                    new JSONObject()
                            .put("priority", "medium")
                            .put("title", TranslateUtil.getInstance().getValue("Message of the Day"))
                            .put("message", msg)
                            .put("canDismiss", true)
                            .put("dismissId", "motd" + systemConfig.getMessageOfTheDayTimestamp())
            );
        }

        CalendarEntryNotificationService calendarService =
                UDeployServer.getInstance().getCalendarService();
        // Three outcomes: a null service reports "not initialized", a stopped service reports "not
        // running", and a running service is then checked for staleness.
        if (calendarService != null) {
            if (!calendarService.isRunning()) {
                result.put(
                        new JSONObject()
                                .put("priority", "error")
                                .put("title", TranslateUtil.getInstance().getValue("Calendar Service Offline"))
                                .put("message", "The calendar service is not running. Please restart the server.")
                );
            }
            else {
                long lastQueryDate = calendarService.getLastQueryDate();
                long pause = calendarService.getPause();
                long timeSinceRan = new Date().getTime() - lastQueryDate;

                // The service counts as unresponsive after more than five pause intervals without
                // a query. With a pause of 60000 ms the limit is 300000 ms, and a last query
                // 400000 ms ago is reported as 400 seconds.
                if (timeSinceRan > pause * 5) {
                    result.put(
                            new JSONObject()
                                    .put("priority", "error")
                                    .put("title", TranslateUtil.getInstance().getValue("Calendar Service Unresponsive"))
                                    .put("message",
                                            "The calendar service has not checked for events for "
                                                    + timeSinceRan / 1000
                                                    + " seconds. Please restart the server.")
                    );
                }
            }
        }
        else {
            result.put(
                    new JSONObject()
                            .put("priority", "error")
                            .put("title", TranslateUtil.getInstance().getValue("Calendar Service Offline"))
                            .put("message", "The calendar service is not initialized. Please restart the server.")
            );
        }

        UCDServerLicenseMode mode = systemConfig.getLicenseMode();
        LicenseService licenseService = LicenseServiceLookup.getLicenseService();
        LicensePolicy licensePolicy = LicenseServiceLookup.getLicensePolicy();
        // Evaluation mode is checked before the license mode, so a server in evaluation gets only
        // the evaluation entry. The later branches run only outside evaluation, and UNAVAILABLE
        // adds no license entry at all.
        if (licenseService.isInEvalMode()) {
            Date evalEndDate = licenseService.getEvalEndDate();
            SimpleDateFormat dateFormatObject = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, TranslateUtil.getInstance().getCurrentLocale());
            // TimeUnit truncates the day count, so 5 days 23 hours converts to 5. The banner is
            // therefore dismissable only while at least six whole days remain.
            long days = TimeUnit.DAYS.convert(evalEndDate.getTime() - new Date().getTime(), TimeUnit.MILLISECONDS);
            result.put(
                    new JSONObject()
                            .put("priority", "low")
                            .put("title", TranslateUtil.getInstance().getValue("Server Evaluation Mode"))
                            .put("message", TranslateUtil.getInstance().getValue("This %s server is in evaluation mode until %s. An extended evaluation license or " +
                                    "a purchased product license key can be added by connecting to a License Key Server on the System Settings page.",
                            SystemConfiguration.getInstance().getProductDisplayName(), dateFormatObject.format(evalEndDate)))
                            .put("canDismiss", days > 5)
                            .put("dismissId", "evaluation")
            );
        }
        else if (mode == UCDServerLicenseMode.UNLICENSED) {
            result.put(
                    new JSONObject()
                            .put("priority", "high")
                            .put("title", TranslateUtil.getInstance().getValue("Unlicensed Server"))
                            .put("message", TranslateUtil.getInstance().getValue("This %s server is not licensed and cannot run deployments. " +
                                    "An extended evaluation license or a purchased product license key can be added " +
                                    "by connecting to a License Key Server on the System Settings page.",
                            SystemConfiguration.getInstance().getProductDisplayName()))
            );
        }
        else if (mode != UCDServerLicenseMode.UNAVAILABLE) {
            // A connected license server can still be in a grace period. That warning is checked
            // only after connectivity, so an unreachable server reports only the not-found entry.
            boolean connected = licensePolicy.isConnected();
            if (!connected) {
                result.put(
                        new JSONObject()
                                .put("priority", "high")
                                .put("title", TranslateUtil.getInstance().getValue("License Key Server Not Found"))
                                .put("message", TranslateUtil.getInstance().getValue("The License Key Server at \"%s\" cannot be reached or is invalid.",
                                        SystemConfiguration.getInstance().getLicenseServerUrl()))
                );
            }
            else if (licensePolicy.isGracePeriodWarningActive()) {
                long remainingMillis = licensePolicy.getGracePeriodRemaining();
                // Hours are truncated: 5400000 ms remaining (1.5 hours) is reported as 1 hour.
                long remainingHrs = TimeUnit.MILLISECONDS.toHours(remainingMillis);

                result.put(
                        new JSONObject()
                            .put("priority", "high")
                            .put("title", TranslateUtil.i18n("License Server Connection Issue Detected"))
                            .put("message", TranslateUtil.i18n("The connection to the license server has been " +
                                        "lost. Deployments will work for the next %s hours. Please contact support.",
                                        remainingHrs)));
            }
        }

        if (systemConfig.showLicenseError()) {
            // Dismissal is allowed only when assertAction("Settings Tab") does not throw; any
            // exception from that check marks the entry as not dismissable.
            boolean canDismiss = true;
            try {
                SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
            }
            catch (Exception e) {
                canDismiss = false;
            }

            // This entry sends a messageId and no title or message text of its own.
            result.put(new JSONObject()
                    .put("messageId", "ALERT_LICENSE_LOG_ENTRIES")
                    .put("priority", "medium")
                    .put("canDismiss", canDismiss)
            );
        }

        // Added only when neither an artifact agent nor an integration tag is set; either one
        // alone suppresses it.
        if ((systemConfig.getArtifactAgent() == null) && (systemConfig.getIntegrationTag() == null)) {
            result.put(
                    new JSONObject()
                            .put("priority", "medium")
                            .put("title", TranslateUtil.getInstance().getValue("Default Import Agent Not Set"))
                            .put("message", TranslateUtil.getInstance().getValue("There is no agent or tag configured to import new component versions, " +
                                    "so no new versions will be imported. Please set this on the Settings > " +
                                    "System Settings page."))
                            .put("canDismiss", true)
                            .put("dismissId", "missingAgent")
            );
        }

        // Starting at 100 means no indexing entry is added unless some incomplete
        // ProcessMetadataGenerator state reports below 100 percent. States from other generators
        // are ignored.
        long smallestCompletionPercent = 100;
        Repository repository = VCUtil.getInstance().getSession().getRepository();
        RecordMetadataService recordMetadataService = new RecordMetadataService(repository);
        for (RecordMetadataGeneratorState state : recordMetadataService.getIncompleteMetadataGenerators()) {
            if (state.getMetadataGeneratorName().equals(ProcessMetadataGenerator.class.getName())) {
                // Integer arithmetic truncates: with 37 of 120 commits scanned, 3700 / 120 gives
                // 30. When several states qualify, the lowest percentage is kept.
                long completionPercent = (state.getNewestScannedCommit() * 100) / state.getScanEndCommit();
                if (completionPercent < smallestCompletionPercent) {
                    smallestCompletionPercent = completionPercent;
                }
            }
        }

        if (smallestCompletionPercent < 100) {
            result.put(new JSONObject()
                    .put("messageId", "ALERT_PROCESS_INDEXING")
                    .put("priority", "medium")
                    .put("completionPercent", smallestCompletionPercent)
            );
        }

        return result;
    }
}
