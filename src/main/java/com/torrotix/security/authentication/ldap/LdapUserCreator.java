/*
 * Imports users found in LDAP into the local user store, and refreshes or ghosts users that
 * already exist. Both entry points turn a name into search parameters. These are the realm's user
 * base and filter or, when no base is set, a base and filter cut from the user DN pattern; the
 * name is escaped for filter use and put in place of {0}. createUsers runs the search, takes from
 * the filter the identifier that names the user, and creates each user and reads its attributes,
 * skipping entries that fail. updateUser searches for one exact name, refreshes the first entry
 * whose attributes can be read, and ghosts the local user when none can be read.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Creates or updates users from LDAP into TorroTix Deploy. 
 *
 */
public class LdapUserCreator {
    
    /** Logging utility */
    private final static Logger log =
            Logger.getLogger(LdapUserCreator.class);
    
    /**
     * Appended to the messages of the ParseExceptions thrown by parseUserNameLocationFromUserDN.
     */
    private static final String SEARCH_FORMAT_REQ = 
            "Search pattern is required to have the user name as part of "
            + "the user DN or as a entry attribute. Valid search pattern "
            + "examples: uid={0}, (sAMAccountName={0})";

    private final AuthenticationRealm realm;
    private final LdapUtil util;
    private final LdapAuthenticationProperties ldap;
    
    /**
     * Constructor
     */
    public LdapUserCreator(AuthenticationRealm realm) {
        // Builds the default collaborators; the three-argument constructor lets callers supply
        // their own.
        this(realm, new LdapUtil(), new LdapAuthenticationProperties(realm));
    }
    
    /**
     * Constructor with explicit collaborators.
     */
    public LdapUserCreator(AuthenticationRealm realm, LdapUtil util, LdapAuthenticationProperties props) {
        this.realm = realm;
        this.util = util;
        this.ldap = props;
    }
    
    /**
     * Import users from LDAP.
     * @param name  the name or wildcard of a username to import.
     * @return  a list of imported users
     * @throws LdapLoginException  If there is an LDAP error
     */
    public List<SecurityUser> createUsers(String name) 
            throws LdapLoginException {
        
        // Wildcards are kept, so "j*" imports every matching user, while other filter characters
        // are escaped.
        UserSearchParams params = getSearchParams(encodeFilterValue(name, true));
        
        List<String> userDNList = searchForUsers(params);
        
        return createUsers(userDNList, params.searchPattern);
    }
    
    
    public SecurityUser updateUser(String username) throws Exception {
        // Looked up before the search; this is the value returned when no readable LDAP entry is
        // found and the user is ghosted.
        SecurityUser securityUser = FactoryLookup.getUserFactory().getUserByName(realm, username);
        InitialDirContext context = null;
        try {
            context = util.createContext(ldap.getConnectionProps());
            // Escapes the wildcard, so "j*" searches for that literal name rather than acting as a
            // pattern.
            List<String> userDNList = searchForUsers(getSearchParams(encodeFilterValue(username, false)));
            String finUserDN = null;
            UserAttributes result = null;
            // Stops at the first DN whose attributes can be read; a null result from an unreadable
            // entry moves on to the next DN.
            for (int i = 0; finUserDN == null && i < userDNList.size(); i++) {
                String curUserDN = userDNList.get(i);
                result = getUserAttributes(curUserDN);
                if ((result != null)) {
                    finUserDN = curUserDN;
                }
            }

            if (finUserDN != null) {
                // Refreshes the display name, email and IM id from the chosen entry; no phone
                // value is passed on this path.
                securityUser = util.createUserAsNeeded(realm, context, username, finUserDN, result.displayName, result.email, result.imId, null);
            } else {
                // With no readable entry, the local user, if one exists, is passed to the
                // factory's ghostUser.
                log.warn("User " + username + " was not found in LDAP. Deleting user.");

                UserFactory userFact = FactoryLookup.getUserFactory();
                SecurityUser user = userFact.getUserByName(realm, username);
                if (user != null) {
                    userFact.ghostUser(user);
                }
            }
        } catch (Exception e) {
            // Any failure, whether in the search, attribute reads or ghosting, is logged and
            // rethrown with the username in the message.
            log.warn("User " + username + " was not found in LDAP. Skipping update for this user.");
            throw new Exception("Error finding LDAP username: " + username, e);
        } finally {
            util.closeContext(context);
        }
        return securityUser;
    }

    List<SecurityUser> createUsers(List<String> userDNList, String search)
                throws LdapLoginException{
        
        List<SecurityUser> userList = new ArrayList<>();
        // One context serves every DN, and the finally block closes it even when a DN fails.
        InitialDirContext context = 
                util.createContext(ldap.getConnectionProps());
        
        try {
            for (String userDN : userDNList) {
                try {
                    // Per-DN failures, such as a filter without {0}, are logged and skipped, so
                    // one bad entry does not stop the remaining imports.
                    LdapUserNameLocation userNameLoc =
                            parseUserNameLocationFromUserDN(search, userDN);

                    String userName = userNameLoc.getUserName(context);
                    
                    LdapAuthenticationProperties ldapProps = new LdapAuthenticationProperties(realm);
                    // The user is created with null display fields; readUserAttributes below fills
                    // them from the configured attribute keys.
                    SecurityUser user = util.createUserAsNeeded(realm, context, userName, userDN, null, null, null, null, ldapProps.isUserCaseSensitive());
                    
                    String nameAttrib = ldapProps.getNameAttribute();
                    String emailAttrib = ldapProps.getEmailAttribute();
                    String phoneAttrib = ldapProps.getPhoneAttribute();
                    String imAttrib = ldapProps.getImAttribute();
                    
                    LdapUserAttribKeys keys = new LdapUserAttribKeys();
                    keys.setNameKey(nameAttrib);
                    keys.setEmailKey(emailAttrib);
                    keys.setPhoneKey(phoneAttrib);
                    keys.setImKey(imAttrib);
                    
                    util.readUserAttributes(context, user, userDN, keys);
                    userList.add(user);
                }
                catch (Exception e) {
                    log.error("Invalid LDAP search result: " + userDN 
                            + ". Skipping over trying to import a user from the "
                            + "result.", e);
                }
            }
        }
        finally {
            util.closeContext(context);
        }
        
        return userList;
    }
    
    /**
     * Maps each search result to a DN through LdapUtil and keeps the results in the order the
     * search returned them.
     */
    List<String> searchForUsers(String baseDN, String search,
            boolean searchSubtree)
                    throws LdapLoginException {
        InitialDirContext context = util.createContext(ldap.getConnectionProps());
        
        try (Stream<SearchResult> results = util.search(context, baseDN, search, null, searchSubtree)) {
            return results
                        .map(searchResult -> util.getUserDNFromSearchResult(context, searchResult, baseDN))
                        .collect(Collectors.toList());
        } finally {
            util.closeContext(context);
        }
        
        
    }
    
    private List<String> searchForUsers(UserSearchParams params)
        throws LdapLoginException {
        
        return searchForUsers(params.dn, params.search, params.searchSubtree);
    }

    // Using private inner class to return multiple parameters.
    private class UserSearchParams {
        /**
         * dn is the search base, search is the filter with the name already inserted, and
         * searchPattern is the filter template still holding {0}, which createUsers uses later.
         */
        private String dn;
        private String search;
        private String searchPattern;
        private boolean searchSubtree;
    }
    
    // Encodes a value for use in an LDAP search filter (RFC 4515), optionally keeping '*' as a wildcard.
    private static String encodeFilterValue(String value, boolean keepWildcard) {
        // A null value is returned as null rather than encoded.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                // Escapes characters as hex pairs, following RFC 4515. For example "a*(b" becomes
                // "a*\28b" when the wildcard is kept and "a\2a\28b" when it is not.
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                case '*': sb.append(keepWildcard ? "*" : "\\2a"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private UserSearchParams getSearchParams(String username) {
        UserSearchParams result = new UserSearchParams();
        
        // Reads the base and search straight from the realm's properties on every call.
        result.dn = realm.getProperty(LdapConnectionProperties.USER_BASE_PROPERTY);
        result.searchPattern = realm.getProperty(LdapConnectionProperties.USER_SEARCH_PROPERTY);
        
        //  If there is not base specified we can use a patern to extract a search base from
        //  if there the pattern conforms to the proper format.
        if(StringUtils.isEmpty(result.dn)) {
             result.dn = realm.getProperty(LdapConnectionProperties.USER_PATTERN_PROPERTY);
             
            //  The filter search is required when there is not base to search from.
             if (StringUtils.isNotEmpty(result.dn)) {
                 // Everything after {0} is removed. For example, the pattern
                 // "uid={0},ou=people,o=org" gives the filter template "uid={0}".
                 result.searchPattern = result.dn.replaceAll("\\{0\\}.*", "{0}");
 
                 // Removes everything up to and including the first comma after {0}; the same
                 // pattern gives the base "ou=people,o=org".
                 result.dn = result.dn.replaceAll("^.*\\{0\\}.*?\\,", "");
             }
        }
        
        // A plain text replace, so every {0} in the template receives the encoded name.
        result.search = result.searchPattern.replace("{0}", username);

        // The subtree flag always comes from the properties object, even when the base was derived
        // from the pattern.
        result.searchSubtree = ldap.isUserSearchSubtree();
        
        return result;
    }
    
    private LdapUserNameLocation parseUserNameLocationFromUserDN(
            String searchPattern, String userDN)
                    throws ParseException {
        // Find the index of the {0} in the search pattern
        int nameInsertionIndex = searchPattern.indexOf("{0}");
        // A template without {0} gives no position for the name, so parsing fails with a
        // ParseException.
        if (nameInsertionIndex < 0) {
            throw new ParseException("Unable to parse user name from LDAP user "
                    + "DN when the search does not have '{0}' in it. " 
                    + SEARCH_FORMAT_REQ, -1);
        }
        
        // Find the index of the last '=' before the {0}
        int equalIndex = searchPattern.lastIndexOf("=", nameInsertionIndex);
        // An equals sign at index 0, or none at all, leaves no room for an attribute name before
        // it, so both cases are rejected.
        if (equalIndex < 1) {
            throw new ParseException("Unable to parse user name from LDAP user "
                    + "DN. " + SEARCH_FORMAT_REQ, -1);
        }
        
        // For "(&(objectClass=person)(uid={0}))", the nearest of the three markers before the "="
        // of uid is the opening parenthesis, so the identifier is "uid".
        int parenIndex = searchPattern.lastIndexOf("(", equalIndex);
        int andIndex = searchPattern.lastIndexOf("&", equalIndex);
        int orIndex = searchPattern.lastIndexOf("|", equalIndex);
        
        // Find the parenthesis or logical operator before the last '=' before the {0}
        int startIndex = Math.max(parenIndex, Math.max(andIndex, orIndex));
        
        // The flag is true only when a parenthesis is the nearest marker. For the bare template
        // "uid={0}", all three indexes are -1, so startIndex is -1, the identifier is "uid" and
        // the flag is false.
        boolean isAttribute = parenIndex >= 0 && parenIndex == startIndex;

        String nameIdentifier = searchPattern.substring(startIndex + 1, equalIndex);
        return new LdapUserNameLocation(userDN, nameIdentifier, isAttribute);
    }

    /**
     * Opens its own context for each call and always closes it, so each DN read in updateUser uses
     * a fresh connection.
     */
    private UserAttributes getUserAttributes(String userDN) throws Exception {
        InitialDirContext context = util.createContext(ldap.getConnectionProps());
        try {
            return readUserAttributes(context, userDN);
        } finally {
            util.closeContext(context);
        }
    }

    private UserAttributes readUserAttributes(InitialDirContext context, String userDN) {
        try {
            Attributes attributes = context.getAttributes(userDN);
            UserAttributes result = new UserAttributes();

            // Reads only the attributes the realm has configured; fields for unset attributes stay
            // null.
            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                result.displayName = util.getAttribute(attributes, ldap.getNameAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                result.email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                result.imId = util.getAttribute(attributes, ldap.getImAttribute());
            }

            return result;
        } catch (NamingException e) {
            // A NamingException returns null, which updateUser treats as an unreadable entry
            // before trying the next DN.
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
            return null;
        }
    }

    /**
     * Holds the display values that updateUser passes to createUserAsNeeded.
     */
    private class UserAttributes {
        private String displayName;
        private String email;
        private String imId;
    }
}
