/*
 * Reads and writes one user's preferences, each kept as a string property on a SecurityUser:
 * locale parts, date and time patterns, alert flags, calendar and default team mappings. The
 * constructor reloads the user through UserLookupReloader inside its own transaction, and every
 * getter and setter afterwards works on that reloaded instance. Booleans are stored as
 * "true"/"false" text, enums by constant name, and team lists as comma-joined ids. Team lists are
 * checked against teamFactory's teams for the user both when written and when read, so a team the
 * user loses access to drops out without the property being rewritten.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class UserPreferences {

    private static final String LOCALE_LANGUAGE = "localeLanguage";
    private static final String LOCALE_COUNTRY = "localeCountry";
    private static final String LOCALE_VARIANT = "localeVariant";
    
    private static final String DATE_PATTERN = "datePattern";
    private static final String TIME_PATTERN = "timePattern";

    private static final String DISMISSED_ALERT_PREFIX = "dismissed_";
    private static final String SUPPRESS_ALERTS = "suppressAlerts";
    private static final String CALENDAR = "calendar";
    static final String DEFAULT_TEAM_MAPPING_TYPE = "defaultTeamMappings";
    private static final String DEFAULT_TEAM_MAPPINGS = "defaultTeamMappingTeam";

    /**
     * Holds whatever the reloader returned; all property reads and writes in this class go through
     * it.
     */
    private SecurityUser user;
    private final TeamFactory teamFactory;
    
    public UserPreferences(SecurityUser user) {
        this(user, FactoryLookup.getTeamFactory(), new UserLookupReloader());
    }

    /**
     * Construct a UserPreferences
     * @param user For limiting ACL based preferences, such as default team mapping.
     * @param teamFactory For restricting the user to only have access to teams they have access to.
     * @param reloader For reloading into the current hibernate session. 
     */
    public UserPreferences(SecurityUser user, TeamFactory teamFactory, UserLookupReloader reloader) {
        // Reloading happens first; it throws if the user's id no longer finds a user, and it may
        // set suppressAlerts to true on the reloaded user.
        this.user = reloader.reloadUser(user);
        this.teamFactory = Objects.requireNonNull(teamFactory);
    }
    
    /**
     * Builds the locale from the most specific set of stored parts: language alone, language with
     * country, or all three; with no stored language it falls back to TranslateUtil's default even
     * if country or variant are stored. After setLocale(Locale.FRENCH) the stored parts are "fr",
     * "" and "", all non-null, so the three-argument branch runs and yields a locale equal to
     * Locale.FRENCH.
     */
    public Locale getLocale() {
        Locale result = TranslateUtil.getDefaultLocale();
        String language = user.getPropertyValue(LOCALE_LANGUAGE);
        String country = user.getPropertyValue(LOCALE_COUNTRY);
        String variant = user.getPropertyValue(LOCALE_VARIANT);

        if (language != null) {
            if (country != null) {
                if (variant != null) {
                    result = new Locale(language, country, variant);
                }
                else {
                    result = new Locale(language, country);
                }
            }
            else {
                result = new Locale(language);
            }
        }
        return result;
    }

    /**
     * Locale getters return empty strings rather than null for absent parts, so country and
     * variant are always written and getLocale later takes its three-argument branch.
     */
    public void setLocale(Locale locale) {
        user.setPropertyValue(LOCALE_LANGUAGE, locale.getLanguage());
        user.setPropertyValue(LOCALE_COUNTRY, locale.getCountry());
        user.setPropertyValue(LOCALE_VARIANT, locale.getVariant());
    }

    /**
     * True once any language has been stored, including the empty one written for Locale.ROOT.
     */
    public boolean hasUserDefinedLocale() {
        String language = user.getPropertyValue(LOCALE_LANGUAGE);
        return language != null;
    }

    public void setDatePattern(String pattern) {
        user.setPropertyValue(DATE_PATTERN, pattern);
    }

    public void setTimePattern(String pattern) {
        user.setPropertyValue(TIME_PATTERN, pattern);
    }

    public String getDatePattern() {
        String result = null;
        String datePattern = user.getPropertyValue(DATE_PATTERN);
        if (datePattern != null) {
            result = datePattern;
        }
        return result;
    }

    public String getTimePattern() {
        String result = null;
        String timePattern = user.getPropertyValue(TIME_PATTERN);
        if (timePattern != null) {
            result = timePattern;
        }
        return result;
    }

    /**
     * Reads the property under the given name with the "dismissed_" prefix added if absent, as
     * setAlert does; Boolean.valueOf gives false for a missing property and for anything other
     * than "true" in any letter case.
     */
    public boolean isDismissedAlert(String alertName) {
        if (!alertName.startsWith(DISMISSED_ALERT_PREFIX)) {
            alertName = DISMISSED_ALERT_PREFIX + alertName;
        }
        return Boolean.valueOf(user.getPropertyValue(alertName));
    }

    /**
     * Keeps the "dismissed_" prefix in the returned keys and parses each value with
     * Boolean.valueOf.
     */
    public Map<String, Boolean> getAllAlerts() {
        Map<String, String> userProps = user.getProperties();
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for (String key : userProps.keySet()) {
            if (key.startsWith(DISMISSED_ALERT_PREFIX)) {
                result.put(key, Boolean.valueOf(userProps.get(key)));
            }
        }
        return result;
    }

    /**
     * Normalizes keys to carry the prefix exactly once, so "foo" and "dismissed_foo" both write
     * "dismissed_foo", which is what getAllAlerts later finds.
     */
    public void setAlert(String key, boolean value) {
        // Add the prefix if it doesn't exist
        if (!key.startsWith(DISMISSED_ALERT_PREFIX)) {
            key = DISMISSED_ALERT_PREFIX + key;
        }
        user.setPropertyValue(key, Boolean.toString(value));
    }

    /**
     * Writes false under every key getAllAlerts returns; those keys already carry the prefix, so
     * setAlert does not add it again, and the loop walks a separate map rather than the user's
     * properties.
     */
    public void dismissAllAlerts() {
        Map<String, Boolean> alerts = getAllAlerts();
        for (String key : alerts.keySet()) {
            setAlert(key, false);
        }
    }

    /**
     * Also forced to true at construction when SystemConfiguration suppresses alerts, so a false
     * set here lasts only until the next UserPreferences is built under that setting.
     */
    public boolean isSuppressAlerts() {
        return Boolean.valueOf(user.getPropertyValue(SUPPRESS_ALERTS));
    }

    public void setSuppressAlerts(boolean suppress) {
        user.setPropertyValue(SUPPRESS_ALERTS, Boolean.toString(suppress));
    }

    public void setCalendar(String calendar) {
        user.setPropertyValue(CALENDAR, calendar);
    }

    public String getCalendar() {
        return user.getPropertyValue(CALENDAR);
    }

    public void setDefaultTeamMappingType(DefaultTeamMappingType defaultTeamMappingType) {
        user.setPropertyValue(DEFAULT_TEAM_MAPPING_TYPE, defaultTeamMappingType.toString());
    }

    /**
     * A missing or empty property means DEFAULT_TEAM_MAPPINGS_ALL; any other value must be an
     * exact constant name, since Enum.valueOf throws IllegalArgumentException otherwise.
     */
    public DefaultTeamMappingType getDefaultTeamMappingType() {
        String teamMappingString = user.getPropertyValue(DEFAULT_TEAM_MAPPING_TYPE);
        DefaultTeamMappingType result = DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_ALL;
        if (!StringUtils.isEmpty(teamMappingString)) {
            result = DefaultTeamMappingType.valueOf(teamMappingString);
        }
        return result;
    }

    /**
     * A null list stores an empty string rather than removing the property. Otherwise only teams
     * found among the user's teams are kept, relying on TeamSpace equality in the HashSet; passing
     * teams with ids 1, 2, 1 where team 2 is not among them stores "1".
     */
    public void setDefaultTeamMappings(List<TeamSpace> teams) {
        String teamMappingsString = "";
        if (teams != null) {
            Set<TeamSpace> teamSet = new HashSet<>(teamFactory.getAllTeamsForUser(user));
            teamMappingsString = teams.stream()
                    .filter(teamSet::contains) //Ensure teams passed in are still active teams for the user
                    .map(TeamSpace::getId) //We only want the team ids
                    .distinct() //avoid duplicates in the preference
                    .collect(Collectors.joining(",")); //Turn the list of ids into a comma separated list
        }
        user.setPropertyValue(DEFAULT_TEAM_MAPPINGS, teamMappingsString);
    }

    /**
     * Returns an empty list unless a property exists and the type is
     * DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS, so ids stay stored while another type is selected. An
     * empty stored string splits into one empty id, which the isNotEmpty filter drops; "3,,5,3"
     * with only team 3 visible yields [team 3].
     */
    public List<TeamSpace> getDefaultTeamMappings() {
        List<TeamSpace> result = new ArrayList<>();
        String teamIdsString = user.getPropertyValue(DEFAULT_TEAM_MAPPINGS);
        //Only if there are actually team ids and the mapping type is specific teams should we grab teams
        if (teamIdsString != null  && getDefaultTeamMappingType() == DefaultTeamMappingType.DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS) {
            String[] teamIds = teamIdsString.split(","); //List of team ids, stored as a comma separated preference value

            //We will grab all the teams the user has access to and filter our list based off that
            Map<String, TeamSpace> teamMap = teamFactory.getAllTeamsForUser(user).stream().collect(Collectors.toMap(TeamSpace::getId, Function.identity()));
            result = Arrays.stream(teamIds) //Stream the array of team ids
                    .filter(StringUtils::isNotEmpty) //Filter out any empty strings
                    .map(teamMap::get) //Look up each id among the user's teams so that only permitted teams are returned
                    .filter(Objects::nonNull) //Drops ids that match no permitted team
                    .distinct() //Avoids duplicates, can occur if a team was duplicated in the preference
                    .collect(Collectors.toList()); //turns it back to a List
        }
        return result;
    }
    
    /**
     * @return true if the locale is {@link Locale#ROOT}.
     */
    public boolean isLocaleRoot() {
        // True when stored empty language, country and variant rebuild Locale.ROOT, or when no
        // language is stored and the default locale is ROOT.
        return Locale.ROOT.equals(getLocale());
    }
    
    /**
     * Persisted by constant name, so renaming a constant makes getDefaultTeamMappingType throw for
     * users who saved the old name.
     */
    public static enum DefaultTeamMappingType {
        DEFAULT_TEAM_MAPPINGS_NONE, DEFAULT_TEAM_MAPPINGS_SPECIFIC_TEAMS, DEFAULT_TEAM_MAPPINGS_ALL
    }
    /**
     * Reloads the user object into the current hibernate thread
     */
    static class UserLookupReloader {
        
        private UserFactory userFactory;
        
        public UserLookupReloader() {
            this(FactoryLookup.getUserFactory());
        }
        
        public UserLookupReloader(UserFactory userFactory) {
            this.userFactory = Objects.requireNonNull(userFactory);
        }
        
        /**
         * Reloads the given user into the current hibernate thread.
         */
        public SecurityUser reloadUser(SecurityUser user) {
            // The transaction begins inside try and end runs in finally, so a missing user or any
            // failure skips commit but still ends the transaction.
            TxManager txman = UDTxManagerLookup.get();
            SecurityUser reloadedUser = null;
            try {
                txman.begin();
                String name = user.getName();
                reloadedUser = userFactory.getUserById(user.getId());
                if (reloadedUser == null) {
                   throw new RuntimeException("user: " + name);
                }
                // Called for its effect only: any loading of the properties happens while the
                // transaction is still open.
                reloadedUser.getProperties();
                
                // If SystemConfiguration says to suppress alerts, make sure
                // the user is set to do so too.
                if (SystemConfiguration.getInstance().getSuppressAlerts()) {
                    reloadedUser.setPropertyValue(SUPPRESS_ALERTS, "true");
                }
                txman.commit();
            }
            finally {
                txman.end();
            }
            return reloadedUser;
        }
        
    }
}
