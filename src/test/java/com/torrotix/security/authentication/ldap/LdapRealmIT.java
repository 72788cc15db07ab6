/*
 * Runs LDAP logins and group imports against UnboundID in-memory directories started on loopback,
 * with realms configured through the server's REST calls. Each test gives its users, groups and
 * realms a random eight-character suffix so runs on the shared TestServer don't collide. Each test
 * shuts its directory down in a finally block, and its realms are deleted there or in
 * groupTestLogin's own finally. The static helpers build a directory (config, base entries,
 * start), the JSON connection fragment, and a create-realms, log-in, read-members cycle. One
 * directory variant fails memberOf reads on demand through an AtomicBoolean the test flips;
 * another counts connections through its access log.
 */
package com.torrotix.security.authentication.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An LDAP realm logs users in from a directory (UnboundID in-memory, on loopback) and imports them and their groups. */
class LdapRealmIT {
    /**
     * The suffix of every directory built here; all entry DNs and the user-base, group-base and
     * user-pattern properties end with it.
     */
    private static final String BASE = "dc=example,dc=com";

    @Test
    void ldapRealmLogsInAndImportsUsersAndGroups() throws Exception {
        TestServer server = TestServer.get();
        // The first eight characters of a random UUID make names unique per run, so entries and
        // realms left on the shared server can't clash with this run's.
        String s = UUID.randomUUID().toString().substring(0, 8);
        String user = "ldapuser-" + s, other = "ldapother-" + s, group = "ldapgroup-" + s;
        String realm = "it-ldap-" + s, authz = "it-ldap-groups-" + s;

        // This test builds its directory inline, to the same setup directoryConfig and
        // startDirectory give, except that the users and group are added before listening starts.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // An extra bind DN and password, handed to both realms below through connection-name and
        // connection-password.
        config.addAdditionalBindCredentials("cn=Directory Manager", "dm-secret");
        // Port 0 lets the system pick a free loopback port; getListenPort reads it back once the
        // directory listens.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so entries need not match their object classes'
        // attribute rules.
        config.setSchema(null);
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        // Both users get the same password; only user joins the group, while other is kept for the
        // import check.
        for (String name : new String[] {user, other}) {
            directory.add("dn: uid=" + name + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + name,
                "cn: Directory " + name, "sn: " + name, "mail: " + name + "@example.com", "userPassword: Ldap-pw-1");
        }
        // The member value is the user's full DN, so the filter (member={0}) finds this group only
        // when {0} stands for that DN.
        directory.add("dn: cn=" + group + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + group,
            "member: uid=" + user + ",ou=people," + BASE);
        // All entries are in place before listening starts, so the realms never see a partial
        // tree.
        directory.startListening();
        // A JSON fragment without braces, spliced into both realms' properties objects.
        String connection = "\"url\":\"ldap://127.0.0.1:" + directory.getListenPort() + "\","
            + "\"connection-name\":\"cn=Directory Manager\",\"connection-password\":\"dm-secret\"";
        try {
            // The authorization realm is created first, since the authentication realm names it in
            // authorizationRealms; it is set to search ou=groups with the member filter and name
            // each group by cn.
            HttpResponse<String> az = server.call("POST", "/security/authorizationRealm", "{\"name\":\"" + authz + "\","
                + "\"authorizationModuleClassName\":\"com.torrotix.security.authorization.ldap.LdapAuthorizationModule\","
                + "\"properties\":{" + connection + ",\"group-base\":\"ou=groups," + BASE + "\","
                + "\"group-search\":\"(member={0})\",\"group-name\":\"cn\"}}");
            assertEquals(200, az.statusCode(), az.body());
            // Configured to look users up under ou=people with (uid={0}) and to read the name from
            // cn and the email from mail.
            HttpResponse<String> created = server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
                + "\"loginClassName\":\"com.torrotix.security.authentication.ldap.LdapLoginModule\","
                + "\"authorizationRealms\":[\"" + authz + "\"],\"properties\":{" + connection + ","
                + "\"user-base\":\"ou=people," + BASE + "\",\"user-search\":\"(uid={0})\","
                + "\"name-attribute\":\"cn\",\"email-attribute\":\"mail\"}}");
            assertEquals(200, created.statusCode(), created.body());

            // A wrong password must give 401 before the right one is tried.
            assertEquals(401, server.call("GET", "/security/user/whoami", null, user, "wrong-pw").statusCode());
            HttpResponse<String> whoami = server.call("GET", "/security/user/whoami", null, user, "Ldap-pw-1");
            assertEquals(200, whoami.statusCode(), whoami.body());
            JSONObject me = new JSONObject(whoami.body());
            assertEquals(user + "@example.com", me.getString("email"));
            // The user's authenticationRealm must equal the id the create call returned.
            assertEquals(new JSONObject(created.body()).getString("id"), me.getString("authenticationRealm"));

            // the directory group came along with the user
            JSONArray members = new JSONArray(server.call("GET", "/security/group/" + group + "/members", null).body());
            // With a fresh group name, the user is expected as the first entry of the members
            // array.
            assertEquals(user, members.getJSONObject(0).getString("name"));

            // an import brings a user in before the first login
            assertEquals(200, server.call("PUT", "/security/authenticationRealm/" + realm + "/importUsers/" + other, null)
                .statusCode());
            assertTrue(server.call("GET", "/security/authenticationRealm/" + realm + "/users", null).body()
                .contains("\"" + other + "\""));
        }
        finally {
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
            server.call("DELETE", "/security/authorizationRealm/" + authz, null);
            directory.shutDown(true);
        }
    }

    @Test
    void groupLookupErrorLeavesTheUsersGroupsAndLogin() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        String user = "ldapkeep-" + s, group = "ldapkeepgroup-" + s;
        String realm = "it-ldap-keep-" + s, authz = "it-ldap-keep-groups-" + s;

        // Shared with the directory's interceptor; it starts false so the first login reads groups
        // normally.
        AtomicBoolean groupReadsFail = new AtomicBoolean();
        InMemoryDirectoryServer directory = directoryFailingGroupReadsWhile(groupReadsFail);
        // memberOf holds the bare group name; the authorization realm below gets group-attribute
        // memberOf and no group-base, so this value is the only source of the group.
        directory.add("dn: uid=" + user + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + user,
            "cn: Directory " + user, "sn: " + user, "memberOf: " + group, "userPassword: Ldap-pw-1");
        String connection = groupTestConnection(directory);
        try {
            assertEquals(200, server.call("POST", "/security/authorizationRealm", "{\"name\":\"" + authz + "\","
                + "\"authorizationModuleClassName\":\"com.torrotix.security.authorization.ldap.LdapAuthorizationModule\","
                + "\"properties\":{" + connection + ",\"group-attribute\":\"memberOf\"}}").statusCode());
            assertEquals(200, server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
                + "\"loginClassName\":\"com.torrotix.security.authentication.ldap.LdapLoginModule\","
                + "\"authorizationRealms\":[\"" + authz + "\"],\"properties\":{" + connection + ","
                + "\"user-base\":\"ou=people," + BASE + "\",\"user-search\":\"(uid={0})\"}}").statusCode());
            // This first login, with reads working, puts the user in the group, as the next line
            // checks.
            assertEquals(200, server.call("GET", "/security/user/whoami", null, user, "Ldap-pw-1").statusCode());
            assertTrue(server.call("GET", "/security/group/" + group + "/members", null).body().contains("\"" + user + "\""));

            // a failed group lookup neither refuses the login nor takes the user out of the group
            groupReadsFail.set(true);
            // The login must still answer 200 while every search asking for memberOf fails with
            // UNAVAILABLE.
            HttpResponse<String> whoami = server.call("GET", "/security/user/whoami", null, user, "Ldap-pw-1");
            assertEquals(200, whoami.statusCode(), whoami.body());
            assertTrue(server.call("GET", "/security/group/" + group + "/members", null).body().contains("\"" + user + "\""));
        }
        finally {
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
            server.call("DELETE", "/security/authorizationRealm/" + authz, null);
            directory.shutDown(true);
        }
    }

    @Test
    void groupLookupErrorLeavesTheGroupsOfASingleSignOnUser() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        // A header name unique to this run, so only requests built here sign on through this
        // realm.
        String user = "ssokeep-" + s, group = "ssokeepgroup-" + s, header = "X-It-Sso-" + s;
        String realm = "it-sso-keep-" + s, authz = "it-sso-keep-groups-" + s;

        AtomicBoolean groupReadsFail = new AtomicBoolean();
        InMemoryDirectoryServer directory = directoryFailingGroupReadsWhile(groupReadsFail);
        // No userPassword: sign-on here goes through the header, not a password.
        directory.add("dn: uid=" + user + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + user,
            "cn: Directory " + user, "sn: " + user, "memberOf: " + group);
        // Built once and sent twice, each time carrying only the user name in the header and no
        // credentials.
        HttpRequest whoami = HttpRequest.newBuilder(URI.create(server.url("/security/user/whoami")))
            .header(header, user).build();
        try {
            // The sign-on realm has no directory properties, so the authorization realm finds the
            // user's entry itself through user-base and user-search and reads memberOf from it.
            assertEquals(200, server.call("POST", "/security/authorizationRealm", "{\"name\":\"" + authz + "\","
                + "\"authorizationModuleClassName\":\"com.torrotix.security.authorization.ldap.LdapAuthorizationModule\","
                + "\"properties\":{" + groupTestConnection(directory) + ",\"user-base\":\"ou=people," + BASE
                + "\",\"user-search\":\"(uid={0})\",\"group-attribute\":\"memberOf\"}}").statusCode());
            assertEquals(200, server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
                + "\"loginClassName\":\"com.torrotix.security.authentication.sso.SingleSignOnLoginModule\","
                + "\"authorizationRealms\":[\"" + authz + "\"],\"properties\":{\"user-header\":\"" + header + "\"}}")
                .statusCode());
            // no cookie is kept, so each request signs on again through the header
            HttpClient http = HttpClient.newHttpClient();
            // The first sign-on, with group reads working, adds the user to the group.
            assertEquals(200, http.send(whoami, HttpResponse.BodyHandlers.ofString()).statusCode());
            assertTrue(server.call("GET", "/security/group/" + group + "/members", null).body().contains("\"" + user + "\""));

            // a failed group lookup at the next sign-on does not take the user out of the group
            groupReadsFail.set(true);
            HttpResponse<String> again = http.send(whoami, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, again.statusCode(), again.body());
            assertTrue(server.call("GET", "/security/group/" + group + "/members", null).body().contains("\"" + user + "\""));
        }
        finally {
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
            server.call("DELETE", "/security/authorizationRealm/" + authz, null);
            directory.shutDown(true);
        }
    }

    @Test
    void userPatternLoginTakesANameWithAComma() throws Exception {
        TestServer server = TestServer.get();
        String s = UUID.randomUUID().toString().substring(0, 8);
        // The comma and space in this name must survive into the DN the user pattern builds.
        String user = "Lee, Ann " + s, realm = "it-ldap-pattern-" + s;

        InMemoryDirectoryServer directory = startDirectory(directoryConfig());
        // In the DN the comma is escaped with a backslash while the cn value keeps it raw; the
        // login must escape it the same way when it puts the name into cn={0}, or the bind misses
        // the entry.
        directory.add("dn: cn=Lee\\, Ann " + s + ",ou=people," + BASE, "objectClass: inetOrgPerson", "cn: " + user,
            "sn: Lee", "mail: ann-" + s + "@example.com", "userPassword: Ldap-pw-1");
        try {
            // No connection-name is given, so the bind DN comes straight from user-pattern; groups
            // come from the Internal Security realm, not the directory.
            assertEquals(200, server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
                + "\"loginClassName\":\"com.torrotix.security.authentication.ldap.LdapLoginModule\","
                + "\"authorizationRealms\":[\"Internal Security\"],\"properties\":{"
                + "\"url\":\"ldap://127.0.0.1:" + directory.getListenPort() + "\","
                + "\"user-pattern\":\"cn={0},ou=people," + BASE + "\",\"email-attribute\":\"mail\"}}").statusCode());

            HttpResponse<String> whoami = server.call("GET", "/security/user/whoami", null, user, "Ldap-pw-1");
            assertEquals(200, whoami.statusCode(), whoami.body());
            assertEquals("ann-" + s + "@example.com", new JSONObject(whoami.body()).getString("email"));
        }
        finally {
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
            directory.shutDown(true);
        }
    }

    @Test
    void ldapGroupSearchLooksIntoSubtreesWhenNotToldOtherwise() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        String user = "ldapnested-" + s, group = "ldapteamgroup-" + s;
        // A null access-log handler leaves the directory's access logging off.
        InMemoryDirectoryServer directory = groupTestDirectory(user, null);
        try {
            // the group sits one level below the group base, and the realm leaves group-search-subtree unset
            directory.add("dn: ou=team,ou=groups," + BASE, "objectClass: organizationalUnit", "ou: team");
            directory.add("dn: cn=" + group + ",ou=team,ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + group,
                "member: uid=" + user + ",ou=people," + BASE);
            // A one-level search from ou=groups would reach only ou=team, so the group is found
            // only if the search goes down the subtree.
            String members = groupTestLogin(directory, groupTestConnection(directory) + ",\"group-base\":\"ou=groups,"
                + BASE + "\",\"group-search\":\"(member={0})\",\"group-name\":\"cn\"", user, 1, group);
            assertTrue(members.contains("\"" + user + "\""), members);
        }
        finally {
            directory.shutDown(true);
        }
    }

    @Test
    void ldapGroupSearchPassesOverAnEntryWithoutTheGroupName() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        String user = "ldapnocn-" + s, group = "ldapdeployers-" + s;
        InMemoryDirectoryServer directory = groupTestDirectory(user, null);
        try {
            // the search finds ou=admins (no cn) first, then the group
            directory.add("dn: ou=admins,ou=groups," + BASE, "objectClass: groupOfNames", "ou: admins",
                "member: uid=" + user + ",ou=people," + BASE);
            // The real group sits under ou=team, which is why group-search-subtree is set to true
            // in this test.
            directory.add("dn: ou=team,ou=groups," + BASE, "objectClass: organizationalUnit", "ou: team");
            directory.add("dn: cn=" + group + ",ou=team,ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + group,
                "member: uid=" + user + ",ou=people," + BASE);
            // The login must still succeed and add the user to the cn group, though the first
            // match has no cn to name a group by.
            String members = groupTestLogin(directory, groupTestConnection(directory) + ",\"group-base\":\"ou=groups,"
                + BASE + "\",\"group-search\":\"(member={0})\",\"group-name\":\"cn\",\"group-search-subtree\":\"true\"",
                user, 1, group);
            assertTrue(members.contains("\"" + user + "\""), members);
        }
        finally {
            directory.shutDown(true);
        }
    }

    @Test
    void ldapGroupLookupWithItsOwnUserSearchHandsBackItsConnection() throws Exception {
        String s = UUID.randomUUID().toString().substring(0, 8);
        String user = "ldappooled-" + s, group = "ldappooledgroup-" + s;
        // Counts connections opened to the groups directory; checked after the three logins.
        AtomicInteger connects = new AtomicInteger();
        InMemoryDirectoryServer directory = groupTestDirectory(user, null);
        // Only the groups directory gets an access-log handler, so connections made to the other
        // directory are not counted.
        InMemoryDirectoryServer groups = groupTestDirectory(user, new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only records whose message holds "] CONNECT " count; the final assertion relies
                // on one such record per opened connection.
                if (record.getMessage().contains("] CONNECT ")) {
                    connects.incrementAndGet();
                }
            }

            // flush and close have nothing to do, as the handler keeps only the counter.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try {
            // The group exists only on the groups directory, so membership must come from the
            // authorization realm's lookup there.
            groups.add("dn: cn=" + group + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + group,
                "member: uid=" + user + ",ou=people," + BASE);
            // the authorization realm finds the user on its own directory, through a new connection
            String members = groupTestLogin(directory, groupTestConnection(groups) + ",\"user-base\":\"ou=people," + BASE
                + "\",\"user-search\":\"(uid={0})\",\"group-base\":\"ou=groups," + BASE
                + "\",\"group-search\":\"(member={0})\",\"group-name\":\"cn\"", user, 3, group);
            assertTrue(members.contains("\"" + user + "\""), members);
            // connections are pooled: a lookup that closes its context leaves the connection to the next one
            assertEquals(1, connects.get(), "connections opened to the group directory by 3 logins");
        }
        finally {
            // Both directories are shut down, closing any connections the server still holds to
            // them.
            groups.shutDown(true);
            directory.shutDown(true);
        }
    }

    /** A started directory holding the user (password Ldap-pw-1) under ou=people and an empty ou=groups. */
    private static InMemoryDirectoryServer groupTestDirectory(String user, Handler accessLog) throws Exception {
        // Each call makes a new config, so the handler set here belongs to this directory alone;
        // null means no access logging.
        InMemoryDirectoryServerConfig config = directoryConfig();
        config.setAccessLogHandler(accessLog);
        InMemoryDirectoryServer directory = startDirectory(config);
        directory.add("dn: uid=" + user + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + user,
            "cn: Directory " + user, "sn: " + user, "userPassword: Ldap-pw-1");
        return directory;
    }

    /** A directory at BASE on loopback, without schema, where the directory manager binds with dm-secret. */
    // the directory answers "unavailable" to reads of the group attribute while the flag is set
    private static InMemoryDirectoryServer directoryFailingGroupReadsWhile(AtomicBoolean groupReadsFail) throws Exception {
        InMemoryDirectoryServerConfig config = directoryConfig();
        // The interceptor sees each search before the in-memory directory answers it; throwing
        // here sends the client that result code instead of entries.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                // Only searches whose requested-attribute list names memberOf fail; binds and
                // searches that ask for other attributes or for all of them pass through.
                if (groupReadsFail.get() && request.getRequest().getAttributeList().contains("memberOf")) {
                    throw new LDAPException(ResultCode.UNAVAILABLE, "directory unavailable");
                }
            }
        });
        return startDirectory(config);
    }

    /**
     * Returns the config unstarted, so callers can still add an access-log handler or an
     * interceptor before startDirectory.
     */
    private static InMemoryDirectoryServerConfig directoryConfig() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=Directory Manager", "dm-secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        config.setSchema(null);
        return config;
    }

    /** Starts the directory with BASE and the empty ou=people and ou=groups. */
    private static InMemoryDirectoryServer startDirectory(InMemoryDirectoryServerConfig config) throws Exception {
        // The base entry must exist before ou=people and ou=groups, which sit below it.
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        // Listening starts only once the tree is in place; callers add users and groups afterwards
        // while it runs.
        directory.startListening();
        return directory;
    }

    /**
     * Must come after the directory starts listening, when its chosen port is known; the fragment
     * has no braces and is spliced into a properties object.
     */
    private static String groupTestConnection(InMemoryDirectoryServer directory) {
        return "\"url\":\"ldap://127.0.0.1:" + directory.getListenPort() + "\","
            + "\"connection-name\":\"cn=Directory Manager\",\"connection-password\":\"dm-secret\"";
    }

    /**
     * Creates an LDAP authorization realm (connection and group properties as given) and an LDAP
     * authentication realm on the directory that uses it, logs the user in the given number of
     * times, and returns the body of GET /security/group/{group}/members; both realms are deleted.
     */
    private static String groupTestLogin(InMemoryDirectoryServer directory, String authzProperties, String user,
            int logins, String group) throws Exception {
        TestServer server = TestServer.get();
        // A suffix of its own, so these realm names differ from any the calling test made.
        String s = UUID.randomUUID().toString().substring(0, 8);
        String realm = "it-ldap-" + s, authz = "it-ldap-groups-" + s;
        try {
            HttpResponse<String> az = server.call("POST", "/security/authorizationRealm", "{\"name\":\"" + authz + "\","
                + "\"authorizationModuleClassName\":\"com.torrotix.security.authorization.ldap.LdapAuthorizationModule\","
                + "\"properties\":{" + authzProperties + "}}");
            assertEquals(200, az.statusCode(), az.body());
            // The authentication realm binds on the given directory, which may differ from the one
            // authzProperties points to.
            HttpResponse<String> created = server.call("POST", "/security/authenticationRealm", "{\"name\":\"" + realm + "\","
                + "\"loginClassName\":\"com.torrotix.security.authentication.ldap.LdapLoginModule\","
                + "\"authorizationRealms\":[\"" + authz + "\"],\"properties\":{" + groupTestConnection(directory) + ","
                + "\"user-base\":\"ou=people," + BASE + "\",\"user-search\":\"(uid={0})\",\"name-attribute\":\"cn\"}}");
            assertEquals(200, created.statusCode(), created.body());
            // Each pass is a full login with the password; the count lets a test see what repeated
            // logins do to the group lookups.
            for (int i = 0; i < logins; i++) {
                HttpResponse<String> whoami = server.call("GET", "/security/user/whoami", null, user, "Ldap-pw-1");
                assertEquals(200, whoami.statusCode(), whoami.body());
            }
            // The members body is read inside try, while the realms still exist; finally deletes
            // them afterwards.
            return server.call("GET", "/security/group/" + group + "/members", null).body();
        }
        finally {
            server.call("DELETE", "/security/authenticationRealm/" + realm, null);
            server.call("DELETE", "/security/authorizationRealm/" + authz, null);
        }
    }
}
