/*
 * Serves the current user's display and alert preferences over REST. Reads render a
 * UserPreferences through getBasicJSON, and the PUT handler checks each submitted field against
 * the fixed allowed lists before writing it. The same allowed lists back the "available…"
 * endpoints, so the values offered to a client are the values the PUT accepts. Every handler gets
 * the user and their preferences from the injected UserLookupWrapper, and changes are made
 * directly on the returned preferences object. Suppressing alerts for all users also needs the
 * "Settings Tab" action.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.security.UserPreferences.DefaultTeamMappingType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.team.TeamResource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/security/userPreferences")
public class UserPreferencesResource
    extends AbstractResource<UserPreferences> {

    /**
     * Returns a new resource bound to UserLookupWrapper.INSTANCE on every call; no instance is
     * cached or shared.
     */
    public static UserPreferencesResource getInstance() {
        return new UserPreferencesResource();
    }

    /**
     * Date patterns accepted by setUserPreferences through isValidDatePattern and listed by
     * getAvailableDatePatterns in this order.
     */
    private static String[] validDates = new String[] { "MM/dd/yyyy", "MM-dd-yyyy", "dd/MM/yyyy", "dd-MM-yyyy" };

    /**
     * Time patterns used the same way by isValidTimePattern and getAvailableTimePatterns.
     */
    private static String[] validTimes = new String[] { "hh:mm a", "HH:mm" };

    /**
     * Calendar names accepted by isValidCalendar. Gregorian is also the value stored when a PUT
     * omits the calendar.
     */
    private static String[] validCals = new String[] { "Gregorian", "Hebrew", "Hijri" };

    /**
     * Source of the current user and of each user's preferences for every handler.
     */
    private UserLookupWrapper userLookup;

    /**
     * Constructor.
     */
    public UserPreferencesResource() {
        this(UserLookupWrapper.INSTANCE);
    }
    
    /**
     * Constructor.
     */
    UserPreferencesResource(UserLookupWrapper userLookup) {
        // This package-visible constructor takes the lookup as an argument, so a different lookup
        // can be supplied. A null lookup fails here, not at the first request.
        this.userLookup = Objects.requireNonNull(userLookup);
    }

    @Override
    protected JSONObject getBasicJSON(UserPreferences target) throws Exception {
        JSONObject result = new JSONObject();
        // Alert keys map to booleans, where true means dismissed, as set by dismissUserAlertByName
        // and resetUserAlert.
        JSONObject dismissedUserAlerts = new JSONObject(target.getAllAlerts());
        if (target.hasUserDefinedLocale()) {
            result.put("locale", target.getLocale());
        } else {
            // With no user-chosen locale, the current translation locale is reported instead, and
            // hasUserDefinedLocale lets the client tell the two cases apart.
            result.put("locale", TranslateUtil.getInstance().getCurrentLocale());
        }
        result.put("datePattern", target.getDatePattern());
        result.put("timePattern", target.getTimePattern());
        result.put("suppressAlerts", target.isSuppressAlerts());
        result.put("dismissedUserAlerts", dismissedUserAlerts);
        result.put("calendar", target.getCalendar());
        result.put("defaultTeamMappingType", target.getDefaultTeamMappingType());
        List<TeamSpace> teamMappings = target.getDefaultTeamMappings();
        // Sorts the list the preferences returned, in place, so the JSON array and the
        // comma-joined string below list teams in the same name order.
        teamMappings.sort(new NamedComparator());
        result.put("defaultTeamMappings", new TeamResource().toJSON(teamMappings));
        // Joins the teams with their toString form, for example "A,B" for teams A and B.
        result.put("defaultTeamMappingsString", StringUtils.join(teamMappings, ","));
        result.put("hasUserDefinedLocale", target.hasUserDefinedLocale());
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getUserPreferences() throws Exception {
        // Returns JSON for the calling user only. No user id is taken from the request.
        return toJSON(userLookup.getPreferences(userLookup.getUser()));
    }

    @PUT
    @Produces(MediaType.TEXT_PLAIN)
    public Response setUserPreferences(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        SecurityUser user = userLookup.getUser();
        UserPreferences preferences = userLookup.getPreferences(user);
        String localeString = JSONUtilities.getStringFromJsonObject(submittedJson, "locale");
        // Only a locale whose toString exactly matches the submitted string is applied. A missing
        // or unknown value leaves the stored locale unchanged instead of failing.
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            if (locale.toString().equals(localeString)
                    && !ObjectUtils.equals(preferences.getLocale(), locale)) {
                preferences.setLocale(locale);
            }
        }

        // Locale.ROOT is matched here separately, so it can be chosen whether or not it appears in
        // SUPPORTED_LOCALES.
        if (Locale.ROOT.toString().equals(localeString)
                && !ObjectUtils.equals(preferences.getLocale(), Locale.ROOT)) {
            preferences.setLocale(Locale.ROOT);
        }

        String datePattern = JSONUtilities.getStringFromJsonObject(submittedJson, "datePattern");
        String timePattern = JSONUtilities.getStringFromJsonObject(submittedJson, "timePattern");

        // An empty pattern becomes null, which the validators accept, so a client clears a pattern
        // by sending "". For example, datePattern "" is stored as null.
        if (StringUtils.isEmpty(datePattern)) {
            datePattern = null;
        }
        if (StringUtils.isEmpty(timePattern)) {
            timePattern = null;
        }

        // A pattern outside the fixed lists, such as "yyyy-MM-dd", throws here. By then any locale
        // change above has already been made on the preferences object, and no pattern has been
        // set yet.
        if (!isValidDatePattern(datePattern)) {
            throw new TranslatableException("\"%s\" is not a valid date pattern.", datePattern);
        }
        if (!isValidTimePattern(timePattern)) {
            throw new TranslatableException("\"%s\" is not a valid time pattern.", timePattern);
        }

        preferences.setDatePattern(datePattern);
        preferences.setTimePattern(timePattern);

        String calendar = JSONUtilities.getStringFromJsonObject(submittedJson, "calendar");
        // A missing or empty calendar defaults to Gregorian instead of being rejected, so
        // isValidCalendar never receives null.
        if (StringUtils.isEmpty(calendar)) {
            calendar = "Gregorian";
        }
        if (!isValidCalendar(calendar)) {
            throw new TranslatableException("\"%s\" is not a valid calendar.", calendar);
        }
        preferences.setCalendar(calendar);

        DefaultTeamMappingType mappingType =
                JSONUtilities.getEnumFromJsonObject(submittedJson, DefaultTeamMappingType.class,
                        "defaultTeamMappingType");
        // With no mapping type submitted, the stored type is kept. The mappings themselves are
        // still cleared by the else branch below.
        if (mappingType != null) {
            preferences.setDefaultTeamMappingType(mappingType);
        }

        if (mappingType == DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            JSONArray defaultTeamMappings =
                    JSONUtilities.getJsonArrayFromJsonObject(submittedJson,
                            "defaultTeamMappings");
            List<TeamSpace> teams = new ArrayList<>();
            // Each submitted entry is a team id resolved through the team factory, and the order
            // submitted is kept.
            for (int i = 0; i < defaultTeamMappings.length(); i++) {
                String teamId = defaultTeamMappings.getString(i);
                teams.add(FactoryLookup.getTeamFactory().getTeamById(teamId));
            }

            preferences.setDefaultTeamMappings(teams);
        }
        else {
            // For any type other than specific teams, including a missing type, the stored
            // mappings become an empty list.
            preferences.setDefaultTeamMappings(new ArrayList<>());
        }

        // userAlerts is in the format of {"key" : true}  or {"key" : false}
        JSONObject userAlerts = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "userAlerts");
        // Only keys present in userAlerts are changed. Alerts not sent keep their current state.
        if(userAlerts != null) {
            Iterator<?> keys = userAlerts.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                preferences.setAlert(key, userAlerts.getBoolean(key));
            }
        }
        return Response.ok().build();
    }

    @POST
    @Path("dismissAlerts")
    @Produces(MediaType.TEXT_PLAIN)
    public Response dismissAllUserAlerts() {
        UserPreferences userPreferences = userLookup.getPreferences(userLookup.getUser());
        // Changes only the calling user's preferences.
        userPreferences.dismissAllAlerts();
        return Response.ok().build();
    }

    @POST
    @Path("suppressAlerts/{suppress}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response suppressAllUserAlerts(@PathParam("suppress") boolean suppress) {
        UserPreferences userPreferences = userLookup.getPreferences(userLookup.getUser());
        userPreferences.setSuppressAlerts(suppress);
        return Response.ok().build();
    }

    @POST
    @Path("suppressAlerts/all/{suppress}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response suppressAllAlertsForAllUsers(@PathParam("suppress") boolean suppress) {
        // Checks permission before anything changes. The system-wide flag is then set first, and
        // afterwards the same value is copied onto every existing user's preferences.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        SystemConfiguration.getInstance().setSuppressAlerts(suppress);
        // Set for all users
        List<SecurityUser> users = FactoryLookup.getUserFactory().getAllUsers();
        for (SecurityUser user : users) {
            userLookup.getPreferences(user).setSuppressAlerts(suppress);
        }
        return Response.ok().build();
    }

    @POST
    @Path("dismissAlert/{alertName}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response dismissUserAlertByName(@PathParam("alertName") String alertName) {
        UserPreferences userPreferences = userLookup.getPreferences(userLookup.getUser());
        // Marks the named alert as dismissed (true). resetUserAlert writes false for the same key.
        userPreferences.setAlert(alertName, true);
        return Response.ok().build();
    }

    @POST
    @Path("resetAlert/{alertName}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response resetUserAlert(@PathParam("alertName") String alertName) {
        UserPreferences userPreferences = userLookup.getPreferences(userLookup.getUser());
        userPreferences.setAlert(alertName, false);
        return Response.ok().build();
    }

    @GET
    @Path("availableLocales")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAvailableLocales()
        throws Exception {
        JSONArray result = new JSONArray();
        // Builds one entry per supported locale, in SUPPORTED_LOCALES order.
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            JSONObject localeJson = new JSONObject();
            if (locale == Locale.SIMPLIFIED_CHINESE) {
                // try rendering 中文 as utf-8

                byte[] simplifiedChineseByteArray = new byte[] { (byte) 0xe7, (byte) 0xae, (byte) 0x80,
                        (byte) 0xe4, (byte) 0xbd, (byte) 0x93,
                        (byte) 0xe4, (byte) 0xb8, (byte) 0xad,
                        (byte) 0xe6, (byte) 0x96, (byte) 0x87 };

                // This display name is built from fixed UTF-8 bytes, not from
                // Locale.getDisplayName.
                localeJson.put("displayName", new String(simplifiedChineseByteArray, StandardCharsets.UTF_8));

            }
            else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                // try rendering 中文 as utf-8
                byte[] traditionalChineseByteArray = new byte[] { (byte) 0xe7, (byte) 0xb9, (byte) 0x81,
                        (byte) 0xe4, (byte) 0xbd, (byte) 0x93,
                        (byte) 0xe4, (byte) 0xb8, (byte) 0xad,
                        (byte) 0xe6, (byte) 0x96, (byte) 0x87 };
                localeJson.put("displayName", new String(traditionalChineseByteArray, StandardCharsets.UTF_8));
            }
            else {
                // Other locales are named in their own language, because the locale itself is
                // passed as the display locale.
                localeJson.put("displayName", locale.getDisplayName(locale));
            }
            // The value is the Locale itself. setUserPreferences matches a submitted locale by
            // this same toString form.
            localeJson.put("value", locale);
            result.put(localeJson);
        }

        return result;
    }

    @GET
    @Path("availableDatePatterns")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAvailableDatePatterns() {
        // Streams the patterns into a JSON array, in declared order.
        return Arrays.stream(validDates).collect(JSONUtilities.arrayCollector());
    }

    @GET
    @Path("availableTimePatterns")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAvailableTimePatterns() {
        return Arrays.stream(validTimes).collect(JSONUtilities.arrayCollector());
    }

    @GET
    @Path("availableCalendarValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAvailableCalendarValues() {
        return Arrays.stream(validCals).collect(JSONUtilities.arrayCollector());
    }

    private boolean isValidDatePattern(String pattern) {
        // A null pattern is valid because it means "no pattern chosen". Otherwise only an exact,
        // case-sensitive match against validDates passes.
        return pattern == null || Arrays.stream(validDates).anyMatch(pattern::equals);
    }

    private boolean isValidTimePattern(String pattern) {
        return pattern == null || Arrays.stream(validTimes).anyMatch(pattern::equals);
    }

    private boolean isValidCalendar(String calendar) {
        // There is no null branch here, unlike the pattern checks, so callers must replace null or
        // empty with a default first, as setUserPreferences does.
        return Arrays.stream(validCals).anyMatch(calendar::equals);
    }
}
